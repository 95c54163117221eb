package com.mathworks.services.lmgr;

import com.mathworks.util.Log;

/**
 * Licence stand-in: there is no licence server here, so every request is refused and no heartbeat
 * starts.
 */
public class WebData
{
    public void configFeatureData(String root)
    {
        Log.printLn("No web licence for " + root + ": refused, no heartbeats started.");
    }
}

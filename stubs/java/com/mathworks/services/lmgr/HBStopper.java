package com.mathworks.services.lmgr;

import com.mathworks.util.Log;

/**
 * Licence stand-in: stops the web licence heartbeats, of which none run since the licence stand-in
 * refuses every request.
 */
public class HBStopper implements Runnable
{
    @Override
    public void run()
    {
        Log.printLn("Web licence heartbeats stopped (none were running).");
    }
}

package com.mathworks.jmi;

import com.mathworks.services.lmgr.HBStopper;
import com.mathworks.services.lmgr.WebData;

/**
 * Interface to provide management of Web Licenses.
 */
public class LmgrWebHeartbeats {
    /**
     * Configures the web license feature data and registers a quit listener that stops the
     * heartbeats.
     */
    public static void getWebLicenses() {
        (new WebData()).configFeatureData(Matlab.matlabRoot());

        // The quit listener ensures the heartbeats stop when MATLAB exits.
        registerQuitHBThread();
    }

    private static void registerQuitHBThread() {
        Matlab.registerQuitListener(new HBStopper());
    }

    /**
     * Not instantiable.
     */
    private LmgrWebHeartbeats() { }
}

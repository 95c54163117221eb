package com.mathworks.jmi;

/**
 * Gives the MatlabMCR of the current MCR.
 */
public final class MatlabMCRFactory
{
    private MatlabMCRFactory()
    {
    }

    public static MatlabMCR getForCurrentMCR()
    {
        // Callers that give no thread flag are taken to be on the host thread, so the native
        // lookup is made.
        return getForCurrentMCR(true);
    }

    // The native MCR id lookup is made only when onMatlabThread is set.
    public static MatlabMCR getForCurrentMCR(boolean onMatlabThread)
    {
        // Builds a new instance on each call and never hands back a cached one.
        return new MatlabMCR(onMatlabThread);
    }
}

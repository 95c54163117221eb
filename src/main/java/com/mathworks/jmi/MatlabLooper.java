package com.mathworks.jmi;

import com.mathworks.services.message.MWMessage;

/**
 * Hands messages to the host.
 */
public final class MatlabLooper
{
    private MatlabLooper()
    {
    }

    /**
     * The host handles the message on the calling thread, so its "result" is in the message when
     * this returns.
     */
    public static void postMatlabMessage(MWMessage msg)
    {
        // Passing whether this is the host thread lets callers on other threads skip the native
        // MCR id lookup.
        MatlabMCRFactory.getForCurrentMCR(NativeMatlab.nativeIsMatlabThread()).postMatlabMessage(msg);
    }
}

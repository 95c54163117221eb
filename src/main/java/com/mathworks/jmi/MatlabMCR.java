package com.mathworks.jmi;

import com.mathworks.services.message.MWMessage;

/**
 * The host-thread queues and messages of one MCR.
 */
public class MatlabMCR extends NativeMatlab
{
    // Message code of a request for a page of tab completions.
    private static final int TAB_COMPLETIONS = -16;

    public MatlabMCR()
    {
        // The public constructor is always customizable; only package code may pass false.
        this(true);
    }

    MatlabMCR(boolean customizable)
    {
        super(customizable);
    }

    /**
     * Queues the runnable for the host thread.
     */
    public void whenMatlabReady(Runnable r)
    {
        // False queues it with the main runnables, not with the interface-style ones that are held
        // back longer.
        postMatlabRunnable(r, false);
    }

    /**
     * Asks the host for one page of the completions of the word before the caret, starting at
     * offset; an empty page means there are no more. Must run on the host thread.
     */
    public String[] mtFindAllTabCompletions(String text, int caret, int offset) throws Exception
    {
        MWMessage msg = new MWMessage(TAB_COMPLETIONS);
        msg.addObject("string", text);
        msg.addInteger("value", caret);
        msg.addInteger("offset", offset);
        // The cast throws ClassCastException if the reply is not a String[].
        return (String[]) sendMatlabMessage(msg);
    }
}

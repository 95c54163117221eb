package com.mathworks.jmi;

import com.mathworks.services.message.MWMessage;

import java.io.File;

/**
 * Keeps the host's view of its path folders in step with the disk.
 */
public final class MatlabPath
{
    // Message code of a folder change.
    private static final int FS_CHANGE = -17;

    private MatlabPath()
    {
    }

    /**
     * Tells the host that the folder changed on disk, so that it reads the folder again.
     */
    public static void callFSChange(File dir)
    {
        MWMessage msg = new MWMessage(FS_CHANGE);
        // The path is absolute so that it names the same folder whatever the host's current folder
        // is.
        msg.addObject("string", dir.getAbsolutePath());
        // Goes through the looper, so the host has read the folder again before this returns.
        MatlabLooper.postMatlabMessage(msg);
    }
}

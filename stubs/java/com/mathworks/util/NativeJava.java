package com.mathworks.util;

import java.io.File;

/**
 * Stand-in for the host's native helpers. The Windows shell icon calls have no shell here and find
 * no icon; the Mac window cleanup has nothing to dispose off the Mac.
 */
public final class NativeJava
{
    private NativeJava()
    {
    }

    public static String getNormalizedWindowsPath(File file)
    {
        return file.getAbsolutePath();
    }

    // 0: no icon in the system image list.
    public static long getFileIconIndex(String path, boolean isFolder, boolean isOpen)
    {
        return 0;
    }

    public static boolean getFileIcon(String path, boolean isFolder, boolean isOpen, int[] bits)
    {
        return false;
    }

    public static boolean fileExists(String path)
    {
        return new File(path).exists();
    }

    public static void disposeLingeringWindowsMac()
    {
    }
}

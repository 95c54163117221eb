package com.mathworks.util;

/**
 * Stand-in for the host's platform queries, answered from the os.name and os.arch properties.
 */
public final class PlatformInfo
{
    private static final String OS = System.getProperty("os.name");

    private PlatformInfo()
    {
    }

    public static boolean isWindows()
    {
        return OS.startsWith("Windows");
    }

    public static boolean isMacintosh()
    {
        return OS.startsWith("Mac");
    }

    public static boolean isXWindows()
    {
        return !isWindows() && !isMacintosh();
    }

    public static boolean is64Bit()
    {
        return System.getProperty("os.arch").contains("64");
    }
}

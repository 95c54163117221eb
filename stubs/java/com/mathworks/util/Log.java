package com.mathworks.util;

/**
 * Stand-in for the host's logging library: writes to standard error.
 */
public final class Log
{
    private Log()
    {
    }

    public static void printLn(String message)
    {
        System.err.println(message);
    }

    public static void logException(Throwable t)
    {
        t.printStackTrace();
    }
}

package com.mathworks.jmi;

/**
 * Static access to the host session: its root folder and mode as the host gives them at start,
 * whether its native side is linked, its host-thread queue and its quit.
 */
public final class Matlab
{
    // Not instantiable.
    private Matlab()
    {
    }

    // The host sets these system properties when it starts.
    public static String matlabRoot()
    {
        // Null when the host has not set the property.
        return System.getProperty("jmi.root");
    }

    public static boolean isStandaloneMode()
    {
        // False unless the property is exactly "true", ignoring case.
        return Boolean.getBoolean("jmi.standalone");
    }

    // Without the native side the version stays unknown.
    public static boolean isMatlabAvailable()
    {
        return !"<unknown>".equals(NativeMatlab.GetMatlabVersion());
    }

    /**
     * Queues the runnable for the host thread of the current MCR.
     */
    public static void whenMatlabReady(Runnable r)
    {
        MatlabMCRFactory.getForCurrentMCR().whenMatlabReady(r);
    }

    /**
     * The listener runs when the host quits, which ends this JVM.
     */
    public static void registerQuitListener(Runnable r)
    {
        // Each listener gets its own thread. Shutdown hooks run concurrently and in no set order.
        Runtime.getRuntime().addShutdownHook(new Thread(r));
    }
}

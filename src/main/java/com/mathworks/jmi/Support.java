package com.mathworks.jmi;

/**
 * <p>
 * Platform information of the session: the Java subsystems in use and the computer, arch and MEX extension
 * names. The platform is selected by an index fetched from native code.
 * </p>
 */
public class Support
{
    // Not instantiable.
    private Support()
    {
    };

    // Checksum passed to the native platform index lookup.
    private static final long checksum = 166986902L;

    // Java subsystem constants for NativeMatlab.useJava().
    private static final int JMI_NONE = 1, JMI_JVM = 2, JMI_AWT = 3, JMI_SWING = 4, JMI_MWT = 5, JMI_DESKTOP = 6;

    // Platform indices into the tables below.
    private static final int JMIP_GLNXA64 = 0, JMIP_IOSARM = 1, JMIP_IOSX86 = 2, JMIP_LINUXARM = 3, JMIP_MACI64 = 4,
        JMIP_PCWIN = 5, JMIP_PCWIN64 = 6;

    
    // Platform tables, ordered by platform index.
    private static final String[] Computer = {"GLNXA64",
                                              "IOSARM",
                                              "IOSX86",
                                              "LINUXARM",
                                              "MACI64",
                                              "PCWIN",
                                              "PCWIN64"};

    /**
     * Same order as Computer; entry i of each table belongs to platform index i.
     */
    private static final String[] Arch = {"glnxa64",
                                          "ios-arm",
                                          "ios-x86",
                                          "linux-arm",
                                          "maci64",
                                          "win32",
                                          "win64"};

    
    // MEX file extension of each platform.
    private static final String[] MexExt = {".mexa64", ".bad_mexext", ".bad_mexext",
                                            ".mexlarm32", ".mexmaci64", ".mexw32",
                                            ".mexw64"};

    /**
     * Ask MATLAB if the JVM is in use.
     * 
     * @return boolean
     */
    public synchronized static boolean useJVM()
    {
        return NativeMatlab.useJava(JMI_JVM);
    }

    /**
     * Ask MATLAB if the awt environment is of interest.
     * 
     * @return boolean
     */
    public synchronized static boolean useAWT()
    {
        return NativeMatlab.useJava(JMI_AWT);
    }

    /**
     * Ask MATLAB if the Swing level is of interest.
     * 
     * @return boolean
     */
    public synchronized static boolean useSwing()
    {
        return NativeMatlab.useJava(JMI_SWING);
    }

    /**
     * Ask MATLAB if the MWT level is of interest.
     * 
     * @return boolean
     */
    public synchronized static boolean useMWT()
    {
        return NativeMatlab.useJava(JMI_MWT);
    }

    /**
     * Ask MATLAB if the Desktop Java level is of interest.
     * 
     * @return boolean
     */
    public synchronized static boolean useDesktop()
    {
        return NativeMatlab.useJava(JMI_DESKTOP);
    }

    /**
     * Cached platform index; -1 until fetched.
     */
    private static int spIndex = -1;

    private static String indexString(String[] table)
    {
        // -1 means not yet fetched. A missing native library returns "Unknown" without caching, so
        // the lookup is retried on the next call.
        if (spIndex == -1) {
            try {
                spIndex = NativeMatlab.platformIndex(checksum);
            } catch (UnsatisfiedLinkError ule) {
                return "Unknown";
            }
        }

        // The native index is used unchecked; a value outside 0 to 6 throws
        // ArrayIndexOutOfBoundsException.
        return table[spIndex];
    }

    // ============= Cross platform support accessor implementations =================
    public static String[] allMexExtensions()
    {
        // The shared array itself is returned, so callers that modify it change it for every later
        // caller.
        return MexExt;
    }

    public static String[] allArches()
    {
        return Arch;
    }

    public static String[] allComputers()
    {
        return Computer;
    }

    public static String arch()
    {
        return indexString(Arch);
    }

    public static String computer()
    {
        return indexString(Computer);
    }

    public static String mexExtension()
    {
        return indexString(MexExt);
    }
}

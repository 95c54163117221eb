/*
 * Classifies a file name by its ending alone and never opens the file. Every check is a
 * case-sensitive endsWith, so "F.M" is not an M-file, and a null name throws NullPointerException.
 * The model and real-time checks each accept two endings.
 */
package com.mathworks.jmi;

/**
 * File types of the host, judged by the file name's extension.
 */
public final class MLFileUtils
{
    private MLFileUtils()
    {
    }

    public static boolean isMFile(String name)
    {
        return name.endsWith(".m");
    }

    public static boolean isReportGenFile(String name)
    {
        return name.endsWith(".rpt");
    }

    public static boolean isMatFile(String name)
    {
        return name.endsWith(".mat");
    }

    public static boolean isPFile(String name)
    {
        return name.endsWith(".p");
    }

    public static boolean isMdlFile(String name)
    {
        return name.endsWith(".mdl") || name.endsWith(".slx");
    }

    // Real-time code generation files.
    public static boolean isRealtimeMatlabFile(String name)
    {
        return name.endsWith(".rtw") || name.endsWith(".tlc");
    }

    public static boolean isFigFile(String name)
    {
        return name.endsWith(".fig");
    }

    public static boolean isMexFile(String name)
    {
        // Any ending in Support's full MEX list counts, not only the current platform's; an empty
        // list gives false.
        for (String ext : Support.allMexExtensions()) {
            if (name.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }
}

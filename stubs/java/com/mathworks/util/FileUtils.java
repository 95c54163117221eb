package com.mathworks.util;

/**
 * Stand-in for the host's file utilities: file types judged by the name's extension.
 */
public final class FileUtils
{
    private FileUtils()
    {
    }

    public static boolean isHtmlFile(String name)
    {
        return name.endsWith(".html") || name.endsWith(".htm");
    }

    public static boolean isPdfFile(String name)
    {
        return name.endsWith(".pdf");
    }
}

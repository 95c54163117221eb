/*
 * Checks that MLFileIconUtils picks the icon from the folder flag first and from the file ending
 * next, naming each icon by its description.
 */
package com.mathworks.jmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

class MLFileIconUtilsTest
{
    // The stand-in icons are described by their names.
    private static String iconOf(String name, boolean isFolder)
    {
        Icon icon = MLFileIconUtils.getFileIcon(new File(name), isFolder);
        // The cast assumes an ImageIcon; any other Icon fails here with ClassCastException.
        return ((ImageIcon) icon).getDescription();
    }

    @Test
    void iconFollowsTheFileType()
    {
        // With the folder flag set the ending does not matter: "pom.xml" gets the closed folder.
        assertEquals("CLOSED", iconOf("pom.xml", true));
        // The groups follow MLFileUtils: report files share the M icon, real-time files share the
        // model icon, and the first of Support's MEX extensions gets the generic icon.
        Map<String, String> icons = Map.ofEntries(
            Map.entry("f.m", "M"), Map.entry("f.rpt", "M"), Map.entry("f.mat", "MAT"), Map.entry("f.p", "P"),
            Map.entry("f.slx", "MDL"), Map.entry("f.tlc", "MDL"), Map.entry("f.fig", "FIG"),
            Map.entry("f" + Support.allMexExtensions()[0], "GENERIC"), Map.entry("f.html", "HTML"),
            Map.entry("f.pdf", "PDF"), Map.entry("f.csv", "DATA"), Map.entry("f.txt", "DOCUMENT"),
            // Off Windows the data suffixes are matched case sensitively.
            Map.entry("f.GIF", "DOCUMENT"));
        icons.forEach((name, icon) -> assertEquals(icon, iconOf(name, false), name));
    }

    @Test
    void nativeLookupsFindNothingOnXWindows()
    {
        assertNull(MLFileIconUtils.getNativeFileIcon(new File("pom.xml"), false));
        assertNull(MLFileIconUtils.getWindowsOpenIcon(new File("src")));
    }
}

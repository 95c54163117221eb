/*
 * Picks an icon for a file or folder by trying, in order, a fixed icon for file kinds recognised
 * by MLFileUtils or FileUtils, then a native system icon, then a generic data or document icon;
 * folders on X Windows get the closed-folder icon at once. Native icons come from a Windows
 * icon-index call, the Swing file chooser on Mac, or FileSystemView elsewhere, and
 * getNativeFileIcon returns null on X Windows and under the "batserve" user. Two static caches are
 * shared by all callers: sSystemImageList maps native icon indices to built icons, and
 * sFileIconTable maps a few listed extensions to icons. The static initializer fills the sFilePic
 * array that every fallback reads.
 */
package com.mathworks.jmi;

import com.mathworks.common.icons.FileTypeIcon;
import com.mathworks.common.icons.FolderIcon;
import com.mathworks.mwswing.IconUtils;
import com.mathworks.services.Prefs;
import com.mathworks.util.FileUtils;
import com.mathworks.util.NativeJava;
import com.mathworks.util.PlatformInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

/**
 * This class is used to decide what icon to use for a file or folder.
 */

public final class MLFileIconUtils {

    /**
     * When the process runs as user "batserve", getNativeFileIcon returns null for every file, so
     * only the built-in icons are used.
     */
    private static final boolean IS_BATSERVE = "batserve".equals(System.getProperties()
            .getProperty("user.name"));
    /**
     * Keys are the upper-cased extensions produced by getFileExtension, and only extensions in
     * sCachedFileExtensions are stored.
     */
    private static Map<String, Icon> sFileIconTable = new Hashtable<String, Icon>();
    // Extensions whose icons are cached per extension.
    private static final String[] sCachedFileExtensions = { "bak", "", "sqlitecm-journal", "autosave" };

    /**
     * Built-in icons are checked before native ones, so a name matched by MLFileUtils.isMFile
     * shows the M icon whatever the operating system associates with it; each step runs only while
     * the previous one returned null.
     */
    public static Icon getFileIcon(File fileOrFolder, boolean isFolder) {
        if (isFolder && PlatformInfo.isXWindows()) {
            return getGenericFolderIcon();
        } else {
            Icon fileicon = null;
            final String filename = fileOrFolder.getName();
            if (!isFolder) {
                fileicon = getMatlabFileIcon(filename);
            }
            if (fileicon == null) {
                fileicon = getNativeFileIcon(fileOrFolder, isFolder);
            }
            if (fileicon == null) {
                fileicon = getNonMatlabFileIcon(filename, isFolder);
            }
            return fileicon;
        }
    }

    private static Icon getGenericFolderIcon() {
        return sFilePic[FOLDER_PIC];
    }

    /**
     * Returns null when no test matches, which lets getFileIcon go on to the native lookup; RTW
     * files reuse the MDL icon and MEX files the generic one.
     */
    private static Icon getMatlabFileIcon(String filename) {
        ImageIcon fileicon = null;
        if (MLFileUtils.isMFile(filename) || MLFileUtils.isReportGenFile(filename)) {
            fileicon = sFilePic[M_PIC];
        } else if (MLFileUtils.isMatFile(filename)) {
            fileicon = sFilePic[MAT_PIC];
        } else if (MLFileUtils.isPFile(filename)) {
            fileicon = sFilePic[P_PIC];
        } else if (MLFileUtils.isMdlFile(filename)) {
            fileicon = sFilePic[MDL_PIC];
        } else if (MLFileUtils.isRealtimeMatlabFile(filename)) {
            fileicon = sFilePic[RTW_PIC];
        } else if (MLFileUtils.isFigFile(filename)) {
            fileicon = sFilePic[MATLAB_PIC];
        } else if (MLFileUtils.isMexFile(filename)) {
            fileicon = sFilePic[MEX_PIC];
        } else if (FileUtils.isHtmlFile(filename)) {
            fileicon = sFilePic[HTML_PIC];
        } else if (PlatformInfo.isXWindows() && FileUtils.isPdfFile(filename)) {
            fileicon = sFilePic[PDF_PIC];
        }
        return fileicon;
    }

    /**
     * Always requests the folder, open-state icon, which getFastNativeIcon adjusts with
     * IconUtils.move before caching.
     */
    public static Icon getWindowsOpenIcon(File fileOrFolder) {
        return getFastNativeIcon(fileOrFolder, true, true);
    }

    /**
     * Icons are cached by system icon index, so files that share an index share one Icon object;
     * an index of zero or less returns null without touching the cache.
     */
    private static Icon getFastNativeIcon(File fileOrFolder, boolean isFolder, boolean isOpen) {
        final String path = NativeJava.getNormalizedWindowsPath(fileOrFolder);
        long sysId =  NativeJava.getFileIconIndex(path, isFolder, isOpen);
        if (sysId > 0) {
            if (sSystemImageList.get(sysId) != null) {
                return sSystemImageList.get(sysId);
            }
            // Fetch the 16x16 icon pixels from the native side.
            final int[] iconBits = new int[256];
            final boolean bRetrieved = NativeJava.getFileIcon(path, isFolder, isOpen, iconBits);

            if (bRetrieved) {
                BufferedImage buffered = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
                buffered.setRGB(0, 0, 16, 16, iconBits, 0, 16);

                Icon icon = new ImageIcon(buffered);

                if (isOpen) {
                    icon = IconUtils.move(icon, 0, 1);
                }
                // The cache stops growing at 1024 entries; later indices are rebuilt from native
                // pixels on every call.
                if (sSystemImageList.size() < 1024) {
                    sSystemImageList.put(new Long(sysId), icon);
                }
                return icon;
            }
        }
        return null;
    }

    /**
     * Synchronized on the class, so the check and later put on sFileIconTable run for one caller
     * at a time; returns null when every source fails.
     */
    public static synchronized Icon getNativeFileIcon(File fileOrFolder, boolean isFolder) {
        Icon fileicon = null;

        if (!PlatformInfo.isXWindows() && !IS_BATSERVE) {
            final String fileName = fileOrFolder.getName();

            final String ext = getFileExtension(fileName);
            // inCachedList compares ignoring case, so the upper-cased extension still matches the
            // lower-case list entries.
            if ((!isFolder) && (inCachedList(ext))) {
                // A file with no extension yields "", which is in the list but is never looked up
                // here.
                if ((ext != null) && (!ext.isEmpty())) {
                    fileicon = sFileIconTable.get(ext);
                }
            }
            if (fileicon == null) {
                // The preference DocumentsNoNativeIcons skips the fast Windows path and falls
                // through to the Swing lookup below.
                if (PlatformInfo.isWindows() && !Prefs.getBooleanPref("DocumentsNoNativeIcons")) {
                    fileicon = getFastNativeIcon(fileOrFolder, isFolder, false);
                    if ((fileicon != null) && !isFolder && inCachedList(ext)) {
                        sFileIconTable.put(ext, fileicon);
                    }
                }
                if (fileicon == null) {
                    // Only ask for the system icon of files that exist.
                    if (NativeJava.fileExists(fileOrFolder.getPath())) {
                        try {
                            // Mac asks a JFileChooser for the icon, other platforms ask the
                            // default FileSystemView.
                            if (PlatformInfo.isMacintosh()) {
                                JFileChooser chooser = new JFileChooser();
                                fileicon = chooser.getIcon(fileOrFolder);
                            } else {
                                FileSystemView defaultView = FileSystemView.getFileSystemView();
                                fileicon = defaultView.getSystemIcon(fileOrFolder);
                            }
                            if ((!isFolder) && inCachedList(ext)) {
                                sFileIconTable.put(ext, fileicon);
                            }
                        } catch (Exception ex) {
                            // Catch and ignore all exceptions
                        }
                    }
                }
            }
        }
        return fileicon;
    }

    private static boolean inCachedList(final String str) {
        for (String s: sCachedFileExtensions) {
            if (s.compareToIgnoreCase(str) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Examples: "report.final.bak" has its last dot at index 12 and gives "BAK"; "README" and
     * "name." both give "".
     */
    private static String getFileExtension(String fileName) {
        // Try to get the extension for this file.
        String extension = "";
        final int i = fileName.lastIndexOf('.');
        if ((i != -1) && (i < fileName.length())) {
            extension = fileName.substring(i + 1).toUpperCase(Locale.ENGLISH);
        }
        return extension;
    }

    // Identify some common file types and assign them as the appropriate icon
    private static Icon getNonMatlabFileIcon(String filename, boolean isFolder) {
        if (isFolder) {
            return getGenericFolderIcon ();
        } else {
            // On Windows "PHOTO.JPG" becomes "photo.jpg" and gets the data icon; elsewhere the
            // same name matches no suffix and gets the document icon.
            if (PlatformInfo.isWindows()) {
                // The ends with function is case sensitive so make the filename
                // be lower case for this comparison if this is Windows.
                filename = filename.toLowerCase(Locale.ENGLISH);
            }
            if (filename.endsWith(".gif") || filename.endsWith(".cur") || filename.endsWith(".hdf") || filename.endsWith(".ico")
                    || filename.endsWith(".jpg") || filename.endsWith(".jpeg") || filename.endsWith(".mat")
                    || filename.endsWith(".avi") || filename.endsWith(".png") || filename.endsWith(".au")
                    || filename.endsWith(".snd") || filename.endsWith(".wav") || filename.endsWith(".csv")
                    || filename.endsWith(".xls") || filename.endsWith(".xlsx") || filename.endsWith(".wk1")
                    || filename.endsWith(".tif") || filename.endsWith(".tiff") || filename.endsWith(".dat")
                    || filename.endsWith(".dlm") || filename.endsWith(".tab") || filename.endsWith(".bmp")
                    || filename.endsWith(".pcx")) {
                return sFilePic[DATA_PIC];
            }
        }
        return sFilePic[DOC_PIC]; // use generic document icon
    }

    // indices of the icons to use for the different types of files
    private static final int FOLDER_PIC = 0;
    private static final int M_PIC = 1;
    private static final int MAT_PIC = 2;
    private static final int P_PIC = 3;
    private static final int MDL_PIC = 4;
    private static final int RTW_PIC = 5;
    private static final int HTML_PIC = 6;
    private static final int MEX_PIC = 7;
    private static final int PDF_PIC = 8;
    private static final int DATA_PIC = 9;
    private static final int DOC_PIC = 10;
    private static final int MATLAB_PIC = 11;
    private static final int MATLAB_PROJECT = 12;

    // make the icons to use later as Swing's ImageIcons
    private static final ImageIcon[] sFilePic;
    /**
     * Synchronized because getFastNativeIcon is reached both from the class-locked
     * getNativeFileIcon and from getWindowsOpenIcon, which takes no lock.
     */
    private static final Map<Long, Icon> sSystemImageList = Collections
            .synchronizedMap(new HashMap<Long, Icon>());
    static {
        // 13 slots, one per index constant from FOLDER_PIC (0) through MATLAB_PROJECT (12).
        sFilePic = new ImageIcon[13];
        sFilePic[FOLDER_PIC] = FolderIcon.CLOSED.getIcon();
        sFilePic[M_PIC] = FileTypeIcon.M.getIcon();
        sFilePic[MAT_PIC] = FileTypeIcon.MAT.getIcon();
        sFilePic[P_PIC] = FileTypeIcon.P.getIcon();
        sFilePic[MDL_PIC] = FileTypeIcon.MDL.getIcon();
        sFilePic[RTW_PIC] = FileTypeIcon.MDL.getIcon();
        sFilePic[HTML_PIC] = FileTypeIcon.HTML.getIcon();
        sFilePic[MEX_PIC] = FileTypeIcon.GENERIC.getIcon();
        sFilePic[PDF_PIC] = FileTypeIcon.PDF.getIcon();
        sFilePic[DATA_PIC] = FileTypeIcon.DATA.getIcon();
        sFilePic[DOC_PIC] = FileTypeIcon.DOCUMENT.getIcon();
        sFilePic[MATLAB_PIC] = FileTypeIcon.FIG.getIcon();
        sFilePic[MATLAB_PROJECT] = FileTypeIcon.MATLAB_PROJECT.getIcon();
    }
}

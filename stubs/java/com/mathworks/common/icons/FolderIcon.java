package com.mathworks.common.icons;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Stand-in for the host's folder icons: a blank 16x16 placeholder described by the constant's name.
 */
public enum FolderIcon
{
    CLOSED;

    public ImageIcon getIcon()
    {
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), name());
    }
}

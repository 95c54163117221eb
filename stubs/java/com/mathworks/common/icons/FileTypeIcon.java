package com.mathworks.common.icons;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Stand-in for the host's file type icons. The art is not to be had: each is a blank 16x16
 * placeholder whose description is the constant's name.
 */
public enum FileTypeIcon
{
    M, MAT, P, MDL, HTML, GENERIC, PDF, DATA, DOCUMENT, FIG, MATLAB_PROJECT;

    public ImageIcon getIcon()
    {
        return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), name());
    }
}

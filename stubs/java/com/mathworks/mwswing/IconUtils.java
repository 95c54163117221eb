package com.mathworks.mwswing;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Stand-in for the host's icon utilities.
 */
public final class IconUtils
{
    private IconUtils()
    {
    }

    // The icon painted dx, dy pixels further right and down, in a bounds grown by as much.
    public static Icon move(final Icon icon, final int dx, final int dy)
    {
        return new Icon() {
            public void paintIcon(Component c, Graphics g, int x, int y)
            {
                icon.paintIcon(c, g, x + dx, y + dy);
            }

            public int getIconWidth()
            {
                return icon.getIconWidth() + dx;
            }

            public int getIconHeight()
            {
                return icon.getIconHeight() + dy;
            }
        };
    }
}

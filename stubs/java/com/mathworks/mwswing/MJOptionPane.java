package com.mathworks.mwswing;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Stand-in for the host's option pane: the option pane as JOptionPane makes it.
 */
public class MJOptionPane extends JOptionPane
{
    public MJOptionPane(Object message, int messageType, int optionType, Icon icon, Object[] options,
                        Object initialValue)
    {
        super(message, messageType, optionType, icon, options, initialValue);
    }
}

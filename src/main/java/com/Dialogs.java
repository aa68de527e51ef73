/*
 * Shows an information message box with the given icon, title and text, centred on the parent
 * component.
 */
package com;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/** Message dialogs. */
public class Dialogs
{
    public static void showMessage(Component parent, Icon icon, String message, String title)
    {
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE, icon);
    }
}

package com;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A dialog with OK, Cancel and Help buttons in a row below its content. The subclass wires the
 * buttons; confirmed is set by the subclass when the user pressed OK.
 */
public class BaseDialog extends JDialog
{
    public boolean confirmed;
    protected ActionButton okButton;
    protected ActionButton cancelButton;
    protected ActionButton helpButton;

    public BaseDialog(DialogOwner owner, boolean modal)
    {
        super((Frame)owner, modal);
        okButton = new ActionButton(AppFrame.resources.getString("rw.btn.ok"));
        cancelButton = new ActionButton(AppFrame.resources.getString("rw.btn.cancel"));
        helpButton = new ActionButton(AppFrame.resources.getString("rw.btn.help"));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        buttons.add(helpButton);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    public BaseDialog(AppFrame owner, boolean modal)
    {
        this((DialogOwner)owner, modal);
    }

    /** Sizes the dialog and centres it over its owner, or on the screen without one. */
    public void setDialogSize(int width, int height)
    {
        setSize(width, height);
        setLocationRelativeTo(getOwner());
    }

    /** Shows the wait cursor and disables the dialog's controls while busy, and undoes it. */
    public void setBusy(boolean busy)
    {
        setCursor(busy ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : null);
        setEnabled(getContentPane(), !busy);
    }

    private static void setEnabled(Container container, boolean enabled)
    {
        for (Component c : container.getComponents()) {
            c.setEnabled(enabled);
            if (c instanceof Container)
                setEnabled((Container)c, enabled);
        }
    }
}

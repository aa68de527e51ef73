package com;

import javax.swing.JButton;

/** A button with the given text; its tool tip is given as a resource key. */
public class ActionButton extends JButton
{
    public ActionButton(String text)
    {
        super(text);
    }

    public void setToolTipText(String key)
    {
        super.setToolTipText(AppFrame.resources.getString(key));
    }
}

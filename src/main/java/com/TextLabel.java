package com;

import javax.swing.JLabel;

/** A label showing the text of a resource key. */
public class TextLabel extends JLabel
{
    public TextLabel()
    {
    }

    public TextLabel(String key)
    {
        super(AppFrame.resources.getString(key));
    }
}

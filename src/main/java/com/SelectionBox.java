package com;

import javax.swing.JComboBox;

/** A combo box of texts; its tool tip is given as a resource key. */
public class SelectionBox extends JComboBox<String>
{
    public SelectionBox(String[] items)
    {
        super(items);
    }

    public void setToolTipText(String key)
    {
        super.setToolTipText(AppFrame.resources.getString(key));
    }
}

package com;

import javax.swing.JCheckBox;

/** A check box labelled with the text of a resource key. */
public class LabeledCheckBox extends JCheckBox
{
    public LabeledCheckBox(String key, boolean selected)
    {
        super(AppFrame.resources.getString(key), selected);
    }
}

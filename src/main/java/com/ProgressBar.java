package com;

import javax.swing.JProgressBar;

/** A progress bar whose message line shows the text of a resource key, or the text given. */
public class ProgressBar extends JProgressBar
{
    public ProgressBar(int min, int max)
    {
        super(min, max);
        setStringPainted(true);
    }

    public void setMessage(String keyOrText)
    {
        setString(AppFrame.resources.getString(keyOrText, keyOrText));
    }

    public void finish()
    {
        setValue(getMaximum());
    }
}

package com;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/** Runs doInBackground off the Swing thread and done on it afterwards. */
public abstract class BackgroundTask extends SwingWorker<Object, Object>
{
    /** What doInBackground returned; called from done, so it does not wait. */
    public Object getValue()
    {
        try {
            return get();
        } catch(InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }
}

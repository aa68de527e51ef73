package com;

import javax.swing.JOptionPane;

/** Logs an error and tells the user about it. */
public class ErrorReporter
{
    public static void report(String message, Throwable t)
    {
        DebugLog.logger.error(message, t);
        JOptionPane.showMessageDialog(null, message + "\n" + t,
                AppFrame.resources.getString("rw.msg.errortitle"), JOptionPane.ERROR_MESSAGE);
    }
}

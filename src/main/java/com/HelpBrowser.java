/*
 * Loads a topic's HTML help page from the class path into a read-only editor pane and shows it in
 * a modeless window owned by the parent's root window; a page that cannot be loaded is logged and
 * reported in an error box.
 */
package com;

import java.awt.Component;
import java.awt.Window;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/** Shows the help page of a topic, help/&lt;topic&gt;.html on the class path, in its own window. */
public class HelpBrowser
{
    public static void open(Component parent, String topic)
    {
        try {
            // A missing page gives a null URL, which the editor pane's constructor rejects with an
            // IOException, so it reaches the catch below.
            JEditorPane page = new JEditorPane(HelpBrowser.class.getResource("/help/" + topic + ".html"));
            page.setEditable(false);
            // The parent's root component must be a Window for this cast.
            JDialog window = new JDialog((Window)SwingUtilities.getRoot(parent),
                    AppFrame.resources.getString("rw.msg.help"));
            window.getContentPane().add(new JScrollPane(page));
            window.setSize(450, 400);
            window.setLocationRelativeTo(parent);
            window.setVisible(true);
        } catch(IOException ie) {
            ErrorReporter.report(AppFrame.resources.getString("rw.msg.helperr"), ie);
        }
    }
}

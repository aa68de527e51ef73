/*
 * Runs ScannerDialog over real serial I/O. Each test gets a fresh temporary home folder for the
 * settings file and a socat pseudo-terminal pair: the program opens the dir/A end, which is listed
 * as a javax.comm port, and the ScannerStandIn program, started in a child JVM, answers on dir/B.
 * The dialog is built and shown on the event thread, and the test thread polls it through onEdt.
 * upload and finish press Upload, close each message box it raises, and collect their texts until
 * Upload is enabled again. tearDown disposes every window and kills every child process, so tests
 * share no ports or windows.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives ScannerDialog as the program does, over the javax.comm stand-in and jSerialComm, with the
 * scanner stand-in on the far end of a socat pseudo-terminal pair.
 */
public class ScannerDialogTest
{
    private File dir;
    private String port;
    /**
     * socat is always added first, at index 0, where the unplug test looks for it; scanner
     * processes follow, and all of them are destroyed in tearDown.
     */
    private final List<Process> processes = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        dir = Files.createTempDirectory("scanner").toFile();
        // This must come before the ResourceManager is built, because the settings file path is
        // read from user.home when the manager is constructed.
        System.setProperty("user.home", dir.getPath());
        AppFrame.resources = new ResourceManager();
        port = dir + "/A";
        startPorts();
        System.setProperty("javax.comm.ports", port);
    }

    /** Makes the socat pseudo-terminal pair: port for the program, dir/B for the scanner. */
    private void startPorts() throws Exception
    {
        processes.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
                "pty,raw,echo=0,link=" + dir + "/B").start());
        // The scanner process opens dir/B, so this waits until socat has made the link, polling
        // every 50 ms with no upper bound.
        while (!new File(dir, "B").exists())
            Thread.sleep(50);
    }

    @After
    public void tearDown() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
        for (Process p : processes)
            p.destroy();
        // Clears the flag so later tests do not run with debug on.
        System.clearProperty("scanner.debug");
        // The debug-mode upload test expects a scanner.dat file in the working directory, so any
        // leftover copy is removed.
        new File("scanner.dat").delete();
    }

    /** Starts the scanner stand-in of the given type holding the given barcodes. */
    private void startScanner(int type, String... barcodes) throws IOException
    {
        File list = new File(dir, "barcodes.txt");
        // One barcode per line; ScannerStandIn skips empty lines.
        Files.write(list.toPath(), List.of(barcodes));
        String java = System.getProperty("java.home") + "/bin/java";
        // Needs ScannerStandIn compiled into target/classes; inheritIO passes its output through
        // to the test's console.
        processes.add(new ProcessBuilder(java, "-cp", "target/classes", "ScannerStandIn",
                dir + "/B", String.valueOf(type), list.getPath()).inheritIO().start());
    }

    /**
     * The result goes through a list because the lambda cannot assign a local variable; a checked
     * exception is wrapped, and invokeAndWait then rethrows it as an InvocationTargetException. A
     * null result is returned as null.
     */
    private static <T> T onEdt(Callable<T> call) throws Exception
    {
        List<T> result = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.add(call.call());
            } catch(Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return result.get(0);
    }

    /** Opens the dialog modally, as the program's start does. */
    private ScannerDialog openDialog() throws Exception
    {
        ScannerDialog dialog = onEdt(ScannerDialog::new);
        // invokeLater is used because a modal dialog's setVisible(true) returns only when the
        // dialog closes, so the test thread polls isShowing instead.
        SwingUtilities.invokeLater(() -> dialog.setVisible(true));
        while (!onEdt(dialog::isShowing))
            Thread.sleep(50);
        return dialog;
    }

    private static JOptionPane findMessage()
    {
        // Picks the first showing dialog whose content starts with a JOptionPane, which is how
        // showMessageDialog builds its box.
        for (Window w : Window.getWindows())
            if (w.isShowing() && w instanceof JDialog
                    && ((JDialog)w).getContentPane().getComponent(0) instanceof JOptionPane)
                return (JOptionPane)((JDialog)w).getContentPane().getComponent(0);
        return null;
    }

    /**
     * Presses Upload and waits until the dialog is enabled again, closing the message dialogs it
     * raises; returns their messages followed by the progress bar's text.
     */
    private static List<String> upload(ScannerDialog dialog) throws Exception
    {
        // finish assumes Upload is already disabled when doClick returns; otherwise it would
        // return at once.
        SwingUtilities.invokeAndWait(dialog.upButton::doClick);
        return finish(dialog);
    }

    private static List<String> finish(ScannerDialog dialog) throws Exception
    {
        List<String> shown = new ArrayList<>();
        for (int wait = 0; !onEdt(dialog.upButton::isEnabled); wait++) {
            // 1200 polls of at least 50 ms each allow about a minute before the test fails.
            assertTrue("upload finishes", wait < 1200);
            JOptionPane message = onEdt(ScannerDialogTest::findMessage);
            if (message != null) {
                shown.add(String.valueOf(message.getMessage()));
                // Setting the option pane's value closes its dialog, so the dialog's
                // showMessageDialog call can return.
                SwingUtilities.invokeAndWait(() -> message.setValue(JOptionPane.OK_OPTION));
            }
            Thread.sleep(50);
        }
        // The progress text always comes last; with no message boxes the list is just that, for
        // example "3 barcodes uploaded".
        shown.add(dialog.progress.getString());
        return shown;
    }

    private static String text(String key)
    {
        return AppFrame.resources.getString(key);
    }

    @Test
    public void opensWithSavedSettingsAndSerialPorts() throws Exception
    {
        // The absent path is listed first, so index 0 is not the saved port, and the selection
        // must come from the settings.
        System.setProperty("javax.comm.ports", "/dev/absent" + File.pathSeparator + port);
        Files.write(new File(dir, ".scanner.properties").toPath(), List.of(
                "rw.user.scnrname=" + text("rw.msg.scup.2"), "rw.user.scnrport=" + port,
                "rw.user.scnrclr=true"));
        // A new manager is needed because setUp's manager read the home folder before this
        // settings file existed.
        AppFrame.resources = new ResourceManager();
        ScannerDialog dialog = openDialog();

        assertEquals(text("rw.msg.scup.title"), dialog.getTitle());
        assertEquals(1, dialog.scannerBox.getSelectedIndex());
        assertEquals("/dev/absent", dialog.portBox.getItemAt(0));
        assertEquals(port, dialog.portBox.getSelectedItem());
        assertTrue(dialog.clearCheck.isSelected());
        assertEquals(text("rw.msg.scup.init"), dialog.progress.getString());
    }

    @Test
    public void uploadsFromType1ScannerAndOkKeepsSettingsAndSavesBarcodes() throws Exception
    {
        // The scanner box's default index 0 talks to type 1, as the next dialog's assertion at
        // index 0 shows.
        startScanner(1, "4006381333931", "ABC-123", "9");
        ScannerDialog dialog = openDialog();

        assertEquals(List.of("3 barcodes uploaded"), upload(dialog));

        SwingUtilities.invokeAndWait(() -> {
            dialog.clearCheck.setSelected(true);
            dialog.okButton.doClick();
        });
        assertTrue(dialog.confirmed);
        File out = new File(dir, "out.txt");
        assertTrue(dialog.saveBarcodeFile(out.getPath()));
        assertEquals(List.of("4006381333931", "ABC-123", "9"), Files.readAllLines(out.toPath()));

        // A fresh manager reads the file that OK wrote, proving that the settings reached disk and
        // were not only held in memory.
        AppFrame.resources = new ResourceManager();
        ScannerDialog next = openDialog();
        assertEquals(0, next.scannerBox.getSelectedIndex());
        assertEquals(port, next.portBox.getSelectedItem());
        assertTrue(next.clearCheck.isSelected());
    }

    @Test
    public void uploadsReplyOfMoreThan8KB() throws Exception
    {
        String[] barcodes = new String[100];
        // Each barcode is 100 bytes, so a type-1 reply is 10 + 100 × (1 + 1 + 100 + 4) + 1 = 10611
        // bytes, more than 8192.
        Arrays.fill(barcodes, "4006381333".repeat(10));
        startScanner(1, barcodes);
        ScannerDialog dialog = openDialog();

        assertEquals(List.of("100 barcodes uploaded"), upload(dialog));
        File out = new File(dir, "out.txt");
        assertTrue(dialog.saveBarcodeFile(out.getPath()));
        assertEquals(List.of(barcodes), Files.readAllLines(out.toPath()));
    }

    @Test
    public void scannerUnpluggedWhileUploadingFailsAndPortOpensAgain() throws Exception
    {
        Process socat = processes.get(0);
        startScanner(1, "4006381333931");
        ScannerDialog dialog = openDialog();
        SwingUtilities.invokeAndWait(dialog.upButton::doClick);
        // Waits until the upload text shows, then kills socat to drop both ends while the transfer
        // is under way.
        while (!text("rw.msg.scup.upld").equals(onEdt(dialog.progress::getString)))
            Thread.sleep(50);
        socat.destroy();

        List<String> shown = finish(dialog);
        // The progress line ends as the failure text, and the first message box begins with the
        // fatal-error text.
        assertEquals(text("rw.msg.scup.fail"), shown.remove(shown.size() - 1));
        assertTrue(shown.get(0).startsWith(text("rw.msg.scup.fatal")));

        socat.waitFor();
        // Waits for the old B link to vanish, since startPorts would otherwise see it and return
        // before the new pair exists.
        while (new File(dir, "B").exists())
            Thread.sleep(50);
        startPorts();
        startScanner(1, "4006381333931");
        // The same dialog succeeds on the same path, so the failed upload must have closed its
        // port.
        assertEquals(List.of("1 barcodes uploaded"), upload(dialog));
    }

    @Test
    public void cancelSavesNothing() throws Exception
    {
        ScannerDialog dialog = openDialog();
        SwingUtilities.invokeAndWait(() -> {
            dialog.scannerBox.setSelectedIndex(1);
            dialog.cancelButton.doClick();
        });
        assertFalse(dialog.confirmed);
        // Cancel writes no settings file, even though the scanner choice was changed.
        assertFalse(new File(dir, ".scanner.properties").exists());
    }

    @Test
    public void uploadsFromType2ScannerAndClearLeavesItEmpty() throws Exception
    {
        System.setProperty("scanner.debug", "true");
        File dump = new File("scanner.dat");
        dump.delete();
        startScanner(2, "12345670", "X");
        ScannerDialog dialog = openDialog();
        SwingUtilities.invokeAndWait(() -> {
            // Index 1 selects the type-2 protocol, matching startScanner(2, ...).
            dialog.scannerBox.setSelectedIndex(1);
            dialog.clearCheck.setSelected(true);
        });

        assertEquals(List.of("2 barcodes uploaded"), upload(dialog));
        // delete returns true only if the file existed, so this checks that the debug upload wrote
        // its dump.
        assertTrue(dump.delete());
        // The first upload cleared the scanner because the check box was selected, so nothing is
        // left to upload.
        assertEquals(List.of("0 barcodes uploaded"), upload(dialog));
    }

    @Test
    public void scannerOfOtherTypeGivesNoResponse() throws Exception
    {
        // The dialog stays on type 1, and ScannerStandIn ignores the other type's commands, so no
        // reply ever comes.
        startScanner(2, "12345670");
        ScannerDialog dialog = openDialog();

        assertEquals(List.of(text("rw.msg.scup.noresp"), text("rw.msg.scup.fail")), upload(dialog));
        // the port was closed, so it can be opened again
        assertEquals(List.of(text("rw.msg.scup.noresp"), text("rw.msg.scup.fail")), upload(dialog));
    }

    @Test
    public void noPortOrPortInUseFails() throws Exception
    {
        ScannerDialog dialog = openDialog();
        // setUp lists only port ahead of the ports jSerialComm finds, so the first identifier is
        // port; holding it open makes the dialog's own open fail as in use.
        Enumeration ids = CommPortIdentifier.getPortIdentifiers();
        SerialPort other = ((CommPortIdentifier)ids.nextElement()).open("other", 0);
        try {
            assertEquals(List.of(text("rw.msg.scup.inuse"), text("rw.msg.scup.fail")), upload(dialog));
        } finally {
            // Closing in finally frees the port and its owner entry even if the assertion fails.
            other.close();
        }

        SwingUtilities.invokeAndWait(dialog.portBox::removeAllItems);
        assertEquals(List.of(text("rw.msg.scup.noports"), text("rw.msg.scup.fail")), upload(dialog));
    }

    @Test
    public void saveWithoutDataDeletesOldFile() throws Exception
    {
        ScannerDialog dialog = openDialog();
        File out = new File(dir, "out.txt");
        Files.write(out.toPath(), List.of("old"));

        // With no upload done, saving returns false and deletes the existing file.
        assertFalse(dialog.saveBarcodeFile(out.getPath()));
        assertFalse(out.exists());
    }

    @Test
    public void helpOpensItsPage() throws Exception
    {
        ScannerDialog dialog = openDialog();
        SwingUtilities.invokeAndWait(dialog.helpButton::doClick);

        JEditorPane page = onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w.getOwner() == dialog)
                    return find((Container)w);
            return null;
        });
        // The Help button opens the topic sudialog.
        assertTrue(page.getPage().toString().endsWith("help/sudialog.html"));
    }

    /**
     * Depth first, this returns the first JEditorPane found, such as the one inside a
     * JScrollPane's viewport.
     */
    private static JEditorPane find(Container container)
    {
        for (Component c : container.getComponents()) {
            if (c instanceof JEditorPane)
                return (JEditorPane)c;
            JEditorPane inside = c instanceof Container ? find((Container)c) : null;
            if (inside != null)
                return inside;
        }
        return null;
    }
}

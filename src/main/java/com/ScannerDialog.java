/*
 * Runs a modal dialog that uploads barcodes from a serial-port scanner and writes them to a text
 * file. initLayout builds the form from saved user settings. The upload button runs readBarcodes
 * on a background task, which opens the chosen port, powers the scanner on, reads its raw reply
 * into barcodeData, optionally clears the scanner, and then powers it down. countBarcodes and
 * saveBarcodeFile walk that shared buffer with a record layout chosen by the scanner type selected
 * in scannerBox. Progress reaches the Swing thread through the statusKey and progressValue fields,
 * and OK stores the choices through saveSettings.
 */
package com;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ScannerDialog extends BaseDialog implements ActionListener
{

    private JPanel panel;
    /**
     * Last command string received by actionPerformed; it decides which branch handles the event.
     */
    private String actionCommand;
    protected SelectionBox scannerBox;
    protected SelectionBox portBox;
    protected LabeledCheckBox clearCheck;
    protected ProgressBar progress;
    /**
     * Resource key of the progress message; readBarcodes writes it on the worker thread and its
     * updater shows it on the Swing thread.
     */
    protected String statusKey;
    protected int progressValue;
    protected ActionButton upButton;
    /**
     * Holds the serial CommPortIdentifiers in the same order as the names in portBox, so a
     * selected index in the box is also an index into this vector.
     */
    protected Vector portIdentifiers;
    protected SerialPort serialPort;
    protected OutputStream serialOut;
    protected InputStream serialIn;
    /**
     * Raw scanner reply, filled by readBarcodes and parsed by countBarcodes and saveBarcodeFile;
     * it is reset to null at the start of each read.
     */
    protected byte[] barcodeData;
    /**
     * Command bytes for the scanner type at index 0 in scannerBox; they are sent unchanged by
     * sendCommand.
     */
    protected static byte[] powerOnCmd = new byte[] { 1, 2, 0, (byte) 159, (byte) 222 };
    protected static byte[] readCmd = new byte[] { 3, 2, 2, 79, 1, 0, (byte) 232, (byte) 183 };
    protected static byte[] readDoneCmd = new byte[] { 7, 2, 0, (byte) 158, 62 };
    protected static byte[] clearCmd = new byte[] { 2, 2, 0, (byte) 159, 46 };
    protected static byte[] powerDownCmd = new byte[] { 5, 2, 0, 94, (byte) 159 };
    /**
     * Command bytes used when any other scanner type is selected; the read step for this type uses
     * a single command instead of the read and read-done pair.
     */
    protected static byte[] powerOnAltCmd = new byte[] { 1, 2, 0, 3 };
    protected static byte[] readAltCmd = new byte[] { 7, 2, 0, 5 };
    protected static byte[] clearAltCmd = new byte[] { 2, 2, 0, 0 };
    protected static byte[] powerDownAltCmd = new byte[] { 5, 2, 0, 7 };

    public ScannerDialog()
    {
        super((DialogOwner)null, true);
        initLayout();
    }

    public ScannerDialog(AppFrame owner)
    {
        super(owner, true);
        initLayout();
    }

    /**
     * Builds a grid with the labels in column 0 and the controls in column 1, one row each for
     * scanner type and port. Column 1 then holds the clear option, the instructions, the progress
     * bar and the upload button, and a filler row comes last.
     */
    private void initLayout()
    {
        setTitle(AppFrame.resources.getString("rw.msg.scup.title"));
        setDialogSize(400, 400);

        // Make layout manager
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints gc = new GridBagConstraints();
        panel = new JPanel(gridBag);

        // "Scanner" label ///////////////////////////////////////////////////////////
        int rowpos = 0;
        int pos = 0;
        TextLabel scannerLabel = new TextLabel("rw.msg.scup.scnr");
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.gridy = rowpos;
        gc.gridx = pos;
        gc.gridwidth = 1;
        gc.gridheight = 1;
        gc.fill = GridBagConstraints.VERTICAL;
        gc.weighty = 0.0;
        gc.weightx = 0.0;
        gc.insets = new Insets(20, 10, 5, 10);
        gridBag.setConstraints(scannerLabel, gc);
        panel.add(scannerLabel, gc);

        // Type of scanner //////////////////////////////////////////////////
        String[] scannerModels = new String[2];
        scannerModels[0] = AppFrame.resources.getString("rw.msg.scup.1");
        scannerModels[1] = AppFrame.resources.getString("rw.msg.scup.2");
        pos++;
        scannerBox = new SelectionBox(scannerModels);
        scannerBox.setToolTipText("rw.tt.scup.scnr");
        // A saved scanner name selects that entry; without one, the first model is the default.
        String scannerType = AppFrame.resources.getString("rw.user.scnrname", (String) null);
        if (scannerType != null)
            scannerBox.setSelectedItem(scannerType);
        else
            scannerBox.setSelectedIndex(0);
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.gridy = rowpos;
        gc.gridx = pos;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.gridheight = 1;
        gc.weighty = 0.0;
        gc.weightx = 0.1;
        gc.insets = new Insets(20, 10, 5, 10);
        gridBag.setConstraints(scannerBox, gc);
        panel.add(scannerBox);

        // "Port" label //////////////////////////////////////////////////////////////
        rowpos++;
        pos = 0;
        TextLabel portLabel = new TextLabel("rw.msg.scup.port");
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.gridy = rowpos;
        gc.gridx = pos;
        gc.gridwidth = 1;
        gc.gridheight = 1;
        gc.fill = GridBagConstraints.VERTICAL;
        gc.weighty = 0.0;
        gc.weightx = 0.0;
        gc.insets = new Insets(5, 10, 5, 10);
        gridBag.setConstraints(portLabel, gc);
        panel.add(portLabel, gc);

        // Available serial ports ///////////////////////////////////////
        portIdentifiers = new Vector();

        Enumeration ports = CommPortIdentifier.getPortIdentifiers();
        String savedPort = AppFrame.resources.getString("rw.user.scnrport", "");
        int defaultIndex = 0;
        // Errors thrown while walking the ports are reported, and the list keeps whatever serial
        // ports were gathered before the failure.
        try {
            int i = 0;
            while (ports.hasMoreElements()) {
                CommPortIdentifier id = (CommPortIdentifier)ports.nextElement();
                // Only serial ports are kept, so parallel and other port types never appear in the
                // box.
                if (id.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                    portIdentifiers.addElement(id);
                    if (savedPort.equals(id.getName()))
                        defaultIndex = i;
                    i++;
                }
            }
        } catch(Error err) {
            ErrorReporter.report(AppFrame.resources.getString("rw.msg.scup.sererr"), err);
        }

        String[] portNames = new String[portIdentifiers.size()];
        for (int i=0; i < portNames.length; i++)
            portNames[i] = ((CommPortIdentifier)portIdentifiers.elementAt(i)).getName();

        pos++;
        portBox = new SelectionBox(portNames);
        portBox.setToolTipText("rw.tt.scup.port");
        // With no serial ports the box is empty, and setting an index would fail; readBarcodes
        // checks the same empty case later.
        if (portBox.getItemCount() > 0)
            portBox.setSelectedIndex(defaultIndex);
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.gridy = rowpos;
        gc.gridx = pos;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.gridheight = 1;
        gc.weighty = 0.0;
        gc.weightx = 0.1;
        gc.insets = new Insets(5, 10, 5, 10);
        gridBag.setConstraints(portBox, gc);
        panel.add(portBox);

        // Clear existing barcodes //////////////////////////////////////
        rowpos++;
        pos = 1;
        // The checkbox starts from the saved user setting for clearing the scanner after upload.
        clearCheck = new LabeledCheckBox("rw.msg.scup.clr", AppFrame.resources.getBoolean("rw.user.scnrclr"));
        clearCheck.setToolTipText("rw.tt.scup.clr");
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.gridy = rowpos;
        gc.gridx = pos;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.gridheight = 1;
        gc.weighty = 0.0;
        gc.weightx = 0.1;
        gc.insets = new Insets(5, 10, 5, 10);
        gridBag.setConstraints(clearCheck, gc);
        panel.add(clearCheck);

        // Instructions to upload ////////////////////////////////////////////////////
        rowpos++;
        pos = 1;
        TextLabel instructionLabel = new TextLabel("rw.msg.scup.inst");
        gc.anchor = GridBagConstraints.CENTER;
        gc.gridy = rowpos;
        gc.gridx = pos;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.gridheight = 1;
        gc.weighty = 0.0;
        gc.weightx = 0.1;
        gc.insets = new Insets(5, 10, 5, 10);
        gridBag.setConstraints(instructionLabel, gc);
        panel.add(instructionLabel);

        // ProgressBar //////////////////////////////////////////////////////////////
        rowpos++;
        pos = 1;
        // The bar runs from 0 to 100, and readBarcodes advances it in fixed steps of 10, 30, 40,
        // 70, 80 and 90.
        progress = new ProgressBar(0, 100);
        progress.setMessage("rw.msg.scup.init");
        gc.anchor = GridBagConstraints.CENTER;
        gc.gridy = rowpos;
        gc.gridx = pos;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.gridheight = 1;
        gc.weighty = 0.0;
        gc.weightx = 0.1;
        gc.insets = new Insets(5, 0, 5, 0);
        gridBag.setConstraints(progress, gc);
        panel.add(progress);

        // Upload button /////////////////////////////////////////////////////////
        rowpos++;
        pos = 1;
        upButton = new ActionButton(AppFrame.resources.getString("rw.msg.scup.up"));
        upButton.setActionCommand("UP");
        upButton.addActionListener(this);
        upButton.setToolTipText("rw.tt.scup.up");
        gc.anchor = GridBagConstraints.CENTER;
        gc.gridy = rowpos;
        gc.gridx = pos;
        gc.fill = GridBagConstraints.NONE;
        gc.gridwidth = 1;
        gc.gridheight = 1;
        gc.weighty = 0.0;
        gc.weightx = 0.0;
        gc.insets = new Insets(5, 10, 5, 10);
        gridBag.setConstraints(upButton, gc);
        panel.add(upButton);

        // Filler text ////////////////////////////////////////////////////////
        rowpos++;
        // The filler spans all remaining rows and columns with weights of 1.0, so it soaks up
        // extra space and keeps the form rows packed at the top.
        pos = 0;
        TextLabel fillLabel = new TextLabel();
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.gridy = rowpos;
        gc.gridx = pos;
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gc.gridheight = GridBagConstraints.REMAINDER;
        gc.fill = GridBagConstraints.BOTH;
        gc.weighty = 1.0;
        gc.weightx = 1.0;
        gc.insets = new Insets(10, 10, 5, 10);
        gridBag.setConstraints(fillLabel, gc);
        panel.add(fillLabel, gc);

        getContentPane().add(panel, BorderLayout.CENTER);

        // Register actions with buttons
        okButton.setActionCommand("OK");
        okButton.addActionListener(this);
        cancelButton.setActionCommand("CANCEL");
        cancelButton.addActionListener(this);
        helpButton.setActionCommand("HELP");
        helpButton.addActionListener(this);
    }


    //===================================================================================
    // setVisible()

    public void setVisible(boolean b)
    {
        // Focus is requested after a 500 ms wait on a background task, so scannerBox takes focus
        // once the dialog is actually showing; done() runs the request outside the sleeping
        // thread.
        if (b)
        {
            new BackgroundTask()
            {
                public Object doInBackground()
                {
                    // Background task to make initial focus work
                    try { Thread.sleep(500); }
                    catch(InterruptedException ie) { }
                    return null;
                }

                public void done()
                {
                    scannerBox.requestFocus();
                }
            }.execute();
        }

        super.setVisible(b);
    }


    /**
     * Runs on a worker thread and blocks for many seconds, because every sendCommand sleeps 2
     * seconds. It returns false when no port exists, when the port is in use, when the scanner
     * gives no answer to power-on, or when reading its reply fails; the later steps fill
     * barcodeData for the parsing methods.
     */
    public boolean readBarcodes()
    {
        // Reads the shared statusKey and progressValue fields. Each step sets both fields first
        // and then runs this updater with invokeAndWait, so the Swing thread never sees a
        // half-updated pair.
        final Runnable updater = new Runnable() {
                public void run() {
                    if (progress != null) {
                        progress.setMessage(statusKey);
                        progress.setValue(progressValue);
                    }
                }
            };

        try {
            statusKey = "rw.msg.scup.open";
            progressValue = 10;
            SwingUtilities.invokeAndWait(updater);
        } catch(Exception ex) {}
        barcodeData = null;

        if (portBox.getItemCount() == 0) {
            DebugLog.logger.debug("No serial ports available");
            Dialogs.showMessage(this, null, AppFrame.resources.getString("rw.msg.scup.noports"),
                    AppFrame.resources.getString("rw.msg.errortitle"));
            return false;
        }

        CommPortIdentifier portId =
                (CommPortIdentifier)portIdentifiers.elementAt(portBox.getSelectedIndex());
        DebugLog.logger.debug("Opening port: " + portId.getName());

        try {
            // The owner name given here is what other programs see as the current owner if they
            // try to open the same port.
            serialPort = (SerialPort)portId.open("CatalogScanUploader", 2000); // Timeout: 2 seconds
        } catch(PortInUseException pioe) {
            DebugLog.logger.debug("Port in use by: " + portId.getCurrentOwner());
            Dialogs.showMessage(this, null, AppFrame.resources.getString("rw.msg.scup.inuse"),
                    AppFrame.resources.getString("rw.msg.errortitle"));
            return false;
        }

        // Get streams
        try {
            serialOut = serialPort.getOutputStream();
        } catch(IOException ie) {
            ErrorReporter.report(AppFrame.resources.getString("rw.msg.scup.fatal"), ie);
        }
        try {
            serialIn = serialPort.getInputStream();
        } catch(IOException ie) {
            ErrorReporter.report(AppFrame.resources.getString("rw.msg.scup.fatal"), ie);
        }

        // Set baud rate
        try {
            // Index 0 uses 9600 baud and any other type uses 2400, both with 8 data bits, 1 stop
            // bit and odd parity, which are the javax.comm constants 8, 1 and 1.
            if (scannerBox.getSelectedIndex() == 0)
                serialPort.setSerialPortParams(9600, 8, 1, 1);
            else
                serialPort.setSerialPortParams(2400, 8, 1, 1);
        } catch(UnsupportedCommOperationException ue) {
            ErrorReporter.report(AppFrame.resources.getString("rw.msg.scup.fatal"), ue);
        }

        try {
            statusKey = "rw.msg.scup.conn";
            progressValue = 30;
            SwingUtilities.invokeAndWait(updater);
        } catch(Exception ex) {}

        boolean scanOk = false;
        int times = 0;

        // Send power on a couple times
        if (scannerBox.getSelectedIndex() == 0)
            sendCommand(powerOnCmd);
        else
            sendCommand(powerOnAltCmd);
        drainInput();

        // Tries up to five times. Each send waits 2 seconds and then checks for any waiting byte.
        // On success times is set to 4, so the increment makes it 5 and the loop ends; for
        // example, a reply to the first poll ends the loop after one pass.
        while (times < 5) {
            try {
                DebugLog.logger.debug("Power on scanner...");
                if (scannerBox.getSelectedIndex() == 0)
                    sendCommand(powerOnCmd);
                else
                    sendCommand(powerOnAltCmd);
                if (serialIn.available() > 0) {
                    scanOk = true;
                    drainInput();
                    times = 4;
                }
            } catch(IOException ie) {
                ErrorReporter.report(AppFrame.resources.getString("rw.msg.scup.fatal"), ie);
            }
            times++;
        }

        if (!scanOk) {
            Dialogs.showMessage(this, null, AppFrame.resources.getString("rw.msg.scup.noresp"),
                    AppFrame.resources.getString("rw.msg.errortitle"));
            // The port is closed here so a later upload attempt can open it again.
            serialPort.close();
            return false;
        }

        try {
            statusKey = "rw.msg.scup.upld";
            progressValue = 40;
            SwingUtilities.invokeAndWait(updater);
        } catch(Exception ex) {}

        // Send read command
        try {
            DebugLog.logger.debug("Getting barcodes...");
            // For index 0 the read command's reply is discarded, and the data arrives after the
            // read-done command; the other type sends the data directly after its one read
            // command.
            if (scannerBox.getSelectedIndex() == 0) {
                sendCommand(readCmd);
                drainInput();
                sendCommand(readDoneCmd);
            }
            else {
                sendCommand(readAltCmd);
            }
            int count = 0;
            barcodeData = new byte[8192];
            // Stores bytes until it reads a zero while at most 2 more bytes are waiting, doubling
            // the buffer when it is full; the end of the input is an IO error. The loop breaks
            // before count is incremented, so count excludes that final zero, and the zero is left
            // in the buffer, where the parsers use it as an end marker.
            while (true) {
                if (count == barcodeData.length)
                    barcodeData = Arrays.copyOf(barcodeData, count * 2);
                int b = serialIn.read();
                if (b < 0)
                    throw new EOFException();
                barcodeData[count] = (byte)b;
                if (barcodeData[count] == 0) {
                    if (serialIn.available() <= 2)
                        break;
                }
                count++;
            }
            dumpRawData(barcodeData, count);
            drainInput();

            // The clear command is sent only when the user ticked the option, so by default the
            // barcodes stay on the scanner.
            if (clearCheck.isSelected()) {
                // Send clear command
                DebugLog.logger.debug("Clearing barcodes...");
                try {
                    statusKey = "rw.msg.scup.erse";
                    progressValue = 70;
                    SwingUtilities.invokeAndWait(updater);
                } catch(Exception ex) {}
                if (scannerBox.getSelectedIndex() == 0)
                    sendCommand(clearCmd);
                else
                    sendCommand(clearAltCmd);
                drainInput();
            }

            // Power down
            DebugLog.logger.debug("Power down...");
            try {
                statusKey = "rw.msg.scup.down";
                progressValue = 80;
                SwingUtilities.invokeAndWait(updater);
            } catch(Exception ex) {}
            if (scannerBox.getSelectedIndex() == 0)
                sendCommand(powerDownCmd);
            else
                sendCommand(powerDownAltCmd);
            drainInput();

            try {
                statusKey = "rw.msg.scup.clse";
                progressValue = 90;
                SwingUtilities.invokeAndWait(updater);
            } catch(Exception ex) {}

            try {
                serialOut.close();
                serialIn.close();
            } catch(IOException ie) {
                ErrorReporter.report(AppFrame.resources.getString("rw.msg.scup.fatal"), ie);
            }
            serialPort.close();
            return true;
        } catch(IOException ie) {
            ErrorReporter.report(AppFrame.resources.getString("rw.msg.scup.fatal"), ie);
            serialPort.close();
        }
        return false;
    }

    /**
     * Walks barcodeData with the same record layout as saveBarcodeFile and counts the records; it
     * returns 0 before any read. The records are built only to keep the two walks alike.
     */
    public int countBarcodes()
    {
        DebugLog.logger.debug("Counting barcodes...");
        if (barcodeData == null)
            return 0;

        byte length = 0;
        byte line[] = null;
        int returnVal = 0;

        if (scannerBox.getSelectedIndex() == 0)
        {
            // For index 0 a record starts at offset 10. It has a length byte and one more byte,
            // then length-5 barcode bytes, then 4 trailing bytes, so it spans length+1 bytes. For
            // example, a length of 12 gives 7 barcode bytes, and the next record starts 13 bytes
            // later.
            int offset = 10;
            // A zero where the next length byte would be marks the end of the records.
            while (barcodeData[offset] != 0)
            {
                length = barcodeData[offset];
                offset += 2;
                int i = 0;
                line = new byte[length+2];
                for (; i < length - 5; i++)
                    line[i] = barcodeData[offset++];
                offset += 4;
                line[i++] = '\n';
                if (line != null)
                    returnVal++;
            }
        }
        else
        {
            // For other types a record starts at offset 14 and has a length byte, one skipped byte
            // and length-1 barcode bytes, again length+1 bytes in all. For example, a length of 9
            // gives 8 barcode bytes, and the next record starts 10 bytes later.
            int offset = 14;
            while (barcodeData[offset] != 0)
            {
                length = barcodeData[offset];
                offset += 2;
                int i = 0;
                line = new byte[length];
                for (; i < length-1; i++)
                    line[i] = barcodeData[offset++];
                line[i++] = '\n';
                if (line != null)
                    returnVal++;
            }
        }

        return returnVal;
    }

    /**
     * Writes each barcode as one line, made of its bytes followed by a newline. Any existing file
     * is deleted before the null check, so a call without data still removes it; IO failures are
     * only logged.
     */
    public boolean saveBarcodeFile(String fileName)
    {
        DebugLog.logger.debug("Creating barcode file...");
        FileOutputStream outStream = null;

        try {
            File file = new File(fileName);
            if (file.exists())
                file.delete();
            if (barcodeData == null)
                return false;

            outStream = new FileOutputStream(file);
            byte length = 0;
            byte line[] = null;

            if (scannerBox.getSelectedIndex() == 0)
            {
                int offset = 10;
                while (barcodeData[offset] != 0)
                {
                    length = barcodeData[offset];
                    offset += 2;
                    int i = 0;
                    line = new byte[length+2];
                    // Copies the length-5 barcode bytes; line has room for length+2 bytes, which
                    // leaves space for the newline added below.
                    for (; i < length - 5; i++)
                        line[i] = barcodeData[offset++];
                    offset += 4;
                    line[i++] = '\n';
                    // Only the first i bytes are written, which are the barcode plus newline, not
                    // the whole allocated array.
                    if (line != null)
                        outStream.write(line, 0, i);
                }
            }
            else
            {
                int offset = 14;
                while (barcodeData[offset] != 0)
                {
                    length = barcodeData[offset];
                    offset += 2;
                    int i = 0;
                    line = new byte[length];
                    for (; i < length-1; i++)
                        line[i] = barcodeData[offset++];
                    line[i++] = '\n';
                    if (line != null)
                        outStream.write(line, 0, i);
                }
            }

            outStream.close();
        } catch(FileNotFoundException fe) {
            DebugLog.logger.debug(fe, fe);
        } catch(IOException ie) {
            DebugLog.logger.debug(ie, ie);
            try { outStream.close(); } catch(IOException ce) { }
        }

        return true;
    }


    /**
     * Stores the scanner name, the port and the clear option as user settings. The port is skipped
     * when no port is selected, as happens with an empty port list, so a saved port is not
     * overwritten by null.
     */
    public void saveSettings()
    {
        AppFrame.resources.setString("rw.user.scnrname", (String)scannerBox.getSelectedItem());
        if (portBox.getSelectedItem() != null)
            AppFrame.resources.setString("rw.user.scnrport", (String)portBox.getSelectedItem());
        AppFrame.resources.setBoolean("rw.user.scnrclr", clearCheck.isSelected());
    }

    public void actionPerformed(ActionEvent e)
    {
        actionCommand = e.getActionCommand();

        // Upload disables the dialog with setBusy, reads on a background task, and in done() on
        // the Swing thread shows either the barcode count or a failure message, then re-enables
        // the dialog.
        if (actionCommand.equals("UP"))
        {
            setBusy(true);
            new BackgroundTask()
            {
                public Object doInBackground() { return new Boolean(readBarcodes()); }
                public void done() {
                    if ((Boolean)getValue()) {
                        Object[] args = { new Integer(countBarcodes()) };
                        progress.setMessage(getResources().getString("rw.msg.scup.done", args));
                    }
                    else {
                        progress.setMessage("rw.msg.scup.fail");
                    }
                    progress.finish();
                    setBusy(false);
                }
            }.execute();
        }

        if (actionCommand.equals("OK"))
        {
            saveSettings();
            // confirmed comes from BaseDialog and is set only on OK, so callers can tell OK from
            // cancel.
            confirmed = true;
            dispose();
        }
        else if (actionCommand.equals("CANCEL"))
            dispose();
        else if (actionCommand.equals("HELP"))
            HelpBrowser.open(this, "sudialog");
    }

    /**
     * The 2-second pause after each write gives the scanner time to answer. Every call therefore
     * blocks its caller, so it must not run on the Swing thread.
     */
    private void sendCommand(byte[] command)
    {
        try { serialOut.write(command); }
        catch(IOException ie) { ErrorReporter.report(AppFrame.resources.getString("rw.msg.scup.fatal"), ie); }
        try { Thread.sleep(2000); } catch(InterruptedException ie) { }
    }

    /**
     * Discards only bytes already waiting and does not wait for more, so a reply that arrives late
     * stays in the stream.
     */
    private void drainInput()
    {
        try {
            while (serialIn.available() > 0)
                serialIn.read();
        } catch(IOException ie) { ErrorReporter.report(AppFrame.resources.getString("rw.msg.scup.fatal"), ie); }
    }

    /**
     * Does nothing unless debug logging is on; otherwise it overwrites scanner.dat in the working
     * directory with the first len bytes of the reply.
     */
    public void dumpRawData(byte[] data, int len)
    {
        if (!DebugLog.isEnabled())
            return;

        DebugLog.logger.debug("Received " + len + " bytes from scanner");

        FileOutputStream outStream = null;
        try {
            File file = new File("scanner.dat");
            outStream = new FileOutputStream(file);
            if (data != null)
                outStream.write(data, 0, len);
            outStream.close();
        } catch(FileNotFoundException fe) {
            DebugLog.logger.debug(fe, fe);
        } catch(IOException ie) {
            DebugLog.logger.debug(ie, ie);
            try { outStream.close(); } catch(IOException ce) { }
        }
    }

    /**
     * Gives the anonymous task in actionPerformed a short way to reach the shared resource manager
     * when formatting the done message with the barcode count.
     */
    static ResourceManager getResources() { return AppFrame.resources; }

}

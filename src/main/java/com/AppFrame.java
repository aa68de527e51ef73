package com;

import javax.swing.JFrame;

/**
 * The program's class: it holds the shared resources and starts the scanner upload dialog. When
 * the user confirms the dialog with OK, the uploaded barcodes are written to the file named by the
 * first argument.
 */
public class AppFrame extends JFrame implements DialogOwner
{
    public static ResourceManager resources;

    public static void main(String[] args)
    {
        resources = new ResourceManager();
        ScannerDialog dialog = new ScannerDialog();
        dialog.setVisible(true);
        if (dialog.confirmed)
            dialog.saveBarcodeFile(args.length > 0 ? args[0] : "barcodes.txt");
        System.exit(0);
    }
}

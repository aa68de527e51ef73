/*
 * Stand-in for the hand-held barcode scanner, a device these machines lack. It answers the
 * commands of one scanner type on a serial device, normally the far end of a socat
 * pseudo-terminal pair, with the barcodes of a text file, one a line:
 *
 *   java stubs/ScannerStandIn.java <device> <type 1 or 2> <barcode file>
 *
 * Commands of the other type get no answer. Power-on, read, clear and power-down are acknowledged
 * with one byte; the data command sends the stored barcodes, and clear empties them.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScannerStandIn
{
    private static final byte ACK = 6;

    /** Power-on, read, data, clear and power-down commands of each type; type 2 has no read. */
    private static final byte[][] TYPE1 = {
        { 1, 2, 0, (byte) 159, (byte) 222 }, { 3, 2, 2, 79, 1, 0, (byte) 232, (byte) 183 },
        { 7, 2, 0, (byte) 158, 62 }, { 2, 2, 0, (byte) 159, 46 }, { 5, 2, 0, 94, (byte) 159 } };
    private static final byte[][] TYPE2 = {
        { 1, 2, 0, 3 }, null, { 7, 2, 0, 5 }, { 2, 2, 0, 0 }, { 5, 2, 0, 7 } };
    private static final int DATA = 2;
    private static final int CLEAR = 3;

    public static void main(String[] args) throws IOException
    {
        int type = Integer.parseInt(args[1]);
        byte[][] commands = type == 1 ? TYPE1 : TYPE2;
        List<String> barcodes = new ArrayList<>(Files.readAllLines(Path.of(args[2])));
        barcodes.removeIf(String::isEmpty);

        try (RandomAccessFile device = new RandomAccessFile(args[0], "rw")) {
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            int b;
            while ((b = device.read()) >= 0) {
                received.write(b);
                byte[] sofar = received.toByteArray();
                for (int c = 0; c < commands.length; c++) {
                    if (commands[c] == null || !endsWith(sofar, commands[c]))
                        continue;
                    received.reset();
                    if (c == DATA) {
                        device.write(data(type, barcodes));
                    } else {
                        if (c == CLEAR)
                            barcodes.clear();
                        device.write(ACK);
                    }
                }
            }
        } catch(IOException ie) {
            // the pseudo-terminal pair was closed
        }
    }

    private static boolean endsWith(byte[] bytes, byte[] end)
    {
        return bytes.length >= end.length
                && Arrays.equals(bytes, bytes.length - end.length, bytes.length, end, 0, end.length);
    }

    /**
     * Type 1: a 10-byte header, then per barcode its length + 5, one byte, the barcode and 4
     * trailing bytes. Type 2: a 14-byte header, then per barcode its length + 1, one byte and the
     * barcode. A zero ends the data.
     */
    private static byte[] data(int type, List<String> barcodes)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = new byte[type == 1 ? 10 : 14];
        Arrays.fill(header, (byte) 1);
        out.writeBytes(header);
        for (String barcode : barcodes) {
            byte[] bytes = barcode.getBytes();
            out.write(type == 1 ? bytes.length + 5 : bytes.length + 1);
            out.write(1);
            out.writeBytes(bytes);
            if (type == 1)
                out.writeBytes(new byte[] { 1, 1, 1, 1 });
        }
        out.write(0);
        return out.toByteArray();
    }
}

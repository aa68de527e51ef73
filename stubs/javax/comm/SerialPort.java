/*
 * Stand-in for javax.comm's SerialPort, which no registry serves; it hands on to a jSerialComm
 * port opened by CommPortIdentifier.open.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort
{
    private final String name;
    private final com.fazecast.jSerialComm.SerialPort port;

    SerialPort(String name, com.fazecast.jSerialComm.SerialPort port)
    {
        this.name = name;
        this.port = port;
    }

    public InputStream getInputStream() throws IOException
    {
        return port.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return port.getOutputStream();
    }

    /** stopBits and parity take javax.comm's values: stop bits 1, 2, 3 = 1, 2, 1.5; parity 1 = odd. */
    public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
            throws UnsupportedCommOperationException
    {
        int jStopBits = stopBits == 2 ? com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS
                : stopBits == 3 ? com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS
                : com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
        // javax.comm and jSerialComm number the parity modes alike
        if (!port.setComPortParameters(baudRate, dataBits, jStopBits, parity))
            throw new UnsupportedCommOperationException();
    }

    public void close()
    {
        port.closePort();
        synchronized (CommPortIdentifier.owners) {
            CommPortIdentifier.owners.remove(name);
        }
    }
}

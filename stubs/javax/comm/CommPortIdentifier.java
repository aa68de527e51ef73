/*
 * Stand-in for javax.comm's CommPortIdentifier, which no registry serves; it hands on to
 * jSerialComm. The ports are those jSerialComm finds, after the device paths listed in the system
 * property javax.comm.ports (separated by the path separator), so a pseudo-terminal can be chosen.
 * Every port is a serial port.
 */
package javax.comm;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class CommPortIdentifier
{
    public static final int PORT_SERIAL = 1;

    /** Owner of each port that is open in this program, by port name. */
    static final Map<String, String> owners = new HashMap<>();

    private final String name;

    private CommPortIdentifier(String name)
    {
        this.name = name;
    }

    public static Enumeration getPortIdentifiers()
    {
        Vector<CommPortIdentifier> ids = new Vector<>();
        String listed = System.getProperty("javax.comm.ports", "");
        for (String path : listed.split(File.pathSeparator))
            if (!path.isEmpty())
                ids.add(new CommPortIdentifier(path));
        for (com.fazecast.jSerialComm.SerialPort port : com.fazecast.jSerialComm.SerialPort.getCommPorts())
            ids.add(new CommPortIdentifier(port.getSystemPortPath()));
        return ids.elements();
    }

    public int getPortType()
    {
        return PORT_SERIAL;
    }

    public String getName()
    {
        return name;
    }

    public String getCurrentOwner()
    {
        synchronized (owners) {
            return owners.get(name);
        }
    }

    /** Opens the port; reads then block until a byte arrives, as javax.comm's do by default. */
    public SerialPort open(String owner, int timeout) throws PortInUseException
    {
        synchronized (owners) {
            if (owners.containsKey(name))
                throw new PortInUseException();
            com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
            if (!port.openPort())
                throw new PortInUseException();
            port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_BLOCKING, 0, 0);
            owners.put(name, owner);
            return new SerialPort(name, port);
        }
    }
}

/*
 * Stand-in for javax.comm's PortInUseException, which no registry serves: thrown by
 * CommPortIdentifier.open when the port is already open.
 */
package javax.comm;

public class PortInUseException extends Exception
{
}

/*
 * Stand-in for javax.comm's UnsupportedCommOperationException, which no registry serves: thrown
 * when the serial port refuses its parameters.
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception
{
}

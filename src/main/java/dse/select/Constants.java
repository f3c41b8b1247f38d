/*
 * Property keys under which the serial port name and baud rate are saved.
 */
package dse.select;

public class Constants {
	public static final String SETUP_PORT = "serialPort";
	public static final String SETUP_BAUD = "serialBaud";
}

/*
 * Describes one serial port found on the system, printed as its name and description.
 */
package dse.lib;

public record SerialSensorPort(String systemPortName, String systemPortPath, String description) {

    @Override
    public String toString() {
        return String.format("%s - %s", systemPortName, description);
    }

}

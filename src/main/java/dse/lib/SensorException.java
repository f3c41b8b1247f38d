package dse.lib;

/**
 * General exception for Data Selector sensors.
 */
public class SensorException extends Exception {

    /**
     * Constructor.
     */
    public SensorException(String message) {
        // This is a checked exception, so callers must catch or declare it.
        super(message);
    }
}

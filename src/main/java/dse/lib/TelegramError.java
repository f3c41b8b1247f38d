/*
 * Maps the numeric codes of error telegrams to their messages. Each constant pairs a code with its
 * text, and getError looks a code up by scanning all constants, so a code with no constant still
 * yields a readable text.
 */
package dse.lib;

/**
 * Error codes the sensor sends in place of a distance, and the codes this library uses itself.
 * Codes are below 100; -1 means no error.
 */
public enum TelegramError {

    NO_ERROR(-1, "No error"),
    NO_PROFILE(0, "No profile data"),
    /**
     * 0x0B is the marker sent before a temperature value: SerialDistanceSensorTest feeds it ahead
     * of 235 and gets 23.5 degrees.
     */
    TEMPERATURE_FOLLOWS(0x0B, "Temperature follows");

    private final int code;
    private final String message;

    private TelegramError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Get the message of the error with the given code.
     *
     * @param code error code sent by the sensor
     * @return the message, or a text naming the unknown code
     */
    public static String getError(int code) {
        for (TelegramError error : values()) {
            if (error.code == code) {
                return error.message;
            }
        }
        // For example, 42 gives "Unknown error code 42", as MeasurementTest checks.
        return String.format("Unknown error code %d", code);
    }
}

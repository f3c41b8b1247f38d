/*
 * Lists the sensor measurement kinds, each with a short code that Measurement writes into its
 * binary header and matches when decoding.
 */
package dse.lib;

/**
 * Sensor measurement types.
 */
public enum MeasurementType {

    ERROR((short) 0x01), TEMP((short) 2),
    DISTANCE((short) 11),
    PROFILE((short) 21), PROFILE_400((short) 22), PROFILE_800((short) 23), PROFILE_1600((short) 24);

    private final short value;

    MeasurementType(short value) {
        this.value = value;
    }

    public short getValue() {
        return this.value;
    }
}

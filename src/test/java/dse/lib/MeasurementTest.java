/*
 * Checks Measurement's byte form and text form. A distance and a profile must survive getBytes
 * followed by fromByteBuffer, and corrupted or cut bytes must give null. getAscii must turn error
 * codes and temperatures into text, and length and error flag must be read per measurement.
 */
package dse.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class MeasurementTest {

    @Test
    void distanceAndProfileSurviveTheRoundTrip() {
        var distance = new Measurement(1234, 7, 99L);
        assertEquals(distance, Measurement.fromByteBuffer(ByteBuffer.wrap(distance.getBytes())));

        var coordinates = new Coordinate[]{new Coordinate(100, 1.5, -2.5), new Coordinate(200, 3.0, 4.0)};
        var profile = new Measurement(coordinates, 8, 100L);
        // The profile is compared field by field, with its coordinates checked by
        // assertArrayEquals.
        var back = Measurement.fromByteBuffer(ByteBuffer.wrap(profile.getBytes()));
        assertEquals(MeasurementType.PROFILE, back.type());
        assertEquals(8, back.sequence());
        assertEquals(100L, back.timestamp());
        assertArrayEquals(coordinates, back.coordinates());
    }

    @Test
    void fromByteBufferRefusesWrongMagicAndShortProfile() {
        var bytes = new Measurement(1234, 7, 99L).getBytes();
        // Zeroing the first byte spoils the leading marker, so fromByteBuffer returns null rather
        // than throwing.
        bytes[0] = 0;
        assertNull(Measurement.fromByteBuffer(ByteBuffer.wrap(bytes)));

        var profile = new Measurement(new Coordinate[]{new Coordinate(1, 0, 0), new Coordinate(2, 0, 0)}).getBytes();
        // Cutting 20 bytes off a two-point profile also yields null, not a shorter profile.
        assertNull(Measurement.fromByteBuffer(ByteBuffer.wrap(Arrays.copyOf(profile, profile.length - 20))));
    }

    @Test
    void asciiGivesErrorTextAndTemperature() {
        assertEquals("Temperature follows", new Measurement(MeasurementType.ERROR, 0x0B).getAscii());
        assertEquals("Unknown error code 42", new Measurement(MeasurementType.ERROR, 42).getAscii());
        // A TEMP value is in tenths of a degree, so 235 prints as 23.5.
        assertEquals("23.5", new Measurement(MeasurementType.TEMP, 235).getAscii());
    }

    @Test
    void lengthAndErrorBelongToEachMeasurement() {
        var profile = new Measurement(new Coordinate[]{new Coordinate(1, 0, 0), new Coordinate(2, 0, 0)});
        // A second measurement built in between must not change the profile's length or error
        // state.
        new Measurement(5000);
        // 62 bytes is the length for a profile of two coordinates.
        assertEquals(62, profile.getLength());
        assertFalse(new Measurement(MeasurementType.TEMP, 235).hasError());
        assertTrue(new Measurement(MeasurementType.ERROR, 42).hasError());
    }
}

/*
 * Feeds 16-bit telegrams into SerialProfileSensor and checks the profiles it publishes. 400
 * distances make one sweep, which is turned into coordinates by the angle table given in the
 * conversion property. The first test opens the sweep with the 0xFF header and checks which angles
 * are used. The second sends neither special header nor table, and checks that 800 distances give
 * exactly two sweeps with their values in order.
 */
package dse.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.util.StringJoiner;
import org.junit.jupiter.api.Test;

class SerialProfileSensorTest {

    @Test
    void fullSweepFollowsTheConversionTable() throws Exception {
        var sensor = new SerialProfileSensor();
        var angles = new StringJoiner(";");
        for (int i = 0; i < 400; i++) {
            angles.add(String.valueOf(i * 0.001));
        }
        // The property takes the angles in radians joined by semicolons; here angle i is i ×
        // 0.001.
        sensor.setProperty("conversion", angles.toString());
        var collector = new Collector();
        sensor.subscribe(collector);

        var distances = new int[400];
        for (int i = 0; i < distances.length; i++) {
            distances[i] = 1000 + i;
        }
        var sweep = SerialDistanceSensorTest.telegrams16(distances);
        // The special header opens the sweep.
        sweep[0] = 0xFF;
        // Two telegrams open the stream before the sweep, as for the distance sensor.
        SerialDistanceSensorTest.feed(sensor, 0x55, 0, 0, 0xAA, 0, 0);
        SerialDistanceSensorTest.feed(sensor, sweep);

        var profile = collector.next().coordinates();
        assertEquals(400, profile.length);
        // The table is shifted by one place, its first angle kept.
        assertEquals(new Coordinate(1000, 1000, 0), profile[0]);
        assertEquals(1399, profile[399].p());
        assertEquals(1399 * StrictMath.cos(398 * 0.001), profile[399].x(), 1e-9);
        assertEquals(1399 * StrictMath.sin(398 * 0.001), profile[399].y(), 1e-9);
    }

    @Test
    void sweepsWithoutSpecialHeaderArriveOnceEachAndKeepTheirValues() throws Exception {
        var sensor = new SerialProfileSensor();
        var collector = new Collector();
        sensor.subscribe(collector);
        var distances = new int[800];
        for (int i = 0; i < distances.length; i++) {
            distances[i] = 1000 + i;
        }
        SerialDistanceSensorTest.feed(sensor, 0x55, 0, 0, 0xAA, 0, 0);
        SerialDistanceSensorTest.feed(sensor, SerialDistanceSensorTest.telegrams16(distances));

        var first = collector.next().coordinates();
        var second = collector.next().coordinates();
        assertEquals(1000, first[0].p());
        // The second sweep starts at the 401st distance, 1400, and ends at 1799; the null below
        // shows that no third, partial sweep was published.
        assertEquals(1400, second[0].p());
        assertEquals(1799, second[399].p());
        assertNull(collector.next(200));
    }
}

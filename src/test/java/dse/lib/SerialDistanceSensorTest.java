/*
 * Drives SerialDistanceSensor byte by byte through process, without a port, and reads what it
 * publishes through a Collector. telegrams16 builds 16-bit telegrams and feed pushes bytes in, so
 * each test can state its stream as values. The tests cover distances and errors, 18-bit
 * telegrams, the temperature marker, resynchronising after a broken telegram, and
 * RunningAverageProcessor chained between sensor and collector. JUnit makes a new instance per
 * test, so each test gets a fresh sensor and collector.
 */
package dse.lib;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SerialDistanceSensorTest {

    private final SerialDistanceSensor sensor = new SerialDistanceSensor();
    private final Collector collector = new Collector();

    /** Header, LSB, MSB for each value, the headers alternating 0x55 and 0xAA. */
    static int[] telegrams16(int... values) {
        var bytes = new int[values.length * 3];
        for (int i = 0; i < values.length; i++) {
            // Headers alternate, starting with 0x55; for example, 3000 at index 2 becomes 0x55,
            // 0xB8, 0x0B.
            bytes[3 * i] = i % 2 == 0 ? 0x55 : 0xAA;
            bytes[3 * i + 1] = values[i] & 0xFF;
            bytes[3 * i + 2] = values[i] >> 8;
        }
        return bytes;
    }

    static void feed(SerialSensor sensor, int... bytes) throws TelegramException {
        for (int b : bytes) {
            sensor.process(b);
        }
    }

    @BeforeEach
    void subscribe() {
        sensor.setTelegramHandler(new TelegramHandler16Bit());
        sensor.subscribe(collector);
    }

    @Test
    void sixteenBitStreamGivesDistancesAndErrors() throws Exception {
        // The first two values open the stream and are not published.
        feed(sensor, telegrams16(1, 2, 3000, 42));
        assertEquals(3000, collector.next().distance());
        var error = collector.next();
        assertEquals(MeasurementType.ERROR, error.type());
        // 42 is published as an error measurement with code 42 rather than as a distance.
        assertEquals(42, error.errorCode());
    }

    @Test
    void eighteenBitStreamTakesLowBitsFromHeader() throws Exception {
        sensor.setTelegramHandler(new TelegramHandler18Bit());
        int[] values = {1, 2, 2055, 262143};
        var bytes = new int[values.length * 3];
        for (int i = 0; i < values.length; i++) {
            // The low two bits ride in the header, then come bits 2 to 9, then the rest. So 2055
            // becomes header|3, then 1, then 2, since 2×1024 + 1×4 + 3 = 2055. 262143, the largest
            // 18-bit value, fills every bit.
            bytes[3 * i] = (i % 2 == 0 ? 0xA8 : 0x54) | (values[i] & 3);
            bytes[3 * i + 1] = (values[i] >> 2) & 0xFF;
            bytes[3 * i + 2] = values[i] >> 10;
        }
        feed(sensor, bytes);
        assertEquals(2055, collector.next().distance());
        assertEquals(262143, collector.next().distance());
    }

    @Test
    void temperatureFollowsItsMarker() throws Exception {
        feed(sensor, telegrams16(1, 2, 0x0B, 235));
        // The marker 0x0B is published first as an error code, then 235 as a TEMP measurement, and
        // the sensor keeps 23.5 degrees for getTemperature.
        assertEquals(0x0B, collector.next().errorCode());
        var temperature = collector.next();
        assertEquals(MeasurementType.TEMP, temperature.type());
        assertEquals(235, temperature.errorCode());
        assertEquals(23.5f, sensor.getTemperature());
    }

    @Test
    void repeatedHeaderResyncs() throws Exception {
        // A header, two data bytes and another header break the telegram order before the real
        // stream. Only 3000 comes out, and nothing else follows within 300 ms.
        feed(sensor, 0x55, 7, 7, 0x55);
        feed(sensor, telegrams16(1, 2, 3000));
        assertEquals(3000, collector.next().distance());
        assertNull(collector.next(300));
    }

    @Test
    void runningAverageProcessorAveragesTheLastDistances() throws Exception {
        var processor = new dse.lib.filters.RunningAverageProcessor(3);
        var averages = new Collector();
        var averaged = new SerialDistanceSensor();
        averaged.setTelegramHandler(new TelegramHandler16Bit());
        averaged.subscribe(processor);
        processor.subscribe(averages);
        feed(averaged, telegrams16(1, 2, 100, 200, 400, 700));
        // With window 3 nothing is published until three distances have arrived: 700/3 and 1300/3
        // come out as 233 and 433. Values 1 and 2 open the stream and are never averaged.
        assertEquals(233, averages.next().distance());
        assertEquals(433, averages.next().distance());
        assertNull(averages.next(300));
    }
}

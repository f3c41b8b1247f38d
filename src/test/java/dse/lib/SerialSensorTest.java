/*
 * Runs dse.lib end to end over a pseudo-terminal. A shared StandIn process, started once for the
 * class, plays the sensor, and each test opens a real serial port on its path. open and stream
 * wrap the usual sequence: open at a baud rate, subscribe, start, collect, stop and close. Tests
 * that need other options start their own StandIn and close it with try-with-resources. The
 * 60-second timeout per test bounds waits on a silent port.
 */
package dse.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The library as a caller uses it, against the sensor stand-in. */
@Timeout(60)
class SerialSensorTest {

    private static StandIn standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        // The process cycles 1000, 1500 and 42 every 2 ms and answers temperature with 187 tenths.
        // It sends peaks with max pixel 300, light level 700 and pixels 5, 6, 7 repeated, holding
        // the second half back for 300 ms.
        standIn = new StandIn("--values", "1000,1500,42", "--interval", "2", "--temperature", "187",
                "--max-pixel", "300", "--light-level", "700", "--pixels", "5,6,7", "--peak-pause", "300");
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        standIn.close();
    }

    private static <T extends SerialSensor> T open(T sensor, StandIn standIn) {
        // The test fails at once if the port cannot be opened, rather than later with no data.
        assertTrue(sensor.openPort(SerialSensor.getSerialPortByPath(standIn.port), 38400));
        return sensor;
    }

    /** Streams until the given number of measurements has arrived, then stops and closes. */
    private static List<Measurement> stream(SerialSensor sensor, int count) throws Exception {
        var collector = new Collector();
        sensor.subscribe(collector);
        sensor.start();
        var measurements = new ArrayList<Measurement>();
        while (measurements.size() < count) {
            measurements.add(collector.next());
        }
        sensor.stop();
        sensor.closePort();
        // Once stopped and closed, the sensor must report that it no longer processes.
        assertFalse(sensor.isProcessing());
        return measurements;
    }

    @Test
    void distanceStreamsWithBothHandlers() throws Exception {
        var sensor = open(new SerialDistanceSensor(), standIn);
        sensor.setTelegramHandler(new TelegramHandler16Bit());
        // Six consecutive measurements cover the three-value cycle twice, so each value shows up
        // whatever the starting point.
        var measurements = stream(sensor, 6);
        assertTrue(measurements.stream().anyMatch(m -> m.distance() == 1000));
        assertTrue(measurements.stream().anyMatch(m -> m.distance() == 1500));
        var error = measurements.stream().filter(Measurement::hasError).findFirst().orElseThrow();
        assertEquals(TelegramError.getError(42), error.getAscii());

        try (var eighteen = new StandIn("--bits", "18", "--values", "100001,262143", "--interval", "2")) {
            var sensor18 = open(new SerialDistanceSensor(), eighteen);
            sensor18.setTelegramHandler(new TelegramHandler18Bit());
            // 100001 and 262143 need more than 16 bits, so they arrive intact only through the
            // 18-bit handler.
            assertTrue(stream(sensor18, 4).stream().allMatch(m -> m.distance() == 100001 || m.distance() == 262143));
        }
    }

    @Test
    void temperatureWhileStreaming() throws Exception {
        var sensor = open(new SerialDistanceSensor(), standIn);
        sensor.setTelegramHandler(new TelegramHandler16Bit());
        // Asking for the temperature before start throws SensorException.
        assertThrows(SensorException.class, sensor::temperature);
        var collector = new Collector();
        sensor.subscribe(collector);
        sensor.start();
        // Asked once the stream runs, so its reply is not taken for the opening telegrams.
        collector.next();
        sensor.temperature();
        var temperature = collector.next();
        // Distances keep arriving around the reply, so the loop skips them until the measurement
        // that carries the temperature, 187 tenths giving 18.7.
        while (!temperature.hasTemperature()) {
            temperature = collector.next();
        }
        sensor.stop();
        sensor.closePort();
        assertEquals(18.7f, sensor.getTemperature());
        // The temperature measurement also survives the byte round trip.
        assertEquals(temperature, Measurement.fromByteBuffer(ByteBuffer.wrap(temperature.getBytes())));
    }

    @Test
    void profileFollowsTableFromO2dsFile(@TempDir Path folder) throws Exception {
        var file = folder.resolve("table.o2ds");
        // DSE O2DS plus 15 header lines fill the 16 lines the import skips; 400 angles of i ×
        // 0.002 follow.
        var text = new StringBuilder("DSE O2DS\n" + "header\n".repeat(15));
        for (int i = 0; i < 400; i++) {
            text.append(String.format("%.4f%n", i * 0.002));
        }
        Files.writeString(file, text);
        var sensor = new SerialProfileSensor();
        sensor.setProperty("conversion", String.join(";",
                SensorUtilities.importProfileAngleConversionTable(new FileInputStream(file.toFile()))));

        try (var profileStandIn = new StandIn("--profile", "--values", "1000,1100,1200", "--interval", "1")) {
            var profile = stream(open(sensor, profileStandIn), 1).get(0).coordinates();
            assertEquals(400, profile.length);
            var last = profile[399];
            // 399 mod 3 is 0, so the last point has 1000 and sits at the angle of entry 398; point
            // 1 has 1100.
            assertEquals(1000, last.p());
            assertEquals(1000 * StrictMath.cos(398 * 0.002), last.x(), 1e-9);
            assertEquals(1000 * StrictMath.sin(398 * 0.002), last.y(), 1e-9);
            assertEquals(1100, profile[1].p());
        }
    }

    @Test
    void peakOnlyWhileNotStreaming() throws Exception {
        var sensor = open(new SerialDistanceSensor(), standIn);
        // The stand-in pauses longer than a read waits in the middle of the pixels.
        var peak = sensor.peak();
        assertEquals(300, peak.getMaxPixel());
        assertEquals(700, peak.getLightLevel());
        assertEquals(100, peak.getPixels().length);
        // Pixel i takes the i mod 3 value from 5, 6, 7, so indices 96 to 99 give 5, 6, 7, 5.
        assertArrayEquals(new int[]{5, 6, 7, 5}, Arrays.copyOfRange(peak.getPixels(), 96, 100));
        sensor.setTelegramHandler(new TelegramHandler16Bit());
        sensor.start();
        // Once streaming has started, peak is refused with SensorException.
        assertThrows(SensorException.class, sensor::peak);
        sensor.stop();
        sensor.closePort();
    }

    @Test
    void readingGoesOnAfterATelegramError() throws Exception {
        var failed = new AtomicBoolean();
        // The subclass makes only the first process call throw TelegramException; a measurement
        // still arriving shows that reading goes on past it.
        var sensor = open(new SerialDistanceSensor() {
            @Override
            protected void process(int value) throws TelegramException {
                if (!failed.getAndSet(true)) {
                    throw new TelegramException(TelegramError.NO_PROFILE);
                }
                super.process(value);
            }
        }, standIn);
        sensor.setTelegramHandler(new TelegramHandler16Bit());
        assertNotNull(stream(sensor, 1).get(0));
    }

    @Test
    void stopBeforeStartAndReopenAtAnotherBaud() {
        var sensor = open(new SerialDistanceSensor(), standIn);
        // Calling stop before start must not throw.
        sensor.stop();
        var first = sensor.getComPort();
        // Opening again at another baud closes the first port object, as its isOpen shows.
        assertTrue(sensor.openPort(SerialSensor.getSerialPortByPath(standIn.port), 115200));
        assertFalse(first.isOpen());
        sensor.closePort();
    }

    @Test
    void portLookupFindsTheStandIn() {
        var name = Path.of(standIn.port).getFileName().toString();
        assertEquals(standIn.port, SerialSensor.getSerialPortByName(name).systemPortPath());
        assertTrue(SerialSensor.getSerialPorts().contains(SerialSensor.getSerialPortByPath(standIn.port)));
        assertEquals(SerialSensor.getSerialPorts().get(0), SerialSensor.getFirstSerialPort());
        // System.out is swapped to capture printSerialPorts and restored in finally, so a failure
        // cannot leave later tests printing into the buffer.
        var out = System.out;
        var printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            SerialSensor.printSerialPorts();
        } finally {
            System.setOut(out);
        }
        // Each port prints as its name, a dash and its description, and a pseudo-terminal reports
        // PTY Device.
        assertTrue(printed.toString().lines().anyMatch(line -> line.equals(name + " - PTY Device")), printed.toString());
    }
}

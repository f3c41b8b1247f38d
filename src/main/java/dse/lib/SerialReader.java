package dse.lib;

import com.fazecast.jSerialComm.SerialPort;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads the port one byte at a time and feeds each byte to the sensor's state machine on its own
 * thread.
 */
public class SerialReader implements Runnable {

    /**
     * Starts false; run() exits at once unless start() set it before the thread began.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    private static final int BUFFER_SIZE = 1;

    protected Sensor sensor;
    protected SerialPort comPort;

    SerialReader(SerialSensor sensor) {
        this.sensor = sensor;
        comPort = sensor.getComPort();
    }

    @Override
    public void run() {
        byte[] blocking = new byte[BUFFER_SIZE];

        while (running.get()) {

            /*
             * NOTE:
             * readBytes is blocking behavior, so we might need to use available() to avoid a stop thread condition would block in readBytes() for ever.
             */
            if (comPort.readBytes(blocking, blocking.length) > 0) {
                try {
                    // The unsigned conversion keeps bytes above 127 (such as header 0xAA) in the
                    // 0..255 range the handlers compare against.
                    sensor.process(Byte.toUnsignedInt(blocking[0]));
                } catch (TelegramException e) {
                    // A telegram error drops that byte, and reading goes on.
                    System.err.println(e.getMessage());
                }
            }
        }
    }

    public void start() {
        running.set(true);
    }

    public void stop() {
        running.set(false);
    }
}

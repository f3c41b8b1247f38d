package dse.lib;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for serial sensors. It owns the port, the reader thread and the state shared with subclass
 * process(). Query and config commands refuse to run while processing, because the reader thread
 * would consume their replies.
 */
public abstract class SerialSensor extends Sensor {

    private static final Logger log = LoggerFactory.getLogger(SerialSensor.class);

    private static final byte[] SENSOR_ABORT_CMD = new byte[]{1, 1, 1, 1};
    private static final byte[] SENSOR_LISTEN_CMD = new byte[]{23, 103, (byte) 204, 18};
    private static final byte[] SENSOR_SELECT_QUERY_CMD = new byte[]{77};
    private static final byte[] SENSOR_SELECT_WRITE_CMD = new byte[]{7};
    private static final byte[] SENSOR_PEAK_TOGGLE_CMD = new byte[]{69, (byte) 169};
    private static final byte[] SENSOR_TEMPERATURE_CMD = new byte[]{22, 44, 66};
    private static final byte[] SENSOR_SERIAL_CMD = new byte[]{0x37, 0x42, 0x4D};
    private static final byte[] SENSOR_SERIAL_CMD_END = new byte[]{88};

    /**
     * Valid peak telegram header bytes. Consecutive headers must differ.
     */
    private static final List<Integer> peakHeaders = Arrays.asList(25, 45, 100, 110);

    private Thread readerThread;
    private SerialReader serialReader;

    protected SerialPort comPort;
    /**
     * Current position in the subclass state machine; start() resets it to 0.
     */
    protected int state = 0;

    public SerialPort getComPort() {
        return comPort;
    }

    @Override
    protected abstract void process(int value) throws TelegramException;

    @Override
    public abstract String getType();

    /**
     * Print available serial ports
     */
    public static void printSerialPorts() {
        for (SerialSensorPort p : getSerialPorts()) {
            System.out.println(p.toString());
        }
    }

    /**
     * Exact string match; returns null when no port matches.
     */
    public static SerialSensorPort getSerialPortByPath(String path) {
        for (SerialSensorPort p : getSerialPorts()) {
            if (p.systemPortPath().equals(path)) {
                return p;
            }
        }
        return null;
    }

    public static SerialSensorPort getSerialPortByName(String name) {
        for (SerialSensorPort p : getSerialPorts()) {
            if (p.systemPortName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns the first port in enumeration order, or null when none is present.
     */
    public static SerialSensorPort getFirstSerialPort() {
        for (SerialSensorPort p : getSerialPorts()) {
            return p;
        }
        return null;
    }

    /**
     * Get all available serial ports
     *
     * @return List with serial ports
     */
    public static List<SerialSensorPort> getSerialPorts() {
        List<SerialSensorPort> list = new ArrayList<>();
        for (SerialPort comPort : SerialPort.getCommPorts()) {
            log.debug("getSerialPorts() - name: {}, path: {}, description: {}",
                    comPort.getSystemPortName(), comPort.getSystemPortPath(), comPort.getPortDescription());
            list.add(new SerialSensorPort(comPort.getSystemPortName(), comPort.getSystemPortPath(), comPort.getDescriptivePortName()));
        }
        return list;
    }

    /**
     * Open COM port
     *
     * @param port     The serial port to open
     * @param baudRate The port BaudRate.
     * @return true indicating if open port operation is successful
     */
    public boolean openPort(SerialSensorPort port, int baudRate) {

        // An open port with the same path and baud rate is kept as it is. Any other request
        // closes it and reassigns comPort to a new handle.
        if (null != comPort && comPort.isOpen()) {
            // if port with same systemPortPath with same baudRate has already been opened - skip
            if (comPort.getSystemPortPath().equals(port.systemPortPath()) && comPort.getBaudRate() == baudRate) {
                log.warn("openPort() - skipping as port systemPortPath and BaudRate is the same");
                return true;
            }
            closePort();
        }

        try {
            comPort = SerialPort.getCommPort(port.systemPortPath());
            comPort.setBaudRate(baudRate);
            comPort.setNumStopBits(SerialPort.TWO_STOP_BITS);
            // Reads block up to 150 ms and writes up to 50 ms. A read may therefore return with no
            // byte, which lets the reader loop notice stop().
            comPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 150, 50);
            // comPort is assigned even when opening fails, so later isOpen() checks decide what
            // runs.
            return comPort.openPort();
        } catch (SerialPortInvalidPortException e) {
            log.error("openPort() - error: {}", e.getMessage());
        }
        return false;
    }

    /**
     * Close the COM Port in case it is open
     */
    public void closePort() {
        if (null != comPort) {
            if (comPort.isOpen()) {
                // The data listener is removed before the port is closed.
                comPort.removeDataListener();
                comPort.closePort();
            }
        }
    }

    @Override
    public void stop() {
        // Only acts on an open port that start() gave a reader. join() can wait up to one read
        // timeout for the reader loop to notice the flag. isProcessing is cleared in finally, even
        // on interrupt.
        if ((null != comPort) && (comPort.isOpen()) && (null != serialReader)) {
            try {
                serialReader.stop();
                readerThread.join();
                Thread.sleep(250);
            } catch (InterruptedException e) {
                System.err.println(e.getMessage());
            } finally {
                isProcessing.set(false);
            }
        }
    }

    @Override
    public void start() {

        // process() dereferences the handler on every byte, so a missing one is rejected up front.
        if (telegramHandler == null)
            throw new IllegalStateException("telegramHandler not initialized");

        if ((null != comPort) && (comPort.isOpen())) {
            // A new run always starts by searching for a header.
            state = 0;
            serialReader = new SerialReader(this);
            // The flag must be set before the thread starts, or run() would return immediately.
            serialReader.start();
            readerThread = new Thread(serialReader);
            readerThread.start();
            // Processing is only marked when the port is open; otherwise start() does nothing.
            isProcessing.set(true);
        }
    }

    /**
     * Sends the serial request, waits, discards any input and sends the end byte. It then expects
     * 5 bytes: an acknowledge byte of 111 followed by 4 serial bytes. Returns null without the
     * acknowledge.
     */
    public SerialTelegram getSerialNumber() throws SensorException {
        if (isProcessing.get()) {
            throw new SensorException("Not allowed while sensor is processing.");
        }

        SerialTelegram telegram = null;
        byte[] buffer = new byte[5];

        try {

            // flush read and write buffer
            this.comPort.flushIOBuffers();

            // Request the serial number
            this.comPort.writeBytes(SENSOR_SERIAL_CMD, SENSOR_SERIAL_CMD.length);

            // sleep after each command
            Thread.sleep(25);

            // flush read and write buffer
            this.comPort.flushIOBuffers();

            this.comPort.writeBytes(SENSOR_SERIAL_CMD_END, SENSOR_SERIAL_CMD_END.length);
            // A short read within the timeout leaves the rest of the buffer at zero.
            this.comPort.readBytes(buffer, buffer.length);

            // check if the response is valid
            if (buffer[0] == 111) {
                // Exactly 4 bytes are passed on, which is the size SerialTelegram requires.
                telegram = new SerialTelegram(Arrays.copyOfRange(buffer, 1, buffer.length));
            }
        } catch (IllegalArgumentException | InterruptedException e) {
            log.error(e.getMessage());
        }

        log.info("getSerialNumber() returning {}", telegram);
        return telegram;
    }

    /**
     * Expects 30 settings bytes followed by a status byte of 111, and returns null otherwise.
     */
    public synchronized SelectTelegram querySelectSettings() throws SensorException {
        if (isProcessing.get()) {
            throw new SensorException("Not allowed while sensor is processing.");
        }

        SelectTelegram telegram = null;
        byte[] buffer = new byte[30];
        byte[] checkBuffer = new byte[1];

        try {

            // flush read and write buffer
            this.comPort.flushIOBuffers();

            // Set configuration mode & select mode
            this.comPort.writeBytes(SerialSensor.SENSOR_LISTEN_CMD, SerialSensor.SENSOR_LISTEN_CMD.length);

            // sleep after each command
            Thread.sleep(50);

            // flush read and write buffer; after the query it would also drop the query itself
            this.comPort.flushIOBuffers();

            // Read the values
            this.comPort.writeBytes(SerialSensor.SENSOR_SELECT_QUERY_CMD, SerialSensor.SENSOR_SELECT_QUERY_CMD.length);

            // sleep between writing to and reading from the device in order to give some time
            Thread.sleep(50);

            this.comPort.readBytes(buffer, buffer.length);
            // The status byte comes after the settings, so it is read separately.
            this.comPort.readBytes(checkBuffer, checkBuffer.length);

        } catch (IllegalArgumentException | InterruptedException e) {
            log.error(e.getMessage());
        }

        log.debug("query() - check buffer: {}", checkBuffer);

        // check if settings are successfully read
        if (checkBuffer[0] == 111) {
            // get values from the buffer
            telegram = new SelectTelegram(buffer);
        }

        log.info("query() returning {}", telegram);
        return telegram;
    }

    /**
     * Writes the settings without reading any acknowledge. An interrupt during the wait propagates
     * to the caller.
     */
    public synchronized void updateSelectSettings(SelectTelegram selectTelegram) throws SensorException, InterruptedException {
        log.info("update() called with {}", selectTelegram);

        if (isProcessing.get()) {
            throw new SensorException("Not allowed while sensor is processing.");
        }

        byte[] buffer = selectTelegram.getBytes();

        // flush read and write buffer
        this.comPort.flushIOBuffers();

        // Set configuration mode & select mode
        this.comPort.writeBytes(SENSOR_LISTEN_CMD, SENSOR_LISTEN_CMD.length);

        // sleep after each command
        Thread.sleep(50);

        // write custom settings
        this.comPort.writeBytes(SENSOR_SELECT_WRITE_CMD, SENSOR_SELECT_WRITE_CMD.length);

        this.comPort.writeBytes(buffer, buffer.length);

        // sleep after each command, so that closing the port right after does not drop the settings
        Thread.sleep(50);
    }


    /**
     * Reads a peak telegram from the sensor.
     */
    public synchronized PeakTelegram peak() throws SensorException, InterruptedException {
        if (null == this.comPort) {
            throw new SensorException("Comport not available.");
        }
        if (this.isProcessing.get()) {
            throw new SensorException("Not allowed while sensor is processing");
        }

        // loop control
        boolean loop = true;

        int maxPixelNrLsb = 0;
        int maxPixelNrMsb = 0;
        int lightLevelUsedLsb = 0;
        int lightLevelUsedMsb = 0;
        int peakState = 0;
        int lastHeader = 0;
        int peakCount = 0;
        // 100 slots; the state machine below stops filling at index 99.
        int[] peaks = new int[100];
        PeakTelegram peakTelegram = null;
        long startTime;

        // first cmd - flush output buffer
        comPort.flushIOBuffers();
        Thread.sleep(50);

        // second cmd - LISTEN
        this.comPort.writeBytes(SerialSensor.SENSOR_LISTEN_CMD, SerialSensor.SENSOR_LISTEN_CMD.length);
        Thread.sleep(50);

        // third cmd - peak
        this.comPort.writeBytes(SerialSensor.SENSOR_PEAK_TOGGLE_CMD, SerialSensor.SENSOR_PEAK_TOGGLE_CMD.length);

        // set start time
        startTime = System.currentTimeMillis();

        byte[] blocking = new byte[1];
        int intBlocking;

        while (loop) {

            // abort once the timeout has passed
            if ((System.currentTimeMillis() - startTime) >= 500) {
                log.warn("peak() - aborting, due to timeout");

                // stop reading bytes and send Abort Command to sensor device
                this.comPort.writeBytes(SerialSensor.SENSOR_ABORT_CMD, SerialSensor.SENSOR_ABORT_CMD.length);
                // State 10 matches no case, so the byte still read below is ignored and the loop
                // ends.
                peakState = 10;
                loop = false;
            }

            /*
             * NOTE:
             * readBytes is blocking behavior, so we might check on comPort.available() size to identify if a stop thread condition would reach, or use a state loop to check for specific characters.
             */
            // A read that times out gives no byte; only the last state goes on without one.
            if (this.comPort.readBytes(blocking, blocking.length) < 1 && peakState < 9) {
                continue;
            }

            intBlocking = Byte.toUnsignedInt(blocking[0]);

            switch (peakState) {
                case 0:
                case 1:
                case 2:
                case 3:
                    // Retrieve the next state and check if it is a proper header of the next MESSAGE is following.
                    if (peakHeaders.contains(intBlocking) && (lastHeader != intBlocking)) {
                        lastHeader = intBlocking;
                        peakState++;

                    }
                    break;
                case 4:
                    maxPixelNrLsb = intBlocking;
                    peakState++;
                    break;
                case 5:
                    maxPixelNrMsb = intBlocking;
                    peakState++;
                    log.debug("MaxPixelNr LSB: {}, MaxPixelNr MSB: {}", maxPixelNrLsb, maxPixelNrMsb);
                    break;
                case 6:
                    lightLevelUsedLsb = intBlocking;
                    peakState++;
                    break;
                case 7:
                    lightLevelUsedMsb = intBlocking;
                    peakState++;
                    log.debug("LightLevelUsed LSB: {}, LightLevelUsed MSB: {}", lightLevelUsedLsb, lightLevelUsedMsb);
                    break;
                case 8:
                    // When count is 99 the byte still goes to index 99 and the state advances, so
                    // exactly 100 peaks are stored.
                    if (peakCount >= 99) {
                        // array is full so we continue with next state to finish and turn off peak mode
                        peakState++;
                    }
                    peaks[peakCount++] = intBlocking;
                    break;
                case 9:
                    // build peak telegram msg
                    peakTelegram = new PeakTelegram(maxPixelNrLsb + maxPixelNrMsb * 256, lightLevelUsedLsb + lightLevelUsedMsb * 256, peaks);

                    // When done, send LISTEN before toggling peak mode
                    this.comPort.writeBytes(SerialSensor.SENSOR_LISTEN_CMD, SerialSensor.SENSOR_LISTEN_CMD.length);
                    // always disable Peak mode when function is exiting
                    this.comPort.writeBytes(SerialSensor.SENSOR_PEAK_TOGGLE_CMD, SerialSensor.SENSOR_PEAK_TOGGLE_CMD.length);
                    log.debug("peak() - Toggle PEAK mode OFF");

                    // done with reading peak data
                    loop = false;
                    break;
            }
        }

        return peakTelegram;
    }


    /**
     * Only sends the request. The reply arrives through the reader thread, so processing is
     * required here.
     */
    public synchronized void temperature() throws SensorException, InterruptedException {

        if (!this.isProcessing.get()) {
            throw new SensorException("Sensor needs to be processing.");
        }

        // Request the temperature; the reply is received by the Serial Reader
        this.comPort.writeBytes(SerialSensor.SENSOR_TEMPERATURE_CMD, SerialSensor.SENSOR_TEMPERATURE_CMD.length);
    }

    public void sendAscii(String command) throws SensorException {

        if (null == this.comPort) {
            throw new SensorException("Comport not available.");
        }
        log.info("sendAscii() called with: {}", command);

        if (isProcessing.get()) {
            throw new SensorException("Not allowed while sensor is processing.");
        }

        // get bytes from ascii command
        byte[] buffer = command.getBytes();

        try {

            // first cmd - flush output buffer
            comPort.flushIOBuffers();

            Thread.sleep(15);

            // second cmd - send ascii commando
            this.comPort.writeBytes(buffer, buffer.length);

            // wait a while before sending a new command to avoid loss of info
            Thread.sleep(500);
        } catch (InterruptedException e) {
            log.error(e.getMessage());
        }
    }



}

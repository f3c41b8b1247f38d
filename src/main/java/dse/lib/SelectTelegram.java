package dse.lib;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the Select Telegram.
 *
 * The Select Telegram allows a user to configure
 * various aspects of a VCSEL sensor.
 *
 * In order to enable a setting of a parameter, so that
 * it will propagate to the sensor at run time, the
 * flag for that parameter, named like the parameter
 * with a leading underscore, must be set. The setters
 * do this, so only values that were set are marked
 * for transmission to the sensor.
 *
 */
public class SelectTelegram {

    private static final Logger log = LoggerFactory.getLogger(SelectTelegram.class);
    /**
     * Each value has an underscore flag, and getBytes marks only flagged values as set. Parsing a
     * telegram fills the values but never the flags.
     */
    private boolean extendedThicknessMode;
    private boolean _extendedThicknessMode;
    private boolean levelMode;
    private boolean _levelMode;
    private boolean zeroOutputOnError;
    private boolean _zeroOutputOnError;
    private boolean sampleHoldMode;
    private boolean _sampleHoldMode;
    private boolean differenceMode;
    private boolean _differenceMode;
    private int runningAverageFilterSize;
    private boolean _runningAverageFilterSize;
    private int runningAverageMaximumZero;
    private boolean _runningAverageMaximumZero;
    private int baudRateNumber;
    private boolean _baudRateNumber;
    private int medianModeSize;
    private boolean _medianModeSize;
    private int simpleAverageFilter;
    private boolean _simpleAverageFilter;

    public SelectTelegram() {
        extendedThicknessMode = false;
        _extendedThicknessMode = false;
        levelMode = false;
        _levelMode = false;
        // Because this defaults to true, word 1 carries the value 4 whenever it is sent.
        zeroOutputOnError = true;
        _zeroOutputOnError = false;
        sampleHoldMode = false;
        _sampleHoldMode = false;
        differenceMode = false;
        _differenceMode = false;
        runningAverageFilterSize = 0;
        _runningAverageFilterSize = false;
        runningAverageMaximumZero = 0;
        _runningAverageMaximumZero = false;
        baudRateNumber = BaudRate.BPS_38400.getId();
        _baudRateNumber = false;
        medianModeSize = 0;
        _medianModeSize = false;
        simpleAverageFilter = 0;
        _simpleAverageFilter = false;
    }

    /**
     * Make a Select Telegram with a byte array
     *
     * @param bs the byte array containing a Select Telegram
     * @throws IllegalArgumentException if byte array is not Select Telegram size
     */
    public SelectTelegram(byte[] bs) throws IllegalArgumentException {
        // wrap gives position 0 and a capacity equal to the array length, so only 30-byte arrays
        // pass.
        this(ByteBuffer.wrap(bs));
    }

    /**
     * Make a Select Telegram with a byte buffer
     *
     * @param bb the byte buffer containing a Select Telegram
     * @throws IllegalArgumentException if byte array is not Select Telegram size
     */
    public SelectTelegram(ByteBuffer bb) throws IllegalArgumentException {
        // The telegram is 15 words of 2 bytes each. Reading starts at the buffer's position, which
        // should be 0.
        if (bb.capacity() != 30) {
            throw new IllegalArgumentException("SelectTelegram() - Incorrect size of Select Telegram");
        }
        log.info("SelectTelegram() - Payload capacity: {} bytes", bb.capacity());
        // array() needs an accessible backing array, as wrap gives. Direct or read-only buffers
        // throw.
        var whole = bb.array();
        for (int i = 0; i < whole.length; i++) {
            log.debug(String.format("SelectTelegram() - byte %2d = %d", i, whole[i] & 0xff));
        }
        // All 15 words are consumed, but parse acts only on words 1 to 6.
        for (int i = 0; i < 15; i++) {
            var bt = new byte[2];
            bb.get(bt, 0, bt.length);
            parse(i + 1, decode(bt));
        }
    }

    /**
     * Decode 2 bytes to an integer.
     *
     * @param bytes array of bytes to decode
     * @return an integer
     */
    private int decode(byte[] bytes) {
        // This decodes an unsigned big-endian 16-bit value, so 0x01,0x2C gives 300.
        var msb = (bytes[0] & 0xff) * 256;
        var lsb = bytes[1] & 0xff;
        return msb + lsb;
    }

    /**
     * Encode an integer to two bytes, each preceded by a byte marking
     * whether the value is set.
     *
     * @param value the integer to encode to two bytes
     * @param isSet indicates whether the value is set (true) or not (false)
     * @return the byte array of the encoded integer
     */
    private byte[] encode(int value, boolean isSet) {
        // The layout is flag, high byte, flag, low byte. For example, 300 when set gives FF 01 FF
        // 2C and when unset gives 00 01 00 2C. Bits above the low 16 are dropped.
        var bytes = new byte[4];
        bytes[0] = (byte) (isSet ? 0xFF : 0x00);
        bytes[1] = (byte) ((value & 0xFF00) >> 8);
        bytes[2] = (byte) (isSet ? 0xFF : 0x00);
        bytes[3] = (byte) (value & 0x00FF);
        return bytes;
    }

    /**
     * Parse a decoded word
     *
     * @param wordNum number of the word to parse
     * @param word value to parse
     */
    private void parse(int wordNum, int word) {
        // Word numbers are 1-based, and numbers above 6 are ignored.
        switch (wordNum) {
            case 1 ->
                decodeWordOne(word);
            case 2 ->
                runningAverageFilterSize = word;
            case 3 ->
                runningAverageMaximumZero = word;
            case 4 ->
                baudRateNumber = word;
            case 5 ->
                medianModeSize = word;
            case 6 ->
                simpleAverageFilter = word;
        }
    }

    /**
     * Decode the value of the first word of the Select Telegram
     *
     * @param wordOneVal value of the first word
     */
    private void decodeWordOne(int wordOneVal) {
        // Only bits 0 to 4 are read, with the same weights as encodeWordOne. Higher bits are
        // ignored.
        extendedThicknessMode = (wordOneVal & 0b00000001) > 0;
        levelMode = (wordOneVal & 0b00000010) > 0;
        zeroOutputOnError = (wordOneVal & 0b00000100) > 0;
        sampleHoldMode = (wordOneVal & 0b00001000) > 0;
        differenceMode = (wordOneVal & 0b00010000) > 0;
    }

    /**
     * Encode the value of the first word of the Select Telegram
     *
     * @return byte array containing Word 1 encoded
     */
    private byte[] encodeWordOne() {
        // The bit weights match decodeWordOne, so level mode plus zero output on error gives 6.
        var value = 0;
        var isSet = false;
        if (extendedThicknessMode) {
            value += 1;
        }
        if (levelMode) {
            value += 2;
        }
        if (zeroOutputOnError) {
            value += 4;
        }
        if (sampleHoldMode) {
            value += 8;
        }
        if (differenceMode) {
            value += 16;
        }
        // One flag covers all five bits, so setting any single mode also sends the current values
        // of the other four.
        isSet = _extendedThicknessMode || _levelMode || _zeroOutputOnError || _sampleHoldMode || _differenceMode;
        return encode(value, isSet);
    }

    /**
     * Return a byte array representation of the Select Telegram instance.
     * <p>
     * Parameters covered &mdash; WORD 1 to WORD 6 &mdash;
     * are only those for configuring this application.
     * </p>
     *
     * @return the representative byte array of the Select Telegram instance
     */
    public byte[] getBytes() {
        // The word order must match parse. Six 4-byte words fill the first 24 bytes, and the other
        // 40 bytes stay zero.
        var bb = ByteBuffer.allocate(64);
        bb.put(encodeWordOne());
        bb.put(encode(runningAverageFilterSize, _runningAverageFilterSize));
        bb.put(encode(runningAverageMaximumZero, _runningAverageMaximumZero));
        bb.put(encode(baudRateNumber, _baudRateNumber));
        bb.put(encode(medianModeSize, _medianModeSize));
        bb.put(encode(simpleAverageFilter, _simpleAverageFilter));
        return bb.array();
    }

    @Override
    public String toString() {
        var sb = new StringBuilder();
        sb.append("[Select Telegram]\n");
        sb.append(String.format("\tWord 1\tExtended Thickness Mode: %b\n", extendedThicknessMode));
        sb.append(String.format("\tWord 1\tLevel Mode: %b\n", levelMode));
        sb.append(String.format("\tWord 1\tZero Output On Error: %b\n", zeroOutputOnError));
        sb.append(String.format("\tWord 1\tSample Hold Mode: %b\n", sampleHoldMode));
        sb.append(String.format("\tWord 1\tDifference Mode: %b\n", differenceMode));
        sb.append(String.format("\tWord 2\tRunning Average Filter Size: %d\n", runningAverageFilterSize));
        sb.append(String.format("\tWord 3\tRunning Average Maximum Zero: %d\n", runningAverageMaximumZero));
        sb.append(String.format("\tWord 4\tBaud Rate: %d (%s)\n", baudRateNumber, BaudRate.getBaudRate(baudRateNumber)));
        sb.append(String.format("\tWord 5\tMedian Mode Size: %d\n", medianModeSize));
        sb.append(String.format("\tWord 6\tSimple Average Filter: %d\n", simpleAverageFilter));
        return sb.toString();
    }

    public boolean getExtendedThicknessMode() {
        return extendedThicknessMode;
    }

    /**
     * Set Extended Thickness Range Mode to enabled or not
     *
     * @param flag if true, set Extended Thickness Range Mode to enabled
     */
    public void setExtendedThicknessMode(boolean flag) {
        extendedThicknessMode = flag;
        // The value is marked for sending even when it equals the current one.
        _extendedThicknessMode = true;
        log.info("setExtendedThicknessMode() <= {}", flag);
    }

    public boolean getLevelMode() {
        return levelMode;
    }

    /**
     * Set output of distance value relative to zero point to enabled or not.
     *
     * @param flag if true, set Level Mode to enabled
     */
    public void setLevelMode(boolean flag) {
        levelMode = flag;
        _levelMode = true;
        log.info("setLevelMode() <= {}", flag);
    }

    public boolean getZeroOutputOnError() {
        return zeroOutputOnError;
    }

    /**
     * Set zero output or previous value on error to enabled or not.
     *
     * @param flag if true, set Zero Output/Previous Value On Error to enabled
     */
    public void setZeroOutputOnError(boolean flag) {
        zeroOutputOnError = flag;
        _zeroOutputOnError = true;
        log.info("setZeroOutputOnError() <= {}", flag);
    }

    public boolean getSampleHoldMode() {
        return sampleHoldMode;
    }

    /**
     * Set Sample Hold Mode to enabled or not.
     *
     * @param flag if true, set Sample Hold Mode to enabled
     */
    public void setSampleHoldMode(boolean flag) {
        sampleHoldMode = flag;
        _sampleHoldMode = true;
        log.info("setSampleHoldMode() <= {}", flag);
    }

    public boolean getDifferenceMode() {
        return differenceMode;
    }

    /**
     * Set Sensor Difference Mode to enabled or not.
     *
     * @param flag if true, set Sensor Difference Mode to enabled
     */
    public void setDifferenceMode(boolean flag) {
        differenceMode = flag;
        _differenceMode = true;
        log.info("setDifferenceMode() <= {}", flag);
    }

    public int getRunningAverageFilterSize() {
        return runningAverageFilterSize;
    }

    /**
     * Set Running Average Filter Size.
     * <p>
     * Values of 1000 or more are ignored.
     * </p>
     *
     * @param size range is from 0 to 999
     */
    public void setRunningAverageFilterSize(int size) {
        // A rejected size changes neither the value nor the flag and raises no error.
        if (size < 1000) {
            runningAverageFilterSize = size;
            _runningAverageFilterSize = true;
            log.info("setRunningAverageFilterSize() <= {}", size);
        }
    }

    public int getRunningAverageMaximumZero() {
        return runningAverageMaximumZero;
    }

    /**
     * Set Running Average, number of zeros ignored on average.
     *
     * @param zero number of zeros ignored
     */
    public void setRunningAverageMaximumZero(int zero) {
        // There is no range check, and values above 65535 lose their high bits in encode.
        runningAverageMaximumZero = zero;
        _runningAverageMaximumZero = true;
        log.info("setRunningAverageMaximumZero() <= {}", zero);
    }

    public BaudRate getBaudRate() {
        // Stored numbers other than 16, 24, 32 or 40 map to 38400 bps.
        return BaudRate.getBaudRate(baudRateNumber);
    }

    /**
     * Set default Baud Rate.
     *
     * @param baudRate the desired baud rate
     */
    public void setBaudRate(BaudRate baudRate) {
        // The enum id is sent, not the bps figure, so BPS_115200 sends 16.
        baudRateNumber = baudRate.getId();
        _baudRateNumber = true;
        log.info("setBaudRate() <= {}", baudRate);
    }

    public int getMedianModeSize() {
        return medianModeSize;
    }

    /**
     * Set Median Mode Size; range from 0 to 101.
     *
     * @param size range from 0 to 101; 0 to disable, 1 and 2 are out of range
     */
    public void setMedianModeSize(int size) {
        // Sizes 1, 2 and anything above 101 are ignored without an error.
        if (size == 0 || (size >= 3 && size <= 101)) {
            medianModeSize = size;
            _medianModeSize = true;
            log.info("setMedianModeSize() <= {}", size);
        }
    }

    public int getSimpleAverageFilter() {
        return simpleAverageFilter;
    }

    /**
     * Set Simple Average Filter Size.
     *
     * @param size range from 0 to 200; 0 to disable; 1 is out of range
     */
    public void setSimpleAverageFilter(int size) {
        // Size 1 and anything above 200 are ignored without an error.
        if (size == 0 || (size >= 2 && size <= 200)) {
            simpleAverageFilter = size;
            _simpleAverageFilter = true;
            log.info("setSimpleAverageFilter() <= {}", size);
        }
    }
}

package dse.lib;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Class to manage Measurements
 */
public record Measurement(MeasurementType type, long timestamp, int sequence, int distance, Coordinate[] coordinates, int errorCode) {

    /**
     * Every telegram starts with this value, and fromByteBuffer rejects buffers that do not.
     */
    private static final short MAGIC_ID = 0x1b1e;
    /**
     * The header is magic 2 + version 2 + type 2 + length 4 + sequence 4 + timestamp 8 = 22 bytes.
     */
    private static final int HEADER_LENGTH = 22;
    /**
     * This counter is shared by the constructors that take no sequence, and each such call takes
     * the next number.
     */
    private static int seq = 0;
    private static int length = 0;

    public Measurement(int d) {
        // An errorCode of -1 marks the absence of an error, which is what hasError tests.
        this(MeasurementType.DISTANCE, System.currentTimeMillis(), seq++, d, null, -1);
        determineLength();
    }

    public Measurement(int d, int s) {
        this(MeasurementType.DISTANCE, System.currentTimeMillis(), s, d, null, -1);
        determineLength();
    }

    public Measurement(int d, int s, long ts) {
        this(MeasurementType.DISTANCE, ts, s, d, null, -1);
        determineLength();
    }

    public Measurement(Coordinate[] c) {
        this(MeasurementType.PROFILE, System.currentTimeMillis(), seq++, 0, c, -1);
        determineLength();
    }

    public Measurement(Coordinate[] c, int s) {
        this(MeasurementType.PROFILE, System.currentTimeMillis(), s, 0, c, -1);
        determineLength();
    }

    public Measurement(Coordinate[] c, int s, long ts) {
        this(MeasurementType.PROFILE, ts, s, 0, c, -1);
        determineLength();
    }

    /**
     * TEMP also uses this constructor, with e holding the temperature in tenths. The sequence here
     * is always 0.
     */
    public Measurement(MeasurementType m, int e) {
        this(m, System.currentTimeMillis(), 0, 0, null, e);
        determineLength();
    }

    public Measurement(MeasurementType m, int e, long ts) {
        this(m, ts, 0, 0, null, e);
        determineLength();
    }

    public boolean hasDistance() {
        // Zero and negative distances count as no distance.
        return distance > 0;
    }

    public boolean hasProfile() {
        return coordinates != null && coordinates.length > 0;
    }

    public boolean hasError() {
        // TEMP keeps its temperature in errorCode, so it is never an error.
        return type != MeasurementType.TEMP && errorCode >= 0;
    }

    public boolean hasTemperature() {
        return switch (type) {
            case TEMP ->
                true;
            default ->
                false;
        };
    }

    private void determineLength() {
        switch (type) {
            case DISTANCE, ERROR, TEMP -> {
                // The total is 30 bytes, and the 4-byte value is followed by bytes left at zero.
                length = HEADER_LENGTH + 8;
            }
            case PROFILE, PROFILE_400, PROFILE_800, PROFILE_1600 -> {
                // Each coordinate takes 4 + 8 + 8 = 20 bytes, so 3 coordinates give 82.
                // Coordinates must be non-null for these types.
                length = HEADER_LENGTH + (20 * coordinates.length);
            }
        }
    }

    /**
     * Return a byte buffer representation of this measurement.
     *
     * TLV Format [magic id(2),version(2),type(2),length(4),sequence(4),timestamp(8),(payload)]
     *
     * Magic number is a 2-byte (UINT16) value of 0x1B1E (6942)
     *
     * Version number is a 2-byte (UINT16) value of 0x0001
     *
     * Type is a 2-byte (UINT16) value that is defined by the enum MeasurementType
     *
     * Length value is the length of the entire TLV sequence in bytes (4-byte UINT32)
     *
     * Sequence number is set in the constructor unless specified (4-byte UINT32)
     *
     * Timestamp (8-byte UINT64) is the system time when the object is created (or injected).
     *
     * Payload is determined by the type of measurement according to the contents of the object.
     *
     * @return byte buffer representation of this measurement
     */
    public byte[] getBytes() {
        // This is recomputed here because length is a static field that any other instance may
        // have overwritten.
        determineLength();
        // ByteBuffer writes big-endian, which is the order fromByteBuffer reads back.
        var buf = ByteBuffer.allocate(length);
        buf.putShort(MAGIC_ID);
        buf.putShort((short) 1);
        buf.putShort(type.getValue());
        buf.putInt(length);
        buf.putInt(sequence);
        buf.putLong(timestamp);
        switch (type) {
            case DISTANCE ->
                buf.putInt(distance);
            case ERROR, TEMP ->
                buf.putInt(errorCode);
            case PROFILE, PROFILE_400, PROFILE_800, PROFILE_1600 -> {
                for (Coordinate c : coordinates) {
                    buf.putInt(c.p());
                    buf.putDouble(c.x());
                    buf.putDouble(c.y());
                }
            }
        }
        return buf.array();
    }

    /**
     * Return a human-readable representation of the payload of this measurement.
     *
     * Distance measurements give the distance, error measurements the error
     * message, temperature measurements the temperature and profile
     * measurements the list of coordinates.
     *
     * @return the payload as text
     */
    public String getAscii() {
        return switch (type) {
            case DISTANCE ->
                String.valueOf(distance);
            case ERROR ->
                TelegramError.getError(errorCode);
            // The value is in tenths, so 235 gives 23.5.
            case TEMP ->
                String.valueOf(errorCode / 10.f);
            case PROFILE, PROFILE_400, PROFILE_800, PROFILE_1600 -> {
                yield Arrays.toString(coordinates);
            }
        };
    }

    public String getError() {
        return TelegramError.getError(errorCode);
    }

    public int getLength() {
        // Recomputed as in getBytes, since another instance may have overwritten the static field.
        determineLength();
        return length;
    }

    /**
     * Returns a Measurement object deserialized from a byte buffer.
     *
     * @param buf byte buffer from which to create the Measurement object
     */
    public static Measurement fromByteBuffer(ByteBuffer buf) {
        // This reads big-endian from the current position, and the buffer must hold the whole
        // telegram.
        var mId = buf.getShort();
        if (mId != MAGIC_ID) {
            return null;
        }
        buf.getShort(); // version
        var mt = buf.getShort();
        var len = buf.getInt();
        var seq = buf.getInt();
        var ts = buf.getLong();
        // The literals match the MeasurementType values. Any other type gives null.
        switch (mt) {
            case 1, 2 -> {
                var error = buf.getInt();
                // The sequence read from the buffer is not kept for errors and becomes 0.
                return new Measurement(mt == 1 ? MeasurementType.ERROR : MeasurementType.TEMP, error, ts);
            }
            case 11 -> {
                var dist = buf.getInt();
                return new Measurement(dist, seq, ts);
            }
            case 21, 22, 23, 24 -> {
                // This rejects lengths shorter than the header or claiming more coordinates than
                // the bytes remaining. For example, len 62 means 2 coordinates and needs 40 bytes.
                if (len < HEADER_LENGTH || (len - HEADER_LENGTH) / 20 > buf.remaining() / 20) {
                    return null;
                }
                int i = 0;
                Coordinate[] c = new Coordinate[(len - HEADER_LENGTH) / 20];
                // The position bound keeps reads inside the declared length when the telegram
                // starts at position 0.
                while (i < c.length && buf.position() <= len - 20) {
                    var p = buf.getInt();
                    var x = buf.getDouble();
                    var y = buf.getDouble();
                    c[i++] = new Coordinate(p, x, y);
                }
                // All four profile types come back as PROFILE.
                return new Measurement(c, seq, ts);
            }
        }
        return null;
    }
}

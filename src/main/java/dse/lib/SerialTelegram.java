/*
 * Holds a sensor serial number read from four bytes, split into a high and a low part of three
 * decimal digits each.
 */
package dse.lib;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialTelegram {

    private static final Logger log = LoggerFactory.getLogger(SerialTelegram.class);

    private final int serial;
    private final int serialHigh;
    private final int serialLow;

    public SerialTelegram(byte[] data) throws IllegalArgumentException {
        this(ByteBuffer.wrap(data));
    }

    public SerialTelegram(ByteBuffer buffer) throws IllegalArgumentException {

        // The four-byte rule applies to the whole backing array, so a wrapped array must be
        // exactly four bytes long; the read reply after its status byte fits this.
        if (buffer.capacity() != 4) {
            throw new IllegalArgumentException("SerialTelegram() - Incorrect size of Serial Telegram");
        }

        // Reads the bytes big-endian, as ByteBuffer does by default; for example, a value of
        // 123456 gives a high part of 123 and a low part of 456.
        this.serial = buffer.getInt();
        this.serialHigh = this.serial / 1000;
        this.serialLow = this.serial % 1000;
    }

    /**
     * Return the Serial Number, combined high and low
     */
    public long getSerial() {
        return this.serial;
    }

    public long getSerialHigh() {
        return this.serialHigh;
    }


    public long getSerialLow() {
        return this.serialLow;
    }


    @Override
    public String toString() {
        // Pads each part to three digits, so 5007 prints as "005-007".
        return String.format("%03d-%03d", this.serialHigh, this.serialLow);
    }

}

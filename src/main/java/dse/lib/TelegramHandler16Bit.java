/*
 * Decodes telegrams with two header values into plain 16-bit values.
 */
package dse.lib;

public class TelegramHandler16Bit extends TelegramHandler {

    private static final String type = "16bit";

    @Override
    protected int decode(int header, int lsb, int msb) {
        // The header is ignored; for example, a low byte of 0x34 and a high byte of 0x12 give
        // 0x1234, which is 4660.
        return (msb * 256) + (lsb);
    }

    @Override
    protected boolean isHeader(int header) {
        return header == 0x55 || header == 0xAA;
    }


    @Override
    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return type;
    }
}

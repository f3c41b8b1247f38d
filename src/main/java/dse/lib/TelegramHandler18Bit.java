package dse.lib;

public class TelegramHandler18Bit extends TelegramHandler {

    private static final String type = "18bit";

    @Override
    protected int decode(int header, int lsb, int msb) {
        // The two low header bits become the lowest value bits. For example header 0xAB, LSB 1 and
        // MSB 2 give 2048 + 4 + 3 = 2055, and the maximum is 262143.
        return (msb * 256 * 4) + (lsb * 4) + (header & 0x03);
    }

    @Override
    protected boolean isHeader(int header) {
        // The two lowest bits of the header carry data, so every variant of both headers is accepted
        return (header == 0xA8 || header == 0xA9 || header == 0xAA || header == 0xAB) ||
                (header == 0x54 || header == 0x55 || header == 0x56 || header == 0x57);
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

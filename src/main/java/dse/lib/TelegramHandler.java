/*
 * Decodes the bytes of a telegram into values; subclasses decide which bytes are headers and how
 * header, low and high bytes combine.
 */
package dse.lib;

import java.util.ArrayDeque;

public abstract class TelegramHandler {

    public abstract String getType();

    protected abstract int decode(int header, int lsb, int msb);
    protected abstract boolean isHeader(int header);

    protected boolean isSpecial(int value) {
        return value == 0xFF;
    }

    protected synchronized int processB(ArrayDeque<Integer> deque) {

        // Returns -1 while fewer than four values are queued; otherwise it removes three values,
        // taken in order as header, low byte and high byte.
        if (deque.size() < 4) {
            return -1;
        }

        // Read the first 3 bytes - use decode
        return decode(deque.remove(), deque.remove(), deque.remove());
    }

    protected synchronized int process(int header, int lsb, int msb) {
        // Read the first 3 bytes - use decode
        return decode(header, lsb, msb);
    }

}

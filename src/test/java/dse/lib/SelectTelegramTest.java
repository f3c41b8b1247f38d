/*
 * Exercises SelectTelegram, the sensor's settings reply. It reads the five mode bits of word 1 and
 * the values of words 2 to 6 from a 30-byte reply. It builds the 64-byte write telegram, in which
 * only words changed through a setter are flagged. It also checks that out-of-range sizes are
 * refused without flagging. reply lets each test state the words as plain numbers.
 */
package dse.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class SelectTelegramTest {

    /** A 30-byte reply: 15 big-endian words, words 1 to 6 as given. */
    static byte[] reply(int... words) {
        var bytes = new byte[30];
        for (int i = 0; i < words.length; i++) {
            // High byte first: 300 becomes 1 and 44, and words not given stay zero.
            bytes[2 * i] = (byte) (words[i] >> 8);
            bytes[2 * i + 1] = (byte) words[i];
        }
        return bytes;
    }

    @Test
    void readsTheWordsOfAReply() {
        // The asserts below read 0b10110 as level mode, zero output on error and difference mode,
        // and read 16 in word 4 as 115200 baud.
        var telegram = new SelectTelegram(reply(0b10110, 300, 5, 16, 7, 50));
        assertFalse(telegram.getExtendedThicknessMode());
        assertTrue(telegram.getLevelMode());
        assertTrue(telegram.getZeroOutputOnError());
        assertFalse(telegram.getSampleHoldMode());
        assertTrue(telegram.getDifferenceMode());
        assertEquals(300, telegram.getRunningAverageFilterSize());
        assertEquals(5, telegram.getRunningAverageMaximumZero());
        assertEquals(BaudRate.BPS_115200, telegram.getBaudRate());
        assertEquals(7, telegram.getMedianModeSize());
        assertEquals(50, telegram.getSimpleAverageFilter());
        // A reply one byte short of 30 is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new SelectTelegram(new byte[29]));
    }

    @Test
    void getBytesMarksOnlyTheSetWords() {
        var telegram = new SelectTelegram(reply(0b10110, 300, 5, 16, 7, 50));
        telegram.setMedianModeSize(9);
        telegram.setSampleHoldMode(true);
        // Each word takes four bytes (flag, high byte, flag, low byte), with -1 flags only for
        // words a setter changed. Word 1 goes from 0b10110 to 0b11110 because sample hold adds 8,
        // and word 5 carries 9. Words 2 and 6 keep their values unflagged.
        var bytes = telegram.getBytes();
        assertEquals(64, bytes.length);
        assertArrayEquals(new byte[]{-1, 0, -1, 0b11110}, Arrays.copyOfRange(bytes, 0, 4));
        assertArrayEquals(new byte[]{0, 1, 0, 44}, Arrays.copyOfRange(bytes, 4, 8));
        assertArrayEquals(new byte[]{-1, 0, -1, 9}, Arrays.copyOfRange(bytes, 16, 20));
        assertArrayEquals(new byte[]{0, 0, 0, 50}, Arrays.copyOfRange(bytes, 20, 24));
    }

    @Test
    void settersRefuseSizesOutOfRange() {
        var telegram = new SelectTelegram(reply(0, 300, 0, 8, 7, 50));
        // Each of these values is out of range, so the setter keeps the old value and leaves the
        // word unflagged, as the loop over the flag bytes of words 1 to 6 confirms.
        telegram.setRunningAverageFilterSize(1000);
        telegram.setMedianModeSize(2);
        telegram.setMedianModeSize(102);
        telegram.setSimpleAverageFilter(1);
        telegram.setSimpleAverageFilter(201);
        assertEquals(300, telegram.getRunningAverageFilterSize());
        assertEquals(7, telegram.getMedianModeSize());
        assertEquals(50, telegram.getSimpleAverageFilter());
        var bytes = telegram.getBytes();
        for (int word = 0; word < 6; word++) {
            assertEquals(0, bytes[4 * word], "flag of word " + (word + 1));
        }
    }
}

package dse.lib;

import java.util.Arrays;

/**
 * Peak telegram contains a detector array,
 * the maximum detector pixel and a light level.
 *
 */
public record PeakTelegram(int maxPixel, int lightLevel, int[] pixels) {

    /**
     * This returns the stored array itself, so changes made by callers show in the record. Record
     * equals compares this array by reference.
     */
    public int[] getPixels() {
        return this.pixels;
    }

    public int getLightLevel() {
        return this.lightLevel;
    }

    public int getMaxPixel() {
        return this.maxPixel;
    }

    @Override
    public String toString() {
        final String format = "Max Pixel: %d, Light Level: %d, Pixels: %s";
        return String.format(format, maxPixel, lightLevel, Arrays.toString(pixels));
    }
}

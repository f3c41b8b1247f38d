package dse.lib;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sensor Profile Conversion Table.
 *
 * The sensor provides measurements as polar data points and one must convert
 * each point to x,y coordinates.
 *
 * The easiest way to do this is to use a pre-calculated array of
 * angles. This is what the profile conversion table is for.
 *
 */
public class ProfileConversion {

    /**
     * The instance is created on the first getInstance call. The table stays null until one of the
     * from methods loads it.
     */
    private static ProfileConversion instance;
    private static final Logger log = LoggerFactory.getLogger(ProfileConversion.class);
    private double[] conversionTable;

    // singleton class
    private ProfileConversion() {
        conversionTable = null;
    }

    public static ProfileConversion getInstance() {
        if (instance == null) {
            instance = new ProfileConversion();
            instance.initialize();
        }
        return instance;
    }

    private void initialize() {

    }

    public int getLength() {
        // This throws NullPointerException if no table has been loaded.
        return conversionTable.length;
    }

    /**
     * Create profile table using provided array of doubles.
     *
     * @param dta table to use
     */
    public void fromDoubleArray(double[] dta) {
        // The caller's array is kept, so later changes to it alter the table. An empty array
        // throws on the log line.
        conversionTable = dta;
        log.info("fromDoubleArray() - length: {}, first: {}, last: {}", conversionTable.length, conversionTable[0], conversionTable[conversionTable.length - 1]);
    }

    /**
     * Create profile table using provided array of strings.
     *
     * @param dta table to use
     */
    public void fromStringArray(String[] dta) {
        // An entry that is not a number throws NumberFormatException and leaves the table partly
        // filled.
        conversionTable = new double[dta.length];
        for (int i = 0; i < conversionTable.length; i++) {
            conversionTable[i] = Double.parseDouble(dta[i]);
        }
        log.info("fromStringArray() - length: {}, first: {}, last: {}", conversionTable.length, conversionTable[0], conversionTable[conversionTable.length - 1]);
    }

    /**
     * Create profile table using provided array of doubles.
     *
     * @param dta table to use
     */
    private void fromDoubleArrayList(ArrayList<Double> dta) {
        conversionTable = new double[dta.size()];
        for (int i = 0; i < conversionTable.length; i++) {
            conversionTable[i] = dta.get(i);
        }
        log.info("fromDoubleArrayList() - length: {}, first: {}, last: {}", conversionTable.length, conversionTable[0], conversionTable[conversionTable.length - 1]);
    }

    /**
     * Shift the conversion table one position towards its end; the first
     * value is kept and the last value is dropped.
     *
     */
    public void fixConversionTable() {
        log.debug("fixConversionTable() - table before: ({}) {}", conversionTable.length, conversionTable);
        // arraycopy handles the overlapping ranges, so [a,b,c] becomes [a,a,b]. An empty table
        // throws.
        System.arraycopy(conversionTable, 0, conversionTable, 1, conversionTable.length - 1);
        log.debug("fixConversionTable() - table after: ({}) {}", conversionTable.length, conversionTable);
    }

    /**
     * Returns coordinate that corresponds to a measurement and its
     * conversion table index.
     *
     * @param measurement sensor measurement as distance
     * @param angle index into the conversion table
     */
    public Coordinate polarToCoordinate(int measurement, int angle) {
        // With no table or an index past its end, x and y are 0 instead of an exception. A
        // negative index still throws.
        if (conversionTable == null || conversionTable.length <= angle) {
            return new Coordinate(measurement, 0D, 0D);
        }
        // Table entries are angles in radians, and StrictMath gives the same results on every
        // platform. For example, measurement 100 at angle 0 gives (100, 0).
        var cx = measurement * StrictMath.cos(conversionTable[angle]);
        var cy = measurement * StrictMath.sin(conversionTable[angle]);
        return new Coordinate(measurement, cx, cy);
    }
}

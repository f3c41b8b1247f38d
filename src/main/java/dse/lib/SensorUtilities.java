package dse.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All utility functions for interaction with Data Selector sensors.
 */
public class SensorUtilities {

    private static final Logger log = LoggerFactory.getLogger(SensorUtilities.class);

    /**
     * Import profile conversion table from O2DS file.
     * <p>
     * Checks that the first line starts with <b>"DSE O2DS"</b>, then, from
     * line 17 on, collects every line that is a decimal number with an
     * optional sign into an arraylist.
     *
     * @param istr from an O2DS file
     * @throws java.io.IOException
     * @return converted list of strings representing angle (float values)
     */
    public static ArrayList<String> importProfileAngleConversionTable(InputStream istr) throws IOException {
        ArrayList<String> angleList = new ArrayList<>();
        // The reader uses the platform default charset. Closing it at the end also closes istr.
        var br = new BufferedReader(new InputStreamReader(istr));
        String line;
        int i = 0;
        while ((line = br.readLine()) != null) {
            switch (++i) {
                case 1 -> {
                    if (!line.startsWith("DSE O2DS")) {
                        log.debug("line #{}: {}", i, line); // trouble
                        throw new IOException("Invalid DSE O2DS file");
                    }
                }
                case 2 -> {
                    // nothing to check on the second line
                }
                default -> {
                    // The whole line must match and include a fractional part, so -1.5 and +0.25
                    // pass while 12 and .5 do not.
                    var patn = "(\\+|-)?([0-9]+(\\.[0-9]+))";
                    // Lines 3 to 16 are skipped whatever they hold.
                    if (i > 16 && line.matches(patn)) {
                        angleList.add(line);
                    }
                    // This skips the log call below, so only lines 1 and 2 are logged.
                    continue;
                }
            }
            log.debug("DSE O2DS file for: {}", line);
        }
        br.close();
        return angleList;
    }
}

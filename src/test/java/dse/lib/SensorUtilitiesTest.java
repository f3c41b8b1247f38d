/*
 * Checks two things: importProfileAngleConversionTable skips the first 16 lines and keeps only
 * later lines that read as signed decimals, and a short text without that layout fails with
 * IOException.
 */
package dse.lib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import org.junit.jupiter.api.Test;

class SensorUtilitiesTest {

    @Test
    void importsTheAnglesFromLineSeventeenOn() throws Exception {
        var text = "DSE O2DS table\nsecond line\n" + "1.5\n".repeat(14) + "0.5\n-1.25\n12\nabc\n+2.0\n";
        assertEquals(List.of("0.5", "-1.25", "+2.0"),
                SensorUtilities.importProfileAngleConversionTable(new ByteArrayInputStream(text.getBytes())));
        assertThrows(IOException.class,
                () -> SensorUtilities.importProfileAngleConversionTable(new ByteArrayInputStream("O2DS\n0.5\n".getBytes())));
    }
}

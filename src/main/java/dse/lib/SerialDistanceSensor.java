package dse.lib;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses a byte stream into single distance values. The stream opens with a preamble of header,
 * two bytes, a different header and two bytes. After that it repeats header, LSB, MSB.
 */
public class SerialDistanceSensor extends SerialSensor {

    private static final Logger log = LoggerFactory.getLogger(SerialDistanceSensor.class);

    int lsb;
    int msb;
    int lastHeader; // keeps the last header state the loop has been through

    @Override
    public String getType() {
        return "ods";
    }

    // Set property applicable for serial connections
    @Override
    public void setProperty(String propKey, String propValue) {
    }

    @Override
    protected void process(int value) throws TelegramException {

        // Any out-of-order header drops back to state 0, which is the only state that clears lsb
        // and msb.
        switch (state) {
            case 0:
                lsb = 0;
                msb = 0;
                if (telegramHandler.isHeader(value)) {
                    state++;
                    lastHeader = value;
                }
                break;
            case 1:
            case 2:
            case 4:
            case 5:
                state++;
                break;
            // Consecutive headers must differ, so a repeated header byte is read as a resync point
            // rather than a new frame.
            case 3:
                // Retrieve the next state and check if it is a proper header of the next MESSAGE is following.
                if (telegramHandler.isHeader(value) && lastHeader != value) {
                    state++;
                    lastHeader = value;
                } else { // reset the state machine
                    state = 0;
                }
                break;
            case 6:
                // Retrieve the next state and check if it is a proper header of the next Distance Value is following.
                if (telegramHandler.isHeader(value) && lastHeader != value) {
                    lastHeader = value;
                    state++;
                } else { // reset the state machine
                    state = 0;
                    log.debug("process() - unexpected data received from device: {}", value);
                }
                break;
            case 7:
                lsb = value;
                state = 8;
                break;
            case 8:
                msb = value;
                // Going back to 6 rather than 0 lets values follow each other without another
                // preamble.
                state = 6;
                // The header is passed to decode because some handlers take value bits from it.
                onMeasurement(buildMeasurement(telegramHandler.decode(lastHeader, lsb, msb)));
                break;
        }
    }

}

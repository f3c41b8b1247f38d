package dse.lib;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects 400 decoded polar distances, indexed by idx, into one sweep and emits it as a single
 * measurement.
 */
public class SerialProfileSensor extends SerialSensor {

    private static final Logger log = LoggerFactory.getLogger(SerialProfileSensor.class);

    private final ProfileConversion profileConversion;

    int msb;
    int lsb;
    int idx;
    int polarDistance;

    int lastHeader; // keeps the last header state the loop has been through

    /**
     * The fixed size sets when a sweep is full.
     */
    Coordinate[] sweep = new Coordinate[400];

    @Override
    public String getType() {
        return "o2ds";
    }

    // Set property applicable for serial connections
    @Override
    public void setProperty(String propKey, String propValue) {
        switch (propKey) {
            case "conversion" -> {
                // The conversion value is a ';'-separated list handed to ProfileConversion, and
                // the table is fixed up right after.
                String[] vals = propValue.split(";");
                //  Adjust the conversion table with given pan and scale
                profileConversion.fromStringArray(vals);
                profileConversion.fixConversionTable();
            }
            default -> {
                log.warn("Unknown property key '{}'", propKey);
            }
        }
    }

    /**
     * The 16-bit handler is always set here, so it is in place before start() checks it.
     */
    public SerialProfileSensor() {
        profileConversion = ProfileConversion.getInstance();
        idx = 0;
        setTelegramHandler(new TelegramHandler16Bit());
    }

    @Override
    protected void process(int value) throws TelegramException {

        switch (state) {
            case 0:
                // Any resync drops the index back to the start of a sweep.
                idx = 0;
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
            case 3:
                // Retrieve the next state and check if it is a proper header of the next MESSAGE is following.
                if (telegramHandler.isHeader(value) && lastHeader != value) {
                    lastHeader = value;
                    state++;
                } else { // reset the state machine
                    state = 0;
                }
                break;
            case 6:
                if (telegramHandler.isHeader(value) && lastHeader != value) {
                    // A new Distance Value is following.
                    state = 7;
                } else if (telegramHandler.isSpecial(value) && lastHeader != value) {
                    // Special header starts a new sweep
                    log.debug("process() - special header detected (idx {})", idx);
                    // The special header restarts the sweep at index 0. Slots above the new index
                    // keep their values from the earlier sweep until overwritten.
                    idx = 0;
                    state = 7;
                } else { // reset the state machine
                    state = 0;
                    log.debug("process() - unexpected data received from device: {}", value);
                    break;
                }
                lastHeader = value; // should be set also when the special header is detected
                break;
            case 7:
                lsb = value;
                state = 8;
                break;
            case 8:
                msb = value;
                state = 6;

                // polar distance
                polarDistance = telegramHandler.decode(lastHeader, lsb, msb);

                // Convert distance value to sweeps
                if (null != profileConversion && sweep.length > idx) {
                    // The point index is passed on so the conversion can map each distance to its
                    // position in the sweep.
                    sweep[idx] = profileConversion.polarToCoordinate(polarDistance, idx);
                }

                idx++;
                break;
            default:
                log.error("process() - unexpected state ({})", state);
        }

        // This is checked after every byte. A full sweep is sent as a copy, since the next sweep
        // fills the same array from index 0.
        if (null != sweep && idx >= sweep.length) {
            log.debug("process() - sending full sweep as measurement");
            this.onMeasurement(buildMeasurement(sweep.clone()));
            idx = 0;
        }
    }


}

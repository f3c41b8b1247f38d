package dse.lib;

/**
 * Ids are the values the sensor's baud rate word uses and step by 8. The message is display text.
 */
public enum BaudRate {

    BPS_38400(8, "38400 bps"),
    BPS_115200(16, "115200 bps"),
    BPS_230400(24, "230400 bps"),
    BPS_460800(32, "460800 bps"),
    BPS_921600(40, "921600 bps");

    private final int id;
    private final String message;

    private BaudRate(int id, String message) {
        this.id = id;
        this.message = message;
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Get the BaudRate enum value that corresponds
     * to the index.
     *
     * @param index value to determine baud rate
     * @return Baud rate corresponding to index value
     */
    public static BaudRate getBaudRate(int index) {
        // Any index other than 16, 24, 32 or 40 falls back to 38400 bps, including 8 and 0.
        return switch (index) {
            case 16 ->
                BPS_115200;
            case 24 ->
                BPS_230400;
            case 32 ->
                BPS_460800;
            case 40 ->
                BPS_921600;
            default ->
                BPS_38400;
        };
    }
}

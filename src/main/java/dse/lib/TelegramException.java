/*
 * Carries the message of a TelegramError as a checked exception.
 */
package dse.lib;

public class TelegramException extends Exception {


    public TelegramException(TelegramError e) {
        super(e.getMessage());
    }

}

// Stand-in: opencard.core.util.OpenCardPropertyLoadingException (OpenCard Framework).
package opencard.core.util;

public class OpenCardPropertyLoadingException extends Exception {
    public OpenCardPropertyLoadingException(String message) {
        super(message);
    }
}

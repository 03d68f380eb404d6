// Stand-in: opencard.core.service.InvalidCardChannelException (OpenCard Framework), unchecked.
package opencard.core.service;

public class InvalidCardChannelException extends RuntimeException {
    public InvalidCardChannelException(String message) {
        super(message);
    }
}

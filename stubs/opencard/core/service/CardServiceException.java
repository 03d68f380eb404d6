// Stand-in: opencard.core.service.CardServiceException (OpenCard Framework).
package opencard.core.service;

public class CardServiceException extends Exception {
    public CardServiceException() {
        super();
    }

    public CardServiceException(String message) {
        super(message);
    }
}

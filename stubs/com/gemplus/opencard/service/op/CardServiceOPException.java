// Stand-in: com.gemplus.opencard.service.op.CardServiceOPException (Gemplus OP card services).
package com.gemplus.opencard.service.op;

public class CardServiceOPException extends opencard.core.service.CardServiceException {
    public CardServiceOPException(String message) {
        super(message);
    }
}

// Stand-in: com.gemplus.opencard.service.op.Result (Gemplus OP card services): outcome of a card
// manager operation, from its status word.
package com.gemplus.opencard.service.op;

public class Result {
    protected final int sw;
    protected final String message;

    public Result(int sw, String message) {
        this.sw = sw;
        this.message = message;
    }

    public boolean isOK() {
        return sw == 0x9000;
    }

    public String getResultMessage() {
        return message + " (SW " + Integer.toHexString(sw).toUpperCase() + ")";
    }

    public String dump() {
        return getClass().getName() + ": " + getResultMessage();
    }
}

// Stand-in: com.gemplus.opencard.service.op.SelectResult (Gemplus OP card services).
package com.gemplus.opencard.service.op;

public class SelectResult extends Result {
    public SelectResult(int sw, String message) {
        super(sw, message);
    }
}

// Stand-in: com.gemplus.opencard.service.op.LoadFileResult (Gemplus OP card services).
package com.gemplus.opencard.service.op;

public class LoadFileResult extends Result {
    public LoadFileResult(int sw, String message) {
        super(sw, message);
    }
}

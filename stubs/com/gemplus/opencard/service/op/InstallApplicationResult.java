// Stand-in: com.gemplus.opencard.service.op.InstallApplicationResult (Gemplus OP card services).
package com.gemplus.opencard.service.op;

public class InstallApplicationResult extends Result {
    public InstallApplicationResult(int sw, String message) {
        super(sw, message);
    }
}

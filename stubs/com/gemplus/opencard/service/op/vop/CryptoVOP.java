// Stand-in: com.gemplus.opencard.service.op.vop.CryptoVOP (Gemplus VOP card services): host-side
// random numbers.
package com.gemplus.opencard.service.op.vop;

import java.security.SecureRandom;

public class CryptoVOP {
    private final SecureRandom random = new SecureRandom();

    public void generateRandom(byte[] b) {
        random.nextBytes(b);
    }
}

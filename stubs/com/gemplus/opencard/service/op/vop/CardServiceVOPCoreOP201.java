// Stand-in: com.gemplus.opencard.service.op.vop.CardServiceVOPCoreOP201 (Gemplus VOP card services).
package com.gemplus.opencard.service.op.vop;

import com.gemplus.opencard.service.op.op201.CardServiceOP201;

public class CardServiceVOPCoreOP201 extends CardServiceOP201 {
    private final CryptoVOP crypto = new CryptoVOP();

    public CardServiceVOPCoreOP201() {
    }

    public CryptoVOP getCryptoVOP() {
        return crypto;
    }
}

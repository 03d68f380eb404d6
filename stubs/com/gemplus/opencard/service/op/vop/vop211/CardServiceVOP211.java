// Stand-in: com.gemplus.opencard.service.op.vop.vop211.CardServiceVOP211 (Gemplus VOP 2.1.1 card
// services). The simulated card manager has no keys, so opening its secure channel always succeeds.
package com.gemplus.opencard.service.op.vop.vop211;

import com.gemplus.opencard.service.op.CardServiceOPException;
import com.gemplus.opencard.service.op.Result;
import com.gemplus.opencard.service.op.vop.CardServiceVOPCoreOP201;
import com.gemplus.opencard.service.op.vop.VOPAuthenticationInput;

import opencard.core.terminal.CardTerminalException;

public class CardServiceVOP211 extends CardServiceVOPCoreOP201 {
    public CardServiceVOP211() {
    }

    public Result openSecureChanel(VOPAuthenticationInput input) throws CardServiceOPException, CardTerminalException {
        if ((cardsim.Reader.stateOrFail(terminalName()) & 1) == 0)
            throw new CardTerminalException("no card in " + terminalName());
        return new Result(0x9000, "secure channel");
    }
}

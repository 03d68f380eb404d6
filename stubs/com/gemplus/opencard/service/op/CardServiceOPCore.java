// Stand-in: com.gemplus.opencard.service.op.CardServiceOPCore (Gemplus OP card services): plain
// APDUs and SELECT by AID on the card of a cardsim terminal.
package com.gemplus.opencard.service.op;

import opencard.core.service.CardService;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.applet.AppletID;

public class CardServiceOPCore extends CardService {
    public CardServiceOPCore() {
    }

    /** The terminal name of this service's card. */
    protected String terminalName() {
        return getCard().getCardID().getCardTerminal().getName();
    }

    public ResponseAPDU sendAPDU(CommandAPDU cmd) throws CardTerminalException {
        allocateCardChannel();
        try {
            return getCardChannel().sendCommandAPDU(cmd);
        } finally {
            releaseCardChannel();
        }
    }

    public SelectResult select(AppletID aid) throws CardServiceOPException, CardTerminalException {
        byte[] a = aid.getBytes();
        CommandAPDU cmd = new CommandAPDU(5 + a.length);
        cmd.append(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, (byte) a.length});
        cmd.append(a);
        ResponseAPDU resp = sendAPDU(cmd);
        return new SelectResult(resp.sw(), "select " + aid);
    }
}

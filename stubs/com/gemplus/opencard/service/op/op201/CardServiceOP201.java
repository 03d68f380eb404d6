// Stand-in: com.gemplus.opencard.service.op.op201.CardServiceOP201 (Gemplus OP 2.0.1 card services):
// INSTALL [for install] of an application of a loaded package.
package com.gemplus.opencard.service.op.op201;

import java.io.IOException;

import com.gemplus.opencard.service.op.CardServiceOPCore;
import com.gemplus.opencard.service.op.CardServiceOPException;
import com.gemplus.opencard.service.op.InstallApplicationResult;

import opencard.core.terminal.CardTerminalException;
import opencard.opt.applet.AppletID;

public class CardServiceOP201 extends CardServiceOPCore {
    public CardServiceOP201() {
    }

    /**
     * Installs the application moduleAID of the package loadFileAID under instanceAID. The other
     * arguments (privileges, install parameters, token, ...) are accepted as the card takes them;
     * the applet gets the jcardsim install data {len, instance AID}.
     */
    public InstallApplicationResult installApplication(AppletID moduleAID, AppletID instanceAID, AppletID loadFileAID,
            byte[] privileges, byte[] installParameters, byte[] installToken, byte[] systemParameters,
            byte[] securityDomainAID, byte[] receipt, byte[] dapBlock, boolean makeSelectable, byte[] confirmation)
            throws CardServiceOPException, CardTerminalException {
        try {
            int sw = cardsim.Reader.install(terminalName(), loadFileAID.getBytes(), moduleAID.getBytes(), instanceAID.getBytes());
            return new InstallApplicationResult(sw, "install " + instanceAID);
        } catch (IOException e) {
            throw new CardTerminalException(e.getMessage());
        }
    }
}

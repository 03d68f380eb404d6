// Stand-in: com.gemplus.opencard.service.op.vop.VOPAuthenticationInput (Gemplus VOP card services):
// the settings of a card manager secure channel. The simulated card manager has no keys, so the
// settings are taken and not kept.
package com.gemplus.opencard.service.op.vop;

public class VOPAuthenticationInput {
    public VOPAuthenticationInput() {
    }

    public void setKeySetVersion(int v) {
    }

    public void setDefaultKeySetVersion(boolean b) {
    }

    public void setKeyIndex(int i) {
    }

    public void setEnciphered(boolean b) {
    }

    public void setMacing(boolean b) {
    }

    public void setKeyfile(String f) {
    }

    public void setSecurityDomainSelection(boolean b) {
    }

    public void setSecurityDomainAID(byte[] aid) {
    }
}

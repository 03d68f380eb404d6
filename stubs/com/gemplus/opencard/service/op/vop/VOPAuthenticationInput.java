// Stand-in: com.gemplus.opencard.service.op.vop.VOPAuthenticationInput (Gemplus VOP card services):
// the settings of a card manager secure channel.
package com.gemplus.opencard.service.op.vop;

public class VOPAuthenticationInput {
    int keySetVersion;
    boolean defaultKeySetVersion;
    int keyIndex;
    boolean enciphered;
    boolean macing;
    String keyfile;
    boolean securityDomainSelection;
    byte[] securityDomainAID;

    public VOPAuthenticationInput() {
    }

    public void setKeySetVersion(int v) {
        keySetVersion = v;
    }

    public void setDefaultKeySetVersion(boolean b) {
        defaultKeySetVersion = b;
    }

    public void setKeyIndex(int i) {
        keyIndex = i;
    }

    public void setEnciphered(boolean b) {
        enciphered = b;
    }

    public void setMacing(boolean b) {
        macing = b;
    }

    public void setKeyfile(String f) {
        keyfile = f;
    }

    public void setSecurityDomainSelection(boolean b) {
        securityDomainSelection = b;
    }

    public void setSecurityDomainAID(byte[] aid) {
        securityDomainAID = aid;
    }
}

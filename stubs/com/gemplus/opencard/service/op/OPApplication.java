// Stand-in: com.gemplus.opencard.service.op.OPApplication (Gemplus OP card services): one applet
// of a load file; its name is the applet class's simple name in the load file's package. The
// install flags are taken and not kept: the stand-in installs every application it is asked to.
package com.gemplus.opencard.service.op;

public class OPApplication {
    private final String name;
    private byte[] aid;

    public OPApplication(OPLoadFile loadFile, String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public byte[] getAID() {
        return aid;
    }

    public void setAID(byte[] aid) {
        this.aid = aid;
    }

    public void setInstanceAID(byte[] aid) {
    }

    public void setIsToInstallFlag(boolean b) {
    }

    public void setSecurityDomainFlag(boolean b) {
    }

    public void setSelectableFlag(boolean b) {
    }
}

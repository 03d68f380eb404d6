// Stand-in: com.gemplus.opencard.service.op.OPApplication (Gemplus OP card services): one applet
// of a load file; its name is the applet class's simple name in the load file's package.
package com.gemplus.opencard.service.op;

public class OPApplication {
    private final OPLoadFile loadFile;
    private final String name;
    private byte[] aid;
    private byte[] instanceAid;
    private boolean install;
    private boolean securityDomain;
    private boolean selectable;

    public OPApplication(OPLoadFile loadFile, String name) {
        this.loadFile = loadFile;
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
        this.instanceAid = aid;
    }

    public void setIsToInstallFlag(boolean b) {
        install = b;
    }

    public void setSecurityDomainFlag(boolean b) {
        securityDomain = b;
    }

    public void setSelectableFlag(boolean b) {
        selectable = b;
    }
}

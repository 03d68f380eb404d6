// Stand-in: com.gemplus.opencard.service.op.OPLoadFile (Gemplus OP card services): a package (load
// file) and its applications. The load files made in this JVM are kept by AID, standing for what
// the load tools read out of a package file.
package com.gemplus.opencard.service.op;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class OPLoadFile {
    private static final Map<String, OPLoadFile> byAid = new HashMap<String, OPLoadFile>();

    private final String name;
    private byte[] aid;
    private byte[] loadParameters;
    private final Vector<OPApplication> applications = new Vector<OPApplication>();

    public OPLoadFile(String name) {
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
        synchronized (byAid) {
            byAid.put(cardsim.Reader.hex(aid), this);
        }
    }

    public static OPLoadFile forAID(byte[] aid) {
        synchronized (byAid) {
            return byAid.get(cardsim.Reader.hex(aid));
        }
    }

    public void setSecurityDomainAID(byte[] aid) {
    }

    public void setLoadParameters(byte[] p) {
        loadParameters = p;
    }

    public byte[] getLoadParameters() {
        return loadParameters;
    }

    public void addApplication(OPApplication app) {
        applications.addElement(app);
    }

    public Vector<OPApplication> getApplications() {
        return applications;
    }
}

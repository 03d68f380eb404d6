// Stand-in: com.gemplus.tools.gemxpresso.GemXpressoService (Gemplus GemXpresso tools): loads a
// package onto the card of a cardsim terminal. The card then knows the package's applications
// (class com.brilevel.token.<application name>); the classes come from the reader's class path.
package com.gemplus.tools.gemxpresso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import com.gemplus.opencard.service.op.LoadFileResult;
import com.gemplus.opencard.service.op.OPApplication;
import com.gemplus.opencard.service.op.OPLoadFile;
import com.gemplus.opencard.service.op.vop.vop211.CardServiceVOP211;

import opencard.opt.applet.AppletID;

public class GemXpressoService {
    private CardServiceVOP211 cardService;

    public GemXpressoService() {
    }

    public void setCardService(CardServiceVOP211 cs) throws GemXpressoException {
        if (cs == null) throw new GemXpressoException("no card service");
        cardService = cs;
    }

    /** Writes the load file's package name and applications (AID = name) to a SAP description file. */
    public static void CreateSapfileFromOPLoadFile(OPLoadFile pack, String sapFile) throws GemXpressoException {
        Properties p = new Properties();
        p.setProperty("package", pack.getName());
        p.setProperty("aid", cardsim.Reader.hex(pack.getAID()));
        for (OPApplication app : pack.getApplications())
            p.setProperty("application." + cardsim.Reader.hex(app.getAID()), app.getName());
        File f = new File(sapFile);
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            p.store(out, "load file " + pack.getName());
        } catch (IOException e) {
            throw new GemXpressoException("cannot write " + sapFile + ": " + e.getMessage());
        }
    }

    /**
     * This stub ignores the security domain AID, the load parameters and the block size, and it
     * passes the package to the simulated reader in a single call rather than in LOAD blocks of
     * blockSize bytes.
     */
    public LoadFileResult loadFromSapFile(AppletID packageAID, byte[] securityDomainAID, byte[] loadParameters,
            int blockSize, String sapFile) throws GemXpressoException {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(sapFile)) {
            p.load(in);
        } catch (IOException e) {
            throw new GemXpressoException("cannot read " + sapFile + ": " + e.getMessage());
        }
        if (!cardsim.Reader.hex(packageAID.getBytes()).equals(p.getProperty("aid")))
            throw new GemXpressoException(sapFile + " holds package " + p.getProperty("aid") + ", not " + packageAID);
        return load(packageAID, p);
    }

    /** The package file itself cannot be read here; its applications are those of the load file of that AID. */
    public LoadFileResult loadFromJarFile(String profile, AppletID packageAID, byte[] securityDomainAID,
            byte[] loadParameters, int blockSize, String jarFile) throws GemXpressoException {
        OPLoadFile pack = OPLoadFile.forAID(packageAID.getBytes());
        if (pack == null) throw new GemXpressoException("no load file description for package " + packageAID + " (" + jarFile + ")");
        Properties p = new Properties();
        p.setProperty("package", pack.getName());
        for (OPApplication app : pack.getApplications())
            p.setProperty("application." + cardsim.Reader.hex(app.getAID()), app.getName());
        return load(packageAID, p);
    }

    private LoadFileResult load(AppletID packageAID, Properties p) throws GemXpressoException {
        StringBuffer apps = new StringBuffer(p.getProperty("package", ""));
        for (String k : p.stringPropertyNames()) {
            if (k.startsWith("application.")) apps.append('\n').append(k.substring(12)).append('=').append(p.getProperty(k));
        }
        try {
            String term = cardService.getCard().getCardID().getCardTerminal().getName();
            int sw = cardsim.Reader.load(term, packageAID.getBytes(), apps.toString());
            return new LoadFileResult(sw, "load " + packageAID);
        } catch (IOException e) {
            throw new GemXpressoException(e.getMessage());
        }
    }
}

// Stand-in part: one simulated card of the cardsim reader process. ReaderServer loads this class,
// jcardsim and the applet classes in a class loader of the card's own, so that every card has its
// own static state, as separate cards do. Besides the jcardsim runtime the card holds what its card
// manager knows: the packages loaded onto it, and the applet that is selected after power-up. Its
// card manager also answers its own SELECT and GET DATA of the card production life cycle (CPLC).
package cardsim;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import com.licel.jcardsim.base.Simulator;

import javacard.framework.AID;

public class Card {
    private final Simulator sim = new Simulator();
    /** Load file AID (hex) to package name and its applications (module AID hex to name). */
    private final Map<String, String> packageNames = new HashMap<String, String>();
    private final Map<String, Map<String, String>> packageApps = new HashMap<String, Map<String, String>>();
    /** AID of the applet selected now, or null. */
    private byte[] selected;
    /** The applet that set the ATR historical bytes is selected at power-up. */
    private byte[] defaultApplet;
    private byte[] historicals;
    private final java.util.Set<String> instances = new java.util.HashSet<String>();

    static final byte[] CM_AID = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x18, 0x43, 0x4D};
    /** The 42 CPLC bytes: a random IC serial number, the dates of the day the card was made. */
    private final byte[] cplc = new byte[42];
    private boolean managerSelected;

    public Card() {
        byte[] serial = new byte[4];
        new SecureRandom().nextBytes(serial);
        System.arraycopy(serial, 0, cplc, 12, 4);
        Calendar now = Calendar.getInstance();
        int y = now.get(Calendar.YEAR) % 10, d = now.get(Calendar.DAY_OF_YEAR);
        // IC fabrication, module packaging, embedding and pre-personalisation dates, BCD YDDD
        for (int off : new int[] {10, 22, 26, 30}) {
            cplc[off] = (byte) (y << 4 | d / 100);
            cplc[off + 1] = (byte) ((d / 10 % 10) << 4 | d % 10);
        }
    }

    /** SELECT of the card manager: FCI 6F {84 AID}; then GET DATA 9F7F: the CPLC. */
    private byte[] cardManager(byte[] apdu, boolean select) {
        byte[] head, body;
        if (select) {
            selected = null;
            head = new byte[] {0x6F, (byte) (2 + CM_AID.length), (byte) 0x84, (byte) CM_AID.length};
            body = CM_AID;
        } else if (apdu.length >= 4 && apdu[1] == (byte) 0xCA && apdu[2] == (byte) 0x9F && apdu[3] == 0x7F) {
            head = new byte[] {(byte) 0x9F, 0x7F, (byte) cplc.length};
            body = cplc;
        } else {
            return new byte[] {0x6D, 0x00};
        }
        byte[] resp = Arrays.copyOf(head, head.length + body.length + 2);
        System.arraycopy(body, 0, resp, head.length, body.length);
        resp[resp.length - 2] = (byte) 0x90;
        return resp;
    }

    public byte[] transmit(byte[] apdu) {
        boolean select = apdu.length >= 5 && apdu[1] == (byte) 0xA4 && apdu[2] == 0x04;
        if (select) managerSelected = (apdu[4] & 0xFF) == CM_AID.length && apdu.length >= 5 + CM_AID.length
                && Arrays.equals(Arrays.copyOfRange(apdu, 5, 5 + CM_AID.length), CM_AID);
        if (managerSelected) return cardManager(apdu, select);
        byte[] resp;
        try {
            resp = sim.transmitCommand(apdu);
        } catch (RuntimeException e) {
            System.err.println("card: " + e);
            resp = new byte[] {0x6F, 0x00};
        }
        int n = resp.length;
        boolean ok = n >= 2 && resp[n - 2] == (byte) 0x90 && resp[n - 1] == 0;
        if (ok && select && apdu.length >= 5 + (apdu[4] & 0xFF)) {
            selected = new byte[apdu[4] & 0xFF];
            System.arraycopy(apdu, 5, selected, 0, selected.length);
        }
        byte[] h = recordedHistoricals();
        if (h != historicals) {
            historicals = h;
            defaultApplet = selected;
        }
        return resp;
    }

    /** Power off and on: transient memory cleared, no applet selected but the default one. */
    public void powerUp() {
        sim.reset();
        selected = null;
        managerSelected = false;
        if (defaultApplet != null && sim.selectApplet(new AID(defaultApplet, (short) 0, (byte) defaultApplet.length)))
            selected = defaultApplet;
    }

    public boolean hasSelection() {
        return selected != null;
    }

    /** With historical bytes set by an applet: 3B, T0 = K, the K bytes. Else jcardsim's ATR. */
    public byte[] atr() {
        if (historicals == null) return sim.getATR();
        byte[] atr = new byte[2 + historicals.length];
        atr[0] = 0x3B;
        atr[1] = (byte) (historicals.length & 0x0F);
        System.arraycopy(historicals, 0, atr, 2, historicals.length);
        return atr;
    }

    /** What visa.openplatform.OPSystem recorded on this card, if it is there. */
    private byte[] recordedHistoricals() {
        try {
            Field f = Class.forName("visa.openplatform.OPSystem", true, Card.class.getClassLoader()).getField("atrHistBytes");
            return (byte[]) f.get(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** LOAD: description = package name, then lines "module AID hex=application name". Returns the SW. */
    public int load(String loadFileAid, String description) {
        if (packageNames.containsKey(loadFileAid)) {
            System.err.println("card: package " + loadFileAid + " is already loaded");
            return 0x6985;
        }
        String[] lines = description.split("\n");
        Map<String, String> apps = new HashMap<String, String>();
        for (int i = 1; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            if (eq > 0) apps.put(lines[i].substring(0, eq), lines[i].substring(eq + 1));
        }
        packageNames.put(loadFileAid, lines[0]);
        packageApps.put(loadFileAid, apps);
        return 0x9000;
    }

    /**
     * INSTALL [for install]: the applet class (package name + "." + application name) is installed
     * under the instance AID with install data {length, instance AID}. Returns the SW.
     */
    public int install(String loadFileAid, String moduleAid, byte[] instanceAid) {
        Map<String, String> apps = packageApps.get(loadFileAid);
        if (apps == null || !apps.containsKey(moduleAid)) {
            System.err.println("card: no application " + moduleAid + " in a loaded package " + loadFileAid);
            return 0x6A88;
        }
        if (instances.contains(Reader.hex(instanceAid))) {
            System.err.println("card: an applet is already installed under " + Reader.hex(instanceAid));
            return 0x6985;
        }
        String className = packageNames.get(loadFileAid) + "." + apps.get(moduleAid);
        byte[] data = new byte[1 + instanceAid.length];
        data[0] = (byte) instanceAid.length;
        System.arraycopy(instanceAid, 0, data, 1, instanceAid.length);
        try {
            Class cls = Class.forName(className, true, Card.class.getClassLoader());
            sim.installApplet(new AID(instanceAid, (short) 0, (byte) instanceAid.length), cls, data, (short) 0, (byte) data.length);
        } catch (Throwable e) {
            System.err.println("card: installing " + className + " failed: " + e);
            e.printStackTrace();
            return e instanceof ClassNotFoundException ? 0x6A80 : 0x6985;
        }
        instances.add(Reader.hex(instanceAid));
        return 0x9000;
    }
}

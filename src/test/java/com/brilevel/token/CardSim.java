/*
 * Wraps one jcardsim Simulator as a test card: the constructor installs the applet and selects it,
 * and the send, ok and status helpers then talk to that applet with short APDUs built by apdu. The
 * static helpers split replies into data and status word and build the AIDs and login payloads the
 * card tests use. One issuer Signer is made lazily and shared by all instances, and manufacture
 * uses it to load the card's keys and certificate in the order the card needs.
 */
package com.brilevel.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;

import com.brilevel.token.client.Signer;
import com.licel.jcardsim.base.Simulator;
import com.licel.jcardsim.base.SimulatorRuntime;

import javacard.framework.AID;
import javacard.framework.Applet;

/** One simulated card (its own jcardsim runtime) for the card tests. */
public class CardSim {
    static {
        // jcardsim's RandomData is a fixed sequence unless told otherwise
        System.setProperty("com.licel.jcardsim.randomdata.secure", "1");
    }

    /** A0 00 00 01 71 FF 00..00 01 0N */
    public static byte[] aid(int type) {
        // Only the last byte varies: aid(3) ends 01 03 and aid(4) ends 01 04.
        byte[] a = {(byte) 0xA0, 0, 0, 1, 0x71, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0};
        a[15] = (byte) type;
        return a;
    }

    /**
     * Each instance gets its own runtime, so one test can hold two cards, such as a DRTKN and an
     * ITKN, without their applets sharing state.
     */
    public final Simulator sim = new Simulator(new SimulatorRuntime());

    public CardSim(Class<? extends Applet> applet, byte[] aid) {
        // Selection must follow installation, because every later command goes to the selected
        // applet.
        install(applet, aid);
        select(aid);
    }

    /** Install data: [AID length][AID], which every applet registers with. */
    public void install(Class<? extends Applet> applet, byte[] aid) {
        // For a 16-byte AID this gives 17 bytes with p[0] = 16.
        byte[] p = new byte[aid.length + 1];
        p[0] = (byte) aid.length;
        System.arraycopy(aid, 0, p, 1, aid.length);
        sim.installApplet(new AID(aid, (short) 0, (byte) aid.length), applet, p, (short) 0, (byte) p.length);
    }

    public void select(byte[] aid) {
        assertTrue(sim.selectApplet(new AID(aid, (short) 0, (byte) aid.length)));
    }

    /** The response, data and status word. */
    public byte[] send(byte[] apdu) {
        return sim.transmitCommand(apdu);
    }

    public byte[] send(int cla, int ins, int p1, int p2, byte[] data, int le) {
        return send(apdu(cla, ins, p1, p2, data, le));
    }

    /** Send, expect 9000, return the data. */
    public byte[] ok(int cla, int ins, int p1, int p2, byte[] data, int le) {
        byte[] r = send(cla, ins, p1, p2, data, le);
        assertEquals(Integer.toHexString(sw(r)), 0x9000, sw(r));
        return data(r);
    }

    public byte[] status(int p1) {
        return ok(0, 0x34, p1, 0, new byte[] {(byte) 0xDE}, 0);
    }

    public static byte[] apdu(int cla, int ins, int p1, int p2, byte[] data, int le) {
        // A negative le leaves out the Le byte: 14 data bytes with le -1 give 19 bytes, with le 0
        // they give 20. Lc is the data length cast to a byte.
        byte[] a = new byte[5 + data.length + (le < 0 ? 0 : 1)];
        a[0] = (byte) cla;
        a[1] = (byte) ins;
        a[2] = (byte) p1;
        a[3] = (byte) p2;
        a[4] = (byte) data.length;
        System.arraycopy(data, 0, a, 5, data.length);
        if (le >= 0) a[a.length - 1] = (byte) le;
        return a;
    }

    public static int sw(byte[] r) {
        // Joins the last two bytes read unsigned, so a reply ending 90 00 gives 0x9000.
        return ((r[r.length - 2] & 0xFF) << 8) | (r[r.length - 1] & 0xFF);
    }

    public static byte[] data(byte[] r) {
        return Arrays.copyOf(r, r.length - 2);
    }

    /** [len][data] -> data */
    public static byte[] chop(byte[] r) {
        // The length byte is read unsigned: {3, a, b, c, x} gives {a, b, c}.
        return Arrays.copyOfRange(r, 1, 1 + (r[0] & 0xFF));
    }

    /** [ulen][user][plen][password] */
    public static byte[] login(String user, String password) {
        byte[] u = user.getBytes(), p = password.getBytes();
        // For "user" and "MTKNMTKN" this is 4, the four name bytes, 8, the eight password bytes:
        // 14 bytes in all.
        byte[] b = new byte[2 + u.length + p.length];
        b[0] = (byte) u.length;
        System.arraycopy(u, 0, b, 1, u.length);
        b[1 + u.length] = (byte) p.length;
        System.arraycopy(p, 0, b, 2 + u.length, p.length);
        return b;
    }

    private static Signer signer;

    /** The issuer's signer, with key files made by Signer -genkey in a temp dir. */
    public static synchronized Signer signer() throws Exception {
        // Built once under the class lock, so the key generation runs only on the first call and
        // every later call returns the same Signer.
        if (signer == null) {
            File dir = Files.createTempDirectory("signer").toFile();
            File data = new File(dir, "data.out");
            FileWriter w = new FileWriter(data);
            w.write("00");
            w.close();
            String key = new File(dir, "brilevelKey").getPath();
            Signer.main(new String[] {"-genkey", "-keyfile", key, "-infile", data.getPath(),
                    "-outfile", new File(dir, "sign.out").getPath()});
            signer = new Signer(key);
        }
        return signer;
    }

    /**
     * Manufacture as Client.manufacture does: string (P1 04), auth key pair
     * (P1 00), issuer key (P1 02), certificate over the auth key (P1 03).
     */
    public void manufacture(boolean withString) throws Exception {
        Signer s = signer();
        if (withString) ok(0, 0x54, 4, 0, "made by a test".getBytes(), -1);
        ok(0, 0x54, 0, 0, new byte[] {(byte) 0xDE}, -1);
        // The issuer public key goes in before the certificate; the first data byte of the reply
        // must be 1.
        assertEquals(1, ok(0, 0x54, 2, 0, s.getPublic(), 1)[0]);
        // Read only after P1 00 has made the auth key pair; the signature covers this reply
        // without its first byte.
        byte[] auth = status(2);
        byte[] sig = s.sign(Arrays.copyOfRange(auth, 1, auth.length));
        assertEquals(1, ok(0, 0x54, 3, 0, sig, 1)[0]);
    }
}

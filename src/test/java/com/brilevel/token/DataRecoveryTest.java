package com.brilevel.token;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The recovery card (DRTKN): manufacture, user, and the sessions with an Internal card. */
public class DataRecoveryTest {

    static final byte[] DE = {(byte) 0xDE};

    /** Manufactured, user loaded and logged in. */
    static CardSim loggedIn() throws Exception {
        CardSim dr = new CardSim(DataRecovery.class, CardSim.aid(3));
        dr.manufacture(true);
        // the first load only clears the first-user flag, the second personalises
        dr.ok(0, 0x14, 0, 0, CardSim.login("drcard", "DRTKN"), -1);
        dr.ok(0, 0x14, 0, 0, CardSim.login("drcard", "DRTKN"), -1);
        dr.ok(0, 0x10, 0, 0, CardSim.login("drcard", "DRTKN"), -1);
        return dr;
    }

    @Test
    public void dataRecoveryJob() throws Exception {
        CardSim dr = loggedIn();
        assertEquals(0x9001, CardSim.sw(dr.send(0, 0x10, 0, 0, CardSim.login("drcard", "wrong"), -1)));
        assertEquals(0x9002, CardSim.sw(dr.send(0, 0x10, 0, 0, CardSim.login("nobody", "DRTKN"), -1)));
        dr.ok(0, 0x10, 0, 0, CardSim.login("drcard", "DRTKN"), -1);
        assertArrayEquals(new byte[] {3, 1, 0, 2}, dr.status(0));
        assertEquals("made by a test", new String(CardSim.chop(dr.status(0x30))));
    }

    /** Each card gets the other's credentials, then the public key handshake relayed by the host. */
    static void openPkSession(CardSim dr, CardSim it) {
        byte[] drAuth = CardSim.chop(dr.status(2));
        byte[] drCert = Arrays.copyOfRange(dr.status(3), 1, 129);
        byte[] itAuth = CardSim.chop(it.status(2));
        byte[] itCert = Arrays.copyOfRange(it.status(3), 1, 129);
        it.ok(0, 0x56, 0xFF, 1, drAuth, -1);
        it.ok(0, 0x56, 0xFF, 2, drCert, -1);
        dr.ok(0, 0x56, 0xFF, 1, itAuth, -1);
        dr.ok(0, 0x56, 0xFF, 2, itCert, -1);
        byte[] m1 = CardSim.chop(dr.ok(0, 0x56, 0, 0, new byte[] {(byte) 0xFF}, 0x87));
        byte[] r1 = CardSim.chop(CardSim.data(it.send(m1)));
        byte[] m2 = CardSim.chop(CardSim.data(dr.send(r1)));
        assertArrayEquals(new byte[] {1, (byte) 0x90, 0}, it.send(m2));
    }

    /** The DRTKN's registration with the ITKN, relayed; every step token-wrapped both ways. */
    static byte[] register(CardSim dr, CardSim it) {
        openPkSession(dr, it);
        byte[] msg = CardSim.chop(dr.ok(0, 0x46, 3, 0, DE, 0));
        byte[] r = it.send(msg);
        while (CardSim.sw(r) == 0x9000 && r.length > 3) {
            msg = CardSim.chop(CardSim.data(dr.send(CardSim.chop(CardSim.data(r)))));
            r = it.send(msg);
        }
        return r;
    }

    @Test
    public void registrationWithInternal() throws Exception {
        CardSim dr = loggedIn();
        CardSim it = new CardSim(Internal.class, CardSim.aid(2));
        InternalTest.signing(it);
        assertArrayEquals(new byte[] {0, (byte) 0x90, 0}, register(dr, it));
        assertEquals(0, dr.status(0)[3]);
    }

    /** A second DRTKN gets the next slot: its keys are its own, not a copy of the first's. */
    @Test
    public void secondDrtknRegisters() throws Exception {
        CardSim it = new CardSim(Internal.class, CardSim.aid(2));
        InternalTest.signing(it);
        register(loggedIn(), it);
        assertArrayEquals(new byte[] {1, (byte) 0x90, 0}, register(loggedIn(), it));
    }

    /** A token-wrapped command with a bad MAC is refused and ends the token session. */
    @Test
    public void badTokenMacRefused() throws Exception {
        CardSim dr = loggedIn();
        CardSim it = new CardSim(Internal.class, CardSim.aid(2));
        InternalTest.signing(it);
        openPkSession(dr, it);
        byte[] msg = CardSim.chop(dr.ok(0, 0x46, 3, 0, DE, 0));
        msg[msg.length - 2] ^= 1;
        assertEquals(0x6982, CardSim.sw(it.send(msg)));
        assertEquals(0, it.status(0)[2]);
    }
}

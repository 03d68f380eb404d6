/*
 * Drives an admin card in the "Simulator" terminal through AdminClient. installed() resets,
 * connects, loads, installs, selects and manufactures the card, and status() reads four status
 * bytes. adminJob checks the three login results. It also checks that a challenge answered after
 * login turns the second status byte from 1 to 0. challengeNeedsLoadedUser checks that a challenge
 * gets an answer only right after a successful login.
 */
package com.brilevel.token.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.brilevel.token.CardSim;

/** The admin card (ATKN) through the card reader: manufacture, user, AdminClient's challenge. */
public class AdminTest {

    static AdminClient installed() throws Exception {
        ClientApplet app = ReaderSetup.connect("Simulator");
        AdminClient ac = new AdminClient(app.cardService, app.keyFile);
        ReaderSetup.install(app, ac);
        // Manufacture must succeed before the tests use the card; adminJob reads this string back.
        assertTrue(ac.manufacture(CardSim.signer(), "made by a test"));
        return ac;
    }

    static byte[] status(Client c) throws Exception {
        // P1 0 and Le 4 ask for four bytes; chopStatusWord strips the trailing status word so the
        // result compares with four-element arrays.
        return c.chopStatusWord(c.getStatus((byte) 0, (byte) 4));
    }

    @Test
    public void adminJob() throws Exception {
        AdminClient ac = installed();
        assertEquals("made by a test", ac.getManufacturingString());
        assertEquals(1, ac.genKey()[0]);

        assertEquals(LoginClient.LOGIN_UNKNOWN_USER, ac.authenticate("", "secret"));
        assertEquals(LoginClient.LOGIN_INCORRECT_PASSWORD, ac.authenticate("admin", ""));
        assertEquals(LoginClient.LOGIN_OK, ac.authenticate("admin", "secret"));
        assertArrayEquals(new byte[] {5, 1, 0, 0}, status(ac));

        byte[] local = ac.getLocalPubKey();
        byte[] nonce = new byte[16], salt = new byte[16];
        Arrays.fill(nonce, (byte) 0x3C);
        Arrays.fill(salt, (byte) 0x5A);
        // The range 1 to 134 drops the first byte of the local public key and keeps the next 133
        // bytes.
        byte[] resp = ac.sendChallenge(Arrays.copyOfRange(local, 1, 134), nonce, salt);
        assertTrue(ac.verifyAuthResp(resp, "admin", "secret", salt, nonce));
        assertArrayEquals(new byte[] {5, 0, 0, 0}, status(ac));
    }

    /** A challenge is answered once: the user must be loaded again. */
    @Test
    public void challengeNeedsLoadedUser() throws Exception {
        AdminClient ac = installed();
        ac.genKey();
        byte[] local = Arrays.copyOfRange(ac.getLocalPubKey(), 1, 134);
        // No login has happened yet, so the challenge gets no response and the call returns null.
        assertNull(ac.sendChallenge(local, new byte[16], new byte[16]));
        ac.authenticate("admin", "secret");
        ac.sendChallenge(local, new byte[16], new byte[16]);
        // A second challenge after that single login returns null again.
        assertNull(ac.sendChallenge(local, new byte[16], new byte[16]));
    }
}

package com.brilevel.token.client;

import com.brilevel.token.Admin;
import com.brilevel.token.CardSim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;


import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/** The admin card (ATKN): manufacture, user, challenge-response as AdminClient does it. */
public class AdminTest {

    static AdminClient client(final CardSim card) {
        return new AdminClient(null, "keyfile.properties") {
            public ResponseAPDU send(CommandAPDU cmd) {
                return new ResponseAPDU(card.send(cmd.getBytes()));
            }
        };
    }

    @Test
    public void adminJob() throws Exception {
        CardSim card = new CardSim(Admin.class, CardSim.aid(5));
        card.manufacture(true);
        assertEquals("made by a test", new String(CardSim.chop(card.status(0x30))));
        AdminClient ac = client(card);
        assertEquals(1, ac.genKey()[0]);

        assertEquals(0x9002, CardSim.sw(card.send(0, 0x10, 0, 0, CardSim.login("", "secret"), -1)));
        assertEquals(0x9001, CardSim.sw(card.send(0, 0x10, 0, 0, CardSim.login("admin", ""), -1)));
        card.ok(0, 0x10, 0, 0, CardSim.login("admin", "secret"), -1);
        assertArrayEquals(new byte[] {5, 1, 0, 0}, card.status(0));

        byte[] local = card.status(0x10);
        byte[] nonce = new byte[16], salt = new byte[16];
        Arrays.fill(nonce, (byte) 0x3C);
        Arrays.fill(salt, (byte) 0x5A);
        byte[] resp = ac.sendChallenge(Arrays.copyOfRange(local, 1, 134), nonce, salt);
        assertTrue(ac.verifyAuthResp(resp, "admin", "secret", salt, nonce));
        assertArrayEquals(new byte[] {5, 0, 0, 0}, card.status(0));
    }

    /** A challenge is answered once: the user must be loaded again. */
    @Test
    public void challengeNeedsLoadedUser() throws Exception {
        CardSim card = new CardSim(Admin.class, CardSim.aid(5));
        card.manufacture(true);
        AdminClient ac = client(card);
        ac.genKey();
        byte[] local = Arrays.copyOfRange(card.status(0x10), 1, 134);
        assertNull(ac.sendChallenge(local, new byte[16], new byte[16]));
        card.ok(0, 0x10, 0, 0, CardSim.login("admin", "secret"), -1);
        ac.sendChallenge(local, new byte[16], new byte[16]);
        assertNull(ac.sendChallenge(local, new byte[16], new byte[16]));
    }
}

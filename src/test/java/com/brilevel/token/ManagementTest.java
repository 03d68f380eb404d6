/*
 * Drives the management applet in jcardsim through manufacture, user load and login, and checks
 * the login status words and the status bytes that follow. The same run is repeated under two
 * AIDs, each on a fresh card. Further tests show that selecting the applet again ends the login
 * needed for INS 04, and that a refused user load does not block the next one.
 */
package com.brilevel.token;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The management card (MTKN) under its AID and the old one. */
public class ManagementTest {

    /**
     * Same length as CardSim.aid, and like aid(4) it ends in 4.
     */
    static final byte[] OLD_AID = {(byte) 0xDE, (byte) 0xC8, 0x11, 0, 0x18, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 1, 4};

    @Test
    public void managementJob() throws Exception {
        // A new CardSim per AID, so nothing carries over between the two runs.
        for (byte[] aid : new byte[][] {CardSim.aid(4), OLD_AID}) {
            CardSim card = new CardSim(Management.class, aid);
            card.manufacture(false);
            card.ok(0, 0x54, 1, 1, new byte[16], -1);
            card.ok(0, 0x14, 0, 0, CardSim.login("user", "MTKNMTKN"), -1);
            // A wrong password gives 9001 and an unknown name gives 9002, the codes LoginClient
            // maps to its incorrect-password and unknown-user results.
            assertEquals(0x9001, CardSim.sw(card.send(0, 0x10, 0, 0, CardSim.login("user", "wrong"), -1)));
            assertEquals(0x9002, CardSim.sw(card.send(0, 0x10, 0, 0, CardSim.login("resu", "MTKNMTKN"), -1)));
            card.ok(0, 0x10, 0, 0, CardSim.login("user", "MTKNMTKN"), -1);
            // The length counts the reply data only, since ok strips the status word.
            assertEquals(133, card.ok(4, 0x24, 1, 0, new byte[] {(byte) 0xDE}, 0x87).length);
            assertArrayEquals(new byte[] {4, 1, 0, 2}, card.status(0));
        }
    }

    /** Only the logged-in user resets the card. */
    @Test
    public void debugResetNeedsLogin() throws Exception {
        CardSim card = new CardSim(Management.class, CardSim.aid(4));
        card.manufacture(false);
        card.ok(0, 0x14, 0, 0, CardSim.login("user", "MTKNMTKN"), -1);
        card.ok(0, 0x10, 0, 0, CardSim.login("user", "MTKNMTKN"), -1);
        card.ok(4, 0x24, 1, 0, new byte[] {(byte) 0xDE}, 0x87);
        card.select(CardSim.aid(4));
        // Selecting again has ended the login, so INS 04 is refused and status byte 3 stays 2.
        assertEquals(0x6982, CardSim.sw(card.send(0, 0x04, 0, 0, new byte[] {(byte) 0xDE}, -1)));
        assertEquals(2, card.status(0)[3]);
        card.ok(0, 0x10, 0, 0, CardSim.login("user", "MTKNMTKN"), -1);
        card.ok(0, 0x04, 0, 0, new byte[] {(byte) 0xDE}, -1);
        // After a fresh login the same command goes through and byte 3 drops from 2 to 1.
        assertEquals(1, card.status(0)[3]);
    }

    /** A refused user load leaves no transaction open: the next load works. */
    @Test
    public void refusedUserLoadThenLoad() throws Exception {
        CardSim card = new CardSim(Management.class, CardSim.aid(4));
        byte[] tooLong = CardSim.login("user", "0123456789012345678901234567890123");
        // The password is 34 bytes long; the load is refused with 6722.
        assertEquals(0x6722, CardSim.sw(card.send(0, 0x14, 0, 0, tooLong, -1)));
        card.ok(0, 0x14, 0, 0, CardSim.login("user", "MTKNMTKN"), -1);
    }
}

package com.brilevel.token.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.brilevel.token.CardSim;

import opencard.core.terminal.CommandAPDU;

/** The system card (ITKN) through the card reader: manufacture and the AES channel of Client. */
public class InternalChannelTest {

    static byte[] status(Client c, int p1, int le) throws Exception {
        return c.chopStatusWord(c.getStatus((byte) p1, (byte) le));
    }

    /** A fresh ITKN in SimITKN, manufactured. */
    static InternalClient manufactured() throws Exception {
        ClientApplet app = ReaderSetup.connect("SimITKN");
        InternalClient ic = new InternalClient(app.cardService, app.keyFile);
        ReaderSetup.install(app, ic);
        assertTrue(ic.manufacture(CardSim.signer(), (byte[]) null));
        return ic;
    }

    @Test
    public void internalJob() throws Exception {
        InternalClient ic = manufactured();
        assertEquals(20, ic.getId2().length);
        assertTrue(ic.getManufacturingString().length() > 0);
        assertArrayEquals(new byte[] {2, 0, 0, 1}, status(ic, 0, 4));

        assertEquals(Client.SESSION_ESTABLISHED, ic.establishSecureAES());
        assertEquals(2, status(ic, 0, 4)[1]);
        assertEquals(0x9000, ic.send(new CommandAPDU(new byte[] {0, 0x44, 0, 0, 1, (byte) 0xDE})).sw());
        // createKeys: a seed in the channel
        CommandAPDU cmd = new CommandAPDU(5 + 32 + 1);
        cmd.append(new byte[] {4, 0x24, 0, 0, 32});
        cmd.append(new byte[32]);
        cmd.append((byte) 0);
        assertEquals(0x9000, ic.sendSecureAES(cmd).sw());
        assertEquals(3, status(ic, 0, 4)[3]);
        // the next key set comes back wrapped: 80 bytes and version 1
        byte[] r = ic.send(new CommandAPDU(new byte[] {4, 0x24, 1, 0, 1, (byte) 0xDE, 0})).getBuffer();
        assertEquals(1, ic.receiveSecure(r, (byte) 0x70, (byte) 0, (byte) 0)[80]);
    }

    /**
     * Box init, then boot: the master key goes back to the program only. A boot for a replacement
     * fails on this box (it holds the transport master key) and says so.
     */
    @Test
    public void bootAfterBoxInit() throws Exception {
        InternalClient ic = manufactured();
        ic.sendMessage(new CommandAPDU(ic.getBoxInitMessage()));
        assertNotNull(ic.simpleBoxInit());
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log));
        try {
            assertEquals(InternalClient.BOOT_OK, ic.boxBoot());
        } finally {
            System.setOut(out);
        }
        String mk = Utility.printByteArrayToString(ic.transMasterKey);
        assertFalse(log.toString(), log.toString().contains(mk));
        assertNull(ic.boxBootReplace());
    }
}

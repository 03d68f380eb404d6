package com.brilevel.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.brilevel.token.client.Client;
import com.brilevel.token.client.InternalClient;

import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/** The system card (ITKN) in jcardsim: rules of the AES channel and the applet state. */
public class InternalTest {

    /** 80 key bytes and the key version (P2) 0, which makes the host diversify with getId2. */
    static final byte[] AKS = new byte[81];
    static final byte[] HOST_ID = new byte[20];
    static {
        Arrays.fill(AKS, 0, 80, (byte) 0x46);
        HOST_ID[0] = 0x0D;
        Arrays.fill(HOST_ID, 2, 20, (byte) 0x11);
    }

    static InternalClient client(final CardSim card) {
        return new InternalClient(null, "keyfile.properties") {
            public ResponseAPDU send(CommandAPDU cmd) {
                return new ResponseAPDU(card.send(cmd.getBytes()));
            }
        };
    }

    /** A manufactured Internal card with the AES channel open. */
    static InternalClient opened(CardSim card) throws Exception {
        InternalClient ic = client(card);
        assertTrue(ic.manufacture(CardSim.signer(), AKS));
        assertEquals(Client.SESSION_ESTABLISHED, ic.establishSecureAES(HOST_ID, AKS));
        return ic;
    }

    static CommandAPDU command(int ins, int p1, byte[] data) {
        CommandAPDU c = new CommandAPDU(6 + data.length);
        c.append(new byte[] {0x04, (byte) ins, (byte) p1, 0, (byte) data.length});
        c.append(data);
        c.append((byte) 0);
        return c;
    }

    /** Opened, then initBox, createKeys (seed) and saveMK: the state that signs DRTKNs. */
    static InternalClient signing(CardSim card) throws Exception {
        InternalClient ic = opened(card);
        card.ok(0, 0x44, 0, 0, new byte[] {(byte) 0xDE}, -1);
        assertEquals(0x9000, ic.sendSecureAES(command(0x24, 0, new byte[32])).sw());
        byte[] mk = new byte[17];
        mk[0] = 16;
        assertEquals(0x9000, ic.sendSecureAES(command(0x36, 0, mk)).sw());
        assertEquals(5, card.status(0)[3]);
        return ic;
    }

    /** A refused transition (cancel while unmanufactured) leaves the card UNINITIALIZED. */
    @Test
    public void refusedTransitionKeepsState() throws Exception {
        CardSim card = new CardSim(Internal.class, CardSim.aid(2));
        opened(card);
        assertEquals(0x6F50, CardSim.sw(card.send(4, 0x12, 2, 0x20, new byte[] {(byte) 0xDE}, 0)));
        assertEquals(1, card.status(0)[3]);
    }

    /** A wrapped command with a bad HMAC is refused and closes the channel. */
    @Test
    public void badMacClosesChannel() throws Exception {
        CardSim card = new CardSim(Internal.class, CardSim.aid(2));
        opened(card);
        card.ok(0, 0x44, 0, 0, new byte[] {(byte) 0xDE}, -1);
        byte[] cmd = CardSim.apdu(4, 0x24, 0, 0, new byte[1 + 48 + 20], 0);
        cmd[5] = 1;
        assertEquals(0x6982, CardSim.sw(card.send(cmd)));
        assertEquals(0, card.status(0)[1]);
    }

    /** Initialize update with a key version the card does not hold is refused. */
    @Test
    public void wrongKeyVersionRefused() throws Exception {
        CardSim card = new CardSim(Internal.class, CardSim.aid(2));
        InternalClient ic = client(card);
        assertTrue(ic.manufacture(CardSim.signer(), AKS));
        byte[] other = AKS.clone();
        other[80] = 5;
        assertEquals(Client.SESSION_INIT_UPDATE_FAILED, ic.establishSecureAES(HOST_ID, other));
    }

    /** The AES debug commands encrypt as AES-256 CBC with a zero IV, and decrypt back. */
    @Test
    public void debugAesIsCbcWithZeroIv() throws Exception {
        InternalClient ic = client(new CardSim(Internal.class, CardSim.aid(2)));
        byte[] key = new byte[32], plain = new byte[32];
        for (int i = 0; i < 32; i++) {
            key[i] = (byte) (3 * i);
            plain[i] = (byte) (7 * i);
        }
        ic.sendDebugKey(key);
        byte[] enc = ic.sendDebugEncrypt(plain);
        Cipher jdk = Cipher.getInstance("AES/CBC/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        assertTrue(Arrays.equals(jdk.doFinal(plain), enc));
        assertTrue(Arrays.equals(plain, ic.sendDebugDecrypt(enc)));
    }

    /** Without the AES channel the debug loop (INS 90 P1 4) is refused. */
    @Test
    public void debugLoopNeedsSession() throws Exception {
        CardSim card = new CardSim(Internal.class, CardSim.aid(2));
        card.manufacture(false);
        assertEquals(0x6982, CardSim.sw(card.send(0, 0x90, 4, 6, new byte[] {1}, 0)));
    }

    /** Share start P2 3 answers the fresh nonce after its length byte. */
    @Test
    public void shareStartSendsNonce() throws Exception {
        CardSim card = new CardSim(Internal.class, CardSim.aid(2));
        InternalClient ic = signing(card);
        byte[] mk = new byte[17];
        mk[0] = 16;
        assertEquals(0x9000, ic.sendSecureAES(command(0x36, 1, mk)).sw());
        assertEquals(17, card.ok(0, 0x18, 0, 3, new byte[] {(byte) 0xDE}, 0).length);
    }

    /** Nine DRTKNs with a threshold of 2 make 36 share groups. */
    @Test
    public void shareGroupsOfNine() {
        assertEquals(36, Internal.numShareGroups((byte) 9, (byte) 2));
    }
}

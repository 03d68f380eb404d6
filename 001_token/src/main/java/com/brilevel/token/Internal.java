/*
 * Runs a Java Card applet that keeps RSA keys and key sets for a card and coordinates them with a
 * set of drtkns. APDUs are dispatched in process by instruction byte and by three state machines:
 * the CC session, the token session and the applet state. Handlers cover personalisation, a CC
 * handshake that can switch to a pending new key set, sealing and recovering an MK under the local
 * key, splitting a secret into XOR shares per group of drtkns and recombining shares, and
 * registering drtkns and box-key votes. Persistent arrays (serialized key pairs, key sets, two
 * drtkn list pairs used as active and free) are shared by all handlers, while signWorkSpace and
 * secretShareWorkSpace carry data between the APDUs of a multi-step exchange. Multi-field updates
 * such as committing a key set or swapping the list pairs run inside JCSystem transactions, and
 * most handlers need manufacture modes 0 and 1 to have allocated the arrays first.
 */
package com.brilevel.token;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.CardRuntimeException;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.KeyPair;
import javacard.security.RSAPrivateKey;
import javacard.security.RSAPublicKey;

import visa.openplatform.OPSystem;

/**
 * This applet is the Token applet for the key material and management
 * applications.
 */
public class Internal extends TokenSessionReceiver {

    // APDU param constants
    public static final byte CLA = (byte)0x04;
    /**
     * Instruction whose P1 selects saving a transport MK (P1_GETTRANSMK), setting up the secret
     * share (P1_GETMK) or one of the three box-key steps; process accepts it only once the CC
     * session is in state 2.
     */
    public static final byte INS_SAVEMK = (byte)0x36;
    public static final byte P1_GETTRANSMK = 0x00;
    public static final byte P1_GETMK = 0x01;
    public static final byte P1_GET_BOX_KEY = 0x02;
    public static final byte P1_LOAD_FOREIGN_BOX_KEY = 0x03;
    public static final byte P1_VERIFY_FOREIGN_BOX_KEY = 0x04;
    public static final byte P2_MASTER = 0x00;
    public static final byte P2_SLAVE = 1;

    public static final byte INS_RECEIVE_INIT_UPD = (byte) 0x40;
    public static final byte INS_RECEIVE_EXT_AUTH = (byte) 0x42;
    public static final byte INS_RECEIVE_INIT_BOX = (byte) 0x44;
    public static final byte INS_GET_TKN_DATA = (byte) 0x46;
    /**
     * Dispatched to getSecretShares only in applet state 6 or 10. Its P1 values pick the exchange
     * step, and the P2 values name sub-steps within P1_SECRET_SHARE_START and P1_SECRET_SPECIAL.
     */
    public static final byte INS_GET_SECRET_SHARES = (byte) 0x18;
    public static final byte P1_SECRET_SHARE_START = 0x00;
    public static final byte P1_SECRET_GET_SHARES = 0x01;
    public static final byte P1_SECRET_SPECIAL = (byte)0xff;
    public static final byte P2_SECRET_SPECIAL_START = 0x00;
    public static final byte P2_SECRET_SPECIAL_SIGN = 0x01;
    public static final byte P2_SECRET_SPECIAL_FINISH = 0x02;
    public static final byte INS_SET_SECRET_SHARE_PARAM = 0x16;
    public static final byte INS_SIGN = 0x10;

    /**
     * Six-byte header copied to the start of the replies built by signDRTKN and syncMTKN. Bytes 3
     * to 5 are then overwritten with the sub-command, the mode and the data length, and its length
     * of 6 is where reply data begins.
     */
    static final byte[] HEADER_SEND_DATA = {0, 0x04, 0x46, 0x03, 0x03, 0};
    // UnifiedCard constants
    public static final byte UC_CLA = (byte)0x04;
    /**
     * UC_* values are written into buffer[1..3] before ccWrap so that the wrapped command carries
     * them: UC_INS_CHANGEAKS in sendCryptoAuthKey, UC_INS_MK in getMK, and UC_INS_ECC with
     * UC_P1_LOADPUBKEY in sendForeignBoxKey.
     */
    public static final byte UC_INS_CHANGEAKS = 0x70;
    public static final byte UC_INS_MK = (byte)0x82;
    public static final byte UC_P1_LOADMK = 0x02;
    public static final byte UC_P1_LOAD_TRANS_MK = 0x06;
    public static final byte UC_INS_ECC = (byte) 0x80;
    public static final byte UC_P1_LOADPUBKEY = 0x08;

    // Internal class objects & data
    private byte numDRTKN;
    /**
     * keyPair is the 1024-bit RSA pair, and pubKey and privKey are its own key objects. Loading
     * stored key bytes into them, which most handlers do right before an RSA call, therefore
     * replaces the pair's keys as well.
     */
    private KeyPair keyPair;
    private RSAPublicKey pubKey;
    private RSAPrivateKey privKey;
    /**
     * Serialized auth key pair (133 and 129 bytes), written by manufacture mode 0. It signs
     * secret-share data and drtkn reports and takes part in both token handshake steps.
     */
    private byte[] authPub;
    private byte[] authPriv;
    /**
     * Serialized local key pair, created lazily by createKeys or replaceITKN E5 when it is absent
     * or all zero. saveMK and replaceITKN encrypt MKs with the public half, and getMK and
     * processSign use the private half.
     */
    private byte[] localPub;
    private byte[] localPriv;
    private byte[] drPubKey;
    /**
     * Length of the XOR checksum that encodeMK appends and decodeMK checks.
     */
    private byte MK_CHECK = 4;
    /**
     * Applet life-cycle state. process gates most instructions on its value, and handlers move it
     * with transition(n) calls.
     */
    private InternalStateMachine appletState;
    /**
     * Active drtkn ids (22 bytes per entry) and public keys (133 bytes per entry). The free pair
     * is the other one of drList0/drPubs0 and drList1/drPubs1, and the active and free pairs are
     * exchanged inside transactions.
     */
    private byte[] drtknList;
    private byte[] drtknPubs;
    private byte[] drtknFreeList;
    private byte[] drtknFreePubs;
    /**
     * True between the swap done in receiveDRTKNAuthorization and either the P1 0xFF P2 2 finish
     * in getSecretShares, which keeps the new pair, or receiveAuthorization mode 0x20, which swaps
     * back.
     */
    private boolean drtknSwapped = false;
    private byte[] drList0 = null;
    private byte[] drPubs0 = null;
    private byte[] drList1 = null;
    private byte[] drPubs1 = null;
    static final byte[] HEADER_REPLACE = {0, 0, (byte)0x48, 0, 0, 0};
    /**
     * nonce0 is issued by getSecretShares P1 0 P2 3 and passed to the token handshake in
     * receivePkInitUpdate. nonce1 is passed there too and again in receivePkExtAuth.
     */
    private byte[] nonce0 = new byte[16];
    private byte[] nonce1 = new byte[16];
    /** All-zero IV of the AES debug commands. */
    private byte[] debugIV = new byte[16];
    /**
     * 128-byte nonces handed to both AES handshake steps. reset() zeroes nonceDh, and loopDH
     * overwrites it with a constant.
     */
    private byte[] nonceDh = new byte[128];
    private byte[] nonceGb = new byte[128];
    /**
     * 283 bytes: 155 bytes of signed credential data at 0 and a 128-byte signature at 155, loaded
     * by receivePkInitUpdate. signDRTKN step 5 also uses its start as scratch for the key it
     * verifies.
     */
    private byte[] pkCredentials = null;

    // data for the secret shares
    public static final byte MAX_SECRET_TOTAL = 5;
    /**
     * Upper bounds enforced by checkParams. The drtkn list arrays, the vote array and
     * secretWorkIndex are sized by MAX_SECRET_TOTAL.
     */
    public static final byte MAX_SECRET_THRESHOLD = 3;
    /**
     * Defaults are the maxima, 3 of 5, and are restored whenever new parameters fail checkParams.
     */
    private byte secretShareThreshold = MAX_SECRET_THRESHOLD;
    private byte secretShareTotal = MAX_SECRET_TOTAL;
    /**
     * 384-byte share workspace. While shares are being received it holds a count at index 0 and
     * the combined value. While shares are being distributed it holds the generated shares, and
     * processSign and sendSignedDRTKN use it as scratch.
     */
    private byte[] secretShareWorkSpace;
    /**
     * Length of one share, which is the length of the encoded secret. secretDataLen2 plays the
     * same role for the second secret that replaceITKN collects in drtknPubs.
     */
    private short secretDataLen = 0;
    private short secretDataLen2 = 0;
    /**
     * Slots 0 to threshold-1 hold the current group's drtkn indices, and slots SWI_LASTSHAREINDEX
     * and SWI_NUMSECRETS hold the last share index and the share count. With threshold at most 3
     * these never overlap.
     */
    private byte[] secretWorkIndex = new byte[MAX_SECRET_TOTAL];

    private static final byte SWI_NUMSECRETS = 4;
    private static final byte SWI_LASTSHAREINDEX = 3;
    private byte secretIndex;
    // index into drtkn arrays of the currently selected drtkn.
    private byte drIndex;

    /**
     * 550-byte workspace whose layout follows the SIGN_OFFSET_* constants while a drtkn is stored.
     * Other handlers reuse it for the shared secret and for the box key block.
     */
    private byte[] signWorkSpace;

    /**
     * signWorkSpace layout: auth length at 0 and auth data from 1, a 22-byte id read at 134..155,
     * certificate length 156 and data 157..285, public key length 286 and data 287..420, signature
     * length 421 and data 422..549. signState takes these offsets as progress marks, so checks
     * such as signState < SIGN_OFFSET_CERT enforce the step order, and the negative SIGN_ERROR
     * always fails them.
     */
    public static final short SIGN_ERROR = -1;
    public static final short SIGN_EMPTY = 0;
    public static final short SIGN_OFFSET_AUTH_LEN = 0;
    public static final short SIGN_OFFSET_AUTH = 1;
    public static final short SIGN_OFFSET_AUTH_CERTINFO_ONLY = 134;
    public static final short SIGN_OFFSET_CERT_LEN = 156;
    public static final short SIGN_OFFSET_CERT = 157;
    public static final short SIGN_OFFSET_PUB_LEN = 286;
    public static final short SIGN_OFFSET_PUB = 287;
    public static final short SIGN_OFFSET_SIGN_LEN = 421;
    public static final short SIGN_OFFSET_SIGN = 422;
    public static final short SIGN_WORKSPACE_LEN = 550;
    /**
     * Marks a secret-share run. It is negative like SIGN_ERROR, so signDRTKN's progress checks
     * fail while it is set, and non-zero, so reset() wipes the workspaces.
     */
    public static final short SIGN_SECRETSHARE = (short) -2;

    // states reported when sending the signed drtkn
    public static final byte SEND_SIGN_STATE_READY = 0; // data ready
    public static final byte SEND_SIGN_STATE_NODATA = 1; // no data has been received
    public static final byte SEND_SIGN_STATE_ERROR = 2; // error occurred while trying to sign
    public static final byte OLD_SIGN_EMPTY = 0;
    public static final byte OLD_SIGN_INFO_OK = 1;
    public static final byte OLD_SIGN_PUB_OK = 2;
    public static final byte OLD_SIGN_SIG_OK = 3;
    public static final byte OLD_SIGN_SIG_BAD = 4;
    /**
     * Progress marker for signWorkSpace; it holds one of the SIGN_* values.
     */
    private short signState = 0;
    // set when verifyOldCert has been successfully completed
    private boolean oldItknOk = false;
    /**
     * Bit set chosen in replaceITKN E4 from the RECOVER_LOADAKS_* values; E5 tests its
     * RECOVER_LOADAKS_CC bit.
     */
    private byte loadOldAKS = 0;
    // bits for loadOldAKS
    public static final byte RECOVER_LOADAKS_NONE = 0x00;
    public static final byte RECOVER_LOADAKS_MTKN = 0x01;
    public static final byte RECOVER_LOADAKS_CC = 0x02;

    /**
     * Set when sendCryptoAuthKey generates a new CC key set, and cleared when externalAuthenticate
     * commits it. While set, later calls resend the pending set instead of generating another.
     */
    private boolean newCCAKS = false;
    /**
     * Initial CC key set from manufacture. It is written once and copied into aks each time
     * manufacture P1 1 P2 2 runs.
     */
    private byte[] iaks;
    private byte[] extraId;
    private byte[] foreignId;

    public static final byte ANCESTOR_OK = 0;
    public static final byte ANCESTOR_WRONG_TYPE = 1;
    public static final byte ANCESTOR_WRONG_UNKNOWN = 2;

    /**
     * Shared static scratch, passed in full to both AES handshake steps.
     */
    public static final short AUTH_TEMP_LENGTH = 362;
    public static final byte[] authTemp = new byte[AUTH_TEMP_LENGTH];

    /**
     * Scratch for the RSA helpers and for unwrapping; every RSA call receives it with a length of
     * 256.
     */
    private byte[] tempSpace = new byte[256];
    /**
     * One byte per drtkn slot, set to 1 by verifyForeignBoxKey when that drtkn's signature over
     * the box key verifies.
     */
    private byte[] drtknVotes = new byte[MAX_SECRET_TOTAL];
    /**
     * Key set version the CC chose in initializeUpdate. externalAuthenticate commits the pending
     * set only when this equals the next version.
     */
    private byte whichKeyVersion;
    /**
     * 20-byte digest of the encoded secret. setUpSecretShare writes it, getSecretShares P1 0xFF P2
     * 1 signs it together with the secret, and P2 2 wipes it.
     */
    private byte[] mkSignData = new byte[20];

    /**
     * Positions of the four status bytes that getStatus writes for any mode it does not list.
     */
    public static final byte STATUS_OFFSET_APPLET_TYPE = 0;
    public static final byte STATUS_OFFSET_CC_SESSION = 1;
    public static final byte STATUS_OFFSET_TKN_SESSION = 2;
    public static final byte STATUS_OFFSET_APPLET_STATE = 3;

    KeyPair kp2 = null;
    /**
     * Counter written and then advanced by sendTknId, starting at 1.
     */
    byte drTknId = 1;

    /**
     * Default constructor for an applet.
     */
    private Internal() {
        // Calls only the superclass constructor and does not register the instance; install uses
        // the other constructor.
        super((byte) 2);
    }

    /**
     * Main constructor for an applet. Initializes the required RAM objects
     * using JCSystem.makeTransientByteArray and the key objects.
     */
    private Internal(byte[] bArray, short bOffset, byte bLength) {
        super((byte) 2);

        // sessionState tracks the CC session. initializeUpdate moves it to 0, a good
        // externalAuthenticate moves it to 2 and a failed one to 1, and process requires 2 for the
        // keyed commands.
        sessionState = new ReceiverSessionStateMachine();
        // These session buffers are CLEAR_ON_DESELECT, so the derived data, session keys and MAC
        // chain are lost on each deselect.
        derivedSessionData = JCSystem
                .makeTransientByteArray((short) 32, JCSystem.CLEAR_ON_DESELECT);
        sessionKey = JCSystem.makeTransientByteArray((short) 32, JCSystem.CLEAR_ON_DESELECT);
        macSessKey = JCSystem.makeTransientByteArray((short) 20, JCSystem.CLEAR_ON_DESELECT);
        previousMAC = JCSystem.makeTransientByteArray((short) 16, JCSystem.CLEAR_ON_DESELECT);

        // aks has room for two 80-byte key sets. Handlers pass aksOffset, or
        // incrementAksOffset(aks, aksOffset, 80) for a pending next version, to choose between
        // them.
        aks = new byte[80 * 2];
        iaks = new byte[80];

        extraId = new byte[20];
        // extraId is the 16 bytes of certInfo starting at offset 1, followed by 4 random bytes,
        // and is fixed at install. getStatus mode 32 returns it, and initializeUpdate passes it to
        // the AES handshake.
        Util.arrayCopy(certInfo, (short) 1, extraId, (short) 0, (short) 16);
        getRandom(extraId, (short) 16, (short) 4);
        foreignId = new byte[20];

        // Both the CC set and the token set start at version 0. manufacture P1 1 P2 2 loads the
        // initial CC set and resets its version to 0 again.
        keySetVersion = 0x00;
        aksOffset = 0;

        super.tokenKeySetVersion = 0x00;
        super.tokenAksOffset = 0;
        super.tokenAks = new byte[32];

        // Only the key objects are created here. createKeyPair fills them in manufacture mode 0,
        // in createKeys and in replaceITKN.
        keyPair = new KeyPair(KeyPair.ALG_RSA, (short) 1024);
        pubKey = (RSAPublicKey) keyPair.getPublic();
        privKey = (RSAPrivateKey) keyPair.getPrivate();
        numDRTKN = 0;

        // Both workspaces stay null until manufacture P1 1 P2 2 allocates them, so every handler
        // that uses them requires that step to have run.
        appletState = new InternalStateMachine();
        secretShareWorkSpace = null;
        signWorkSpace = null;

        // bArray[bOffset] is the AID length and the AID follows it, the standard layout of install
        // parameters; register uses that AID for this instance.
        register(bArray, (short) (bOffset + 1), bArray[bOffset]);
    }

    /**
     * Check that the secret sharing attributes are valid.
     */
    boolean checkParams(byte total, byte thresh) {
        // Accepted pairs have 2 <= thresh <= 3 and thresh <= total <= 5. For example, (total 5,
        // thresh 3) passes, (2, 3) fails because total < thresh, and (4, 1) fails because thresh
        // <= 1. On a false result, callers restore the defaults 3 and 5 and throw 6984.
        if (total < thresh || thresh <= 1 || thresh > MAX_SECRET_THRESHOLD
                || total > MAX_SECRET_TOTAL || total < 0 || thresh < 0) {
            return false;
        }
        return true;
    }

    /**
     * Counts the entries equal to 1 from offset up to, but not including, index len, so len is an
     * end index rather than a count; every caller passes 0 and the array length. Any value other
     * than 1 counts as no vote.
     */
    short countVotes(byte[] votes, short offset, short len) {
        short vote = 0;
        while (offset < len) {
            if (votes[offset] == 1) {
                vote++;
            }
            offset++;
        }
        return vote;
    }

    /**
     * Function used to create the RSA keys for the unit, if none are loaded yet.
     */
    void createKeys(APDU apdu, boolean receiveSeed) {

        // With a seed expected, the command is CC-wrapped and unwrapped into tempSpace; otherwise
        // tokenUnwrap is used. The only call in process passes true.
        byte[] buffer = null;
        if (receiveSeed) {
            buffer = unwrap(apdu, tempSpace, (short) 0, (short) 256);
        } else {
            buffer = tokenUnwrap(apdu);
        }
        short koffset = aksOffset;

        // seed the random generator with the received data
        if (receiveSeed) {
            // 32 bytes starting at offset 5, the first data byte, are passed to setRandom before
            // the key generation below.
            setRandom(buffer, (short) 5, (short) 32);
        }

        /* check here if we already have a key loaded up */
        boolean emptykey = false;
        // A key counts as absent when localPriv is null or all 129 bytes are zero. debugReset
        // leaves it zero, so a key is generated again after a reset, while an existing non-zero
        // key is kept.
        if (localPriv != null) {
            emptykey = true;
            for (short i = 0; i < 129; i++) {
                if (localPriv[i] != 0x00) {
                    emptykey = false;
                    break;
                }
            }
        } else {
            emptykey = true;
            // The sizes match the serialized forms written by sendPub (133 bytes) and sendPriv
            // (129 bytes), the same sizes as authPub and authPriv.
            localPub = new byte[133];
            localPriv = new byte[129];
        }

        if (emptykey) {
            // Both halves are cleared before createKeyPair fills them, and the generated key is
            // then saved as bytes in localPub and localPriv.
            keyPair.getPublic().clearKey();
            keyPair.getPrivate().clearKey();
            createKeyPair(keyPair, pkCredentials, drtknFreePubs);
            sendPub((RSAPublicKey) keyPair.getPublic(), localPub, (short) 0);
            sendPriv((RSAPrivateKey) keyPair.getPrivate(), localPriv,
                    (short) 0, false);
        }

        if (receiveSeed) {
            // updatingMTKN marks that the next token key set is pending. It is set inside a
            // transaction; encodeMK then sends the next token set, and signDRTKN or replaceITKN E6
            // later commits it and clears the flag.
            JCSystem.beginTransaction();
            updatingMTKN = true;
            JCSystem.commitTransaction();

            // With a seed, the applet moves to state 1 unless it is already in state 3; without a
            // seed it moves to state 10.
            if (appletState.getCurrentState() != 3) {
                appletState.transition((short) 1);
            }
            return;
        }
        appletState.transition((short) 10);
    }

    /**
     * Breaks up the input field into the given number of XOR shares, stored
     * one after the other in the tempspace provided.
     */
    short createSecretShares(byte[] input, short inOff, short inLen,
            byte parts, byte[] tempspace, short tOff) {

        // Layout in tempspace from tOff: (parts-1) random shares of inLen bytes each, then the
        // last share, so parts*inLen bytes must fit. The XOR of all the parts equals the input.
        // Callers pass the threshold, which checkParams keeps at 2 or more.
        short offset = tOff;

        // inLen is the length of each "share" of the input.
        parts--;
        // parts was decremented, so this loop fills only the random shares.
        for (short part = 0; part < parts; part++) {
            getRandom(tempspace, offset, inLen);
            offset += inLen;
        }

        // create the last share
        Util.arrayCopyNonAtomic(tempspace, tOff, tempspace, offset, inLen);
        // The last share starts as a copy of the first random share. The loop XORs every remaining
        // random byte into it, wrapping offset back to lastShareStart after each inLen bytes.
        // Example with inLen 4, parts 3 and tOff 0: randoms r0 at 0-3 and r1 at 4-7, the last
        // share at 8-11 becomes r0 ^ r1, and after the input loop it is r0 ^ r1 ^ input.
        short lastShareStart = offset;
        short lastShareEnd = (short) (offset + inLen);
        short marker = (short) (tOff + inLen);
        // run through the stored random values and seed the last share
        while (marker < lastShareStart) {
            if (offset == lastShareEnd) {
                offset = lastShareStart;
            }
            tempspace[offset] ^= tempspace[marker];
            marker++;
            offset++;
        }
        // now have a temporary share stored with the random shares.  Add in
        // the input data
        marker = inOff;
        offset = lastShareStart;
        while (offset < lastShareEnd) {
            tempspace[offset] ^= input[marker];
            offset++;
            marker++;
        }

        // Returns the length of one share, not the total. Callers step through shares with
        // multiples of it, as getSecretShares does with whichPart * secretDataLen.
        return inLen;
    }

    /**
     * Returns the applet to a pre-key state: counts, list pointers, local private key bytes, the
     * CC key set and all versions are reset, and the applet state machine is reset. process
     * dispatches it on INS 0x04 with no session or state check.
     */
    void debugReset(APDU apdu) {
        apdu.setIncomingAndReceive();

        numDRTKN = 0;
        // drList0/drPubs0 become the active pair again, the same choice manufacture mode 0 makes.
        drtknList = drList0;
        drtknPubs = drPubs0;
        drtknFreeList = drList1;
        drtknFreePubs = drPubs1;
        drtknSwapped = false;
        if (localPriv != null) {
            // The three fills leave localPriv all zero, which createKeys and replaceITKN treat as
            // no key, so a fresh local key pair is generated the next time one is needed.
            Util.arrayFillNonAtomic(localPriv, (short) 0,
                    (short) localPriv.length, (byte) 0x00);
            Util.arrayFillNonAtomic(localPriv, (short) 0, (short) localPriv.length,
                    (byte) 0xFF);
            Util.arrayFillNonAtomic(localPriv, (short) 0, (short) localPriv.length,
                    (byte) 0x00);
        }
        keySetVersion = 0;
        aksOffset = 0;
        Util.arrayFillNonAtomic(aks, (short) 0, (short) aks.length, (byte) 0x00);

        super.tokenKeySetVersion = 0x00;
        super.tokenAksOffset = 0x00;

        // The four drtkn arrays are allocated together in manufacture mode 0, so a non-null
        // drList0 means all four exist.
        if (drList0 != null) {
            Util.arrayFillNonAtomic(drList0, (short) 0, (short) drList0.length,
                    (byte) 0x00);
            Util.arrayFillNonAtomic(drPubs0, (short) 0, (short) drPubs0.length,
                    (byte) 0x00);
            Util.arrayFillNonAtomic(drList1, (short) 0, (short) drList1.length,
                    (byte) 0x00);
            Util.arrayFillNonAtomic(drPubs1, (short) 0, (short) drPubs1.length,
                    (byte) 0x00);
        }

        appletState.reset();
        // The no-argument debugReset runs after this applet's own fields are cleared.
        debugReset();
    }

    /**
     * Verify the checksum of an encoded master key and clear it.
     */
    private short decodeMK(byte[] buffer, short start) {
        // Expected layout from start: MK length L, L MK bytes, additional length A, A bytes, then
        // the 4-byte checksum written by encodeMK. 4 spare bytes must follow it, because the check
        // value is recomputed there. Example: L = 2 and A = 0 give mklen 3, then 3 + 0 + 1 + 4 =
        // 8, so the stored checksum is at start+4..start+7 and the recomputed one at
        // start+8..start+11. The result includes the checksum.
        short mklen = (short)((short)(0xff & buffer[start]) + 1);
        short addLen = (short)(0xff & buffer[(short)(mklen + start)]);
        mklen += addLen + 1 + MK_CHECK;
        short mkEndOffset = (short)(mklen + start);
        short i;
        short offset;
        // The recomputed checksum is the XOR of the covered bytes folded into 4 columns, with byte
        // k landing in column (k - start) % 4. The inner bound stops the last partial group before
        // the stored checksum.
        for (i = 0; i < MK_CHECK; i++) {
            buffer[(short) (mkEndOffset + i)] = (byte) 0x00;
        }
        for (offset = start; offset < (short) (mkEndOffset - MK_CHECK); offset += MK_CHECK) {
            for (i = 0; i < MK_CHECK
                    && (short) (i + offset) < (short) (mkEndOffset - MK_CHECK); i++) {
                buffer[(short) (mkEndOffset + i)] ^= buffer[(short) (i + offset)];
            }
        }
        // A mismatch throws 6A80. On a match the recomputed bytes are zeroed, and the stored
        // checksum stays in place.
        if (Util.arrayCompare(buffer, (short) (mkEndOffset - MK_CHECK), buffer,
                mkEndOffset, (short) MK_CHECK) != 0) {
            ISOException.throwIt((short) 0x6A80);
        }
        Util.arrayFillNonAtomic(buffer, mkEndOffset, (short) MK_CHECK, (byte) 0x00);
        return mklen;
    }

    /**
     * RAM-side state and the workspaces are cleared before the superclass deselect runs; select
     * performs the same clearing.
     */
    public void deselect() {
        reset();
        super.deselect();
    }

    /**
     * Builds, in place after an MK of the form [L][L bytes] at start, an additional block [A][CC
     * key set?][token key set?][32 random bytes?] and a 4-byte XOR checksum. It returns the total
     * length including the checksum, and the buffer must have room for all of it.
     */
    private short encodeMK(byte[] buffer, short start, boolean sendcc, boolean sendmtkn, boolean sendSeed) {
        short mklen = (short)((short)(0xff & buffer[start]) + 1);
        short orgEnd = (short)(start + mklen);
        // offset skips the byte at orgEnd, which receives the additional length once the parts are
        // appended.
        short offset = (short)(orgEnd + 1);

        if(sendcc){
            // The CC set goes out with its current offset and version. The token set below instead
            // uses the pending next version while updatingMTKN is set.
            offset += sendAKS(buffer, offset, aks, aksOffset, keySetVersion, (short) 80);
        }
        if(sendmtkn){
            if(updatingMTKN){
                offset += sendAKS(buffer, offset, tokenAks,
                               incrementAksOffset(tokenAks, tokenAksOffset, (short) 32),
                               incrementAKSVersion(tokenKeySetVersion));
            }else{
                offset += sendAKS(buffer, offset, tokenAks, tokenAksOffset, tokenKeySetVersion);
            }
        }
        if (sendSeed) {
            // When shares of such an encoding are recombined, replaceITKN E5 passes these 32
            // bytes, found after the additional-length byte, to setRandom.
            getRandom(buffer, offset, (short) 32);
            offset += 32;
        }

        // Example: L = 16 with only the seed gives A = 32 at orgEnd and mklen = 17 + 1 + 32 = 50
        // before the checksum, or 54 after it.
        buffer[orgEnd] = (byte)(offset - orgEnd - 1);
        mklen = (short)(offset - start);
        // now add in the checksum
        short mkEndOffset = offset;
        short i;
        for (i = 0; i < MK_CHECK; i++) {
            buffer[(short) (mkEndOffset + i)] = (byte) 0x00;
        }
        // Uses the same column fold as decodeMK, over every byte from start up to the checksum, so
        // decodeMK on this output recomputes an equal value.
        for (offset = start; offset < mkEndOffset; offset += MK_CHECK) {
            for (i = 0; i < MK_CHECK && (short) (i + offset) < mkEndOffset; i++) {
                buffer[(short) (mkEndOffset + i)] ^= buffer[(short) (i + offset)];
            }
        }

        mklen += MK_CHECK;
        return mklen;
    }

    /**
     * externalAuthenticate method. process the receipt of Session Keys etc.
     */
    protected void externalAuthenticate(APDU apdu) {
        apdu.setIncomingAndReceive();
        byte[] buffer = apdu.getBuffer();
        // Lc must be 0xBC. Otherwise the CC session drops to state 1 and 6700 is thrown before any
        // cryptography runs.
        if(buffer[4] != (byte) 0xBC){
            sessionState.transition((short) 1);
            ISOException.throwIt((short) 0x6700);
        }
        // The state is read before authentication because a failure below moves states 7 and 3 to
        // state 2.
        byte astate = appletState.getCurrentState();
        // authenticate the incoming signed message
        if (externalAuthenticateAES(buffer, derivedSessionData, nonceDh, nonceGb, foreignId,
                aks, usingAksOffset, sessionKey, macSessKey, previousMAC,
                seqNumber, authTemp, (short) 0, (short) authTemp.length)) {
            // externalAuthenticateAES checks the message with the key set slot chosen in
            // initializeUpdate (usingAksOffset) and the buffers shared with that step. On success
            // the security level comes from P1 and the CC session becomes 2, which unlocks the
            // keyed instructions in process.
            secLevel = buffer[2];
            sessionState.transition((short) 2);
            // Inside here, we'll store the CC keys
            if ((astate == 7 || astate == 3)
                    && whichKeyVersion == incrementAKSVersion(keySetVersion)) {
                // The pending set is committed only in state 7 or 3, and only when the CC
                // authenticated with the next version. The commit, the move to state 1, the
                // version bump and the clearing of newCCAKS share one transaction. Example:
                // keySetVersion 5 with P2 6 in initializeUpdate makes whichKeyVersion 6, so the
                // set is committed and the version becomes 6.
                JCSystem.beginTransaction();
                // commit the update now that the new CC info is in use
                aksOffset = commitAKS(aks, aksOffset, (short) 80);
                appletState.transition((short) 1);
                keySetVersion = incrementAKSVersion(keySetVersion);
                newCCAKS = false;
                JCSystem.commitTransaction();
            }
            buffer[0] = 0;
            apdu.setOutgoingAndSend((short) 0, (short) 1);
            return;
        }
        // A failed check returns the CC session to 1, moves states 7 and 3 to 2, and answers 6300.
        sessionState.transition((short) 1);
        if(astate == 7 || astate == 3){
           appletState.transition((short) 2);
        }
        ISOException.throwIt((short) 0x6300);
    }

    /**
     * Returns n! by repeated multiplication in a short: 0 and 1 both give 1, and 4 gives 4 * 3 * 2
     * = 24. Only results up to 7! = 5040 fit, since 8! = 40320 exceeds 32767.
     */
    public static short factorial(short n) {
        if (n == 0) {
            return 1;
        }
        short retval = n;
        n--;
        while (n > 1) {
            retval *= n;
            n--;
        }
        return retval;
    }

    /**
     * Decrypts an MK that saveMK or replaceITKN encrypted with the local public key and checks its
     * encoding. It returns only [L][MK], re-wrapped for the CC as a UC_INS_MK command, and is
     * dispatched under INS 0x38 once the CC session is keyed.
     */
    void getMK(APDU apdu) {
        byte[] buffer = apdu.getBuffer();

        byte p1 = buffer[2];
        // P1 is copied into the outgoing command as its P1, so only the two CC load variants are
        // accepted.
        if (p1 != UC_P1_LOADMK && p1 != UC_P1_LOAD_TRANS_MK){
            ISOException.throwIt((short) 0x6B00);
        }
        apdu.setIncomingAndReceive();
        // The local private key is loaded from its stored bytes in two calls and cleared straight
        // after the RSA decryption.
        receivePriv(localPub, (short)0, privKey, true);
        receivePriv(localPriv, (short)0, privKey, false);
        rsaDecrypt(buffer, (short) 5, (short)(0xff & buffer[4]),
                   privKey, tempSpace, (short) 0, (short) 256);
        privKey.clearKey();
        // decodeMK throws 6A80 on a bad checksum; its length result is then replaced by the
        // MK-only length on the next line.
        short len = decodeMK(buffer, (short) 5);
        len = (short)((short)(0xff & buffer[5]) + 5 + 1);  /* length including len byte */
        // With L = 16 the MK ends at index 21, so len is 22. Every byte from 22 to the end of the
        // buffer, which includes the additional block and checksum, is zeroed, and len then drops
        // to 17.
        Util.arrayFillNonAtomic(buffer, len, (short)(buffer.length - len),(byte)0x00);
        len -= 5;
        Util.arrayCopyNonAtomic(buffer, (short) 5, buffer, (short) 5, len);
        // fix up message for ccWrap
        buffer[1] = UC_CLA;
        buffer[2] = UC_INS_MK;
        buffer[3] = p1;
        buffer[4] = 0;
        len += 4; // add back the header len
        len += ccWrap(buffer, len, tempSpace, (short) 0, (short) tempSpace.length);
        buffer[0] = (byte)len;
        // A fixed 240 bytes go out whatever the wrapped length; byte 0 holds how many of them are
        // meaningful.
        apdu.setOutgoingAndSend((short) 0, (short)240);
    }

    /**
     * Process a get secret shares call
     */
    void getSecretShares(APDU apdu) {
        // Distributes the secret in signWorkSpace to the drtkns as XOR shares. P1 0 answers drtkn
        // lookups and issues nonce0, P1 1 hands out one encrypted share per call, and P1 0xFF
        // prepares, signs and finishes a secret-share run.
        apdu.setIncomingAndReceive();
        byte[] buffer = apdu.getBuffer();

        byte p1 = buffer[2];
        byte p2 = buffer[3];
        // reply length, if needed
        short dataLen = 0;
        short i = 0;
        // branch on p1
        if (p1 == P1_SECRET_SHARE_START) {
            // Only the first secretShareTotal 22-byte entries of the active list are searched.
            // drIndex records the match, or -1, for the P2 1 check that follows.
            if (p2 == P2_SECRET_SPECIAL_START) {
                // look for the drtkn in the list
                drIndex = -1;
                for(i = 0; i < secretShareTotal; i++){
                    if(Util.arrayCompare(drtknList, (short) (i * 22),
                                         buffer, (short) 5, (short) 22) == 0){
                        drIndex = (byte) i;
                        break;
                    }
                }
                if (drIndex == -1) {
                    buffer[0] = 0x00; // not found in list
                } else {
                    buffer[0] = 0x01; // found in list
                }
            } else if (p2 == P2_SECRET_SPECIAL_SIGN) {
                // The answer is 1 only when P2 0 found a drtkn and its stored 133-byte public key
                // equals the one sent.
                buffer[0] = 0x00;
                // see if the drtkn sent is the drtkn asked to sign with.
                if (drIndex != -1
                        && Util.arrayCompare(drtknPubs, (short) (drIndex * 133),
                                buffer, (short) 5, (short) 133) == 0) {
                    buffer[0] = 0x01;
                }
            } else if (p2 == P2_SECRET_SPECIAL_FINISH) {
                buffer[0] = 0x01;
            } else if(p2 == P2_SECRET_SPECIAL_START + 3){
                // P2 3 issues a fresh nonce0, which receivePkInitUpdate later passes to the token
                // handshake.
                getRandom(nonce0, (short) 0, (short) nonce0.length);
                buffer[0] = (byte) nonce0.length;
                Util.arrayCopyNonAtomic(nonce0, (short) 0,buffer, (short) 1, (short) nonce0.length);
                apdu.setOutgoingAndSend((short) 0, (short) (1 + nonce0.length));
                return;
            } else {
                ISOException.throwIt((short) 0x6B00);
            }
            // send the reply
            apdu.setOutgoingAndSend((short) 0, (short) 1);
            return;
        } else {
            if (p1 == P1_SECRET_GET_SHARES) {
                // going to return secret share information
                if (p2 == P2_SECRET_SPECIAL_START) {
                    // P2 0 restarts the run: counters and the share area are cleared, the share
                    // count becomes groups times threshold, and the last index becomes -1 so that
                    // index 0 passes the order check. With total 5 and threshold 3 that is 10
                    // groups and 30 shares, and an index of 30 or more throws 0x6F00 plus 30, that
                    // is 0x6F1E.
                    secretIndex = 0;
                    Util.arrayFillNonAtomic(secretWorkIndex, (short) 0,
                            (short) secretWorkIndex.length, (byte) 0x00);
                    Util.arrayFillNonAtomic(secretShareWorkSpace, (short) 0,
                            (short) secretShareWorkSpace.length, (byte) 0x00);
                    // store total number of shares
                    secretWorkIndex[SWI_NUMSECRETS] = (byte) (numShareGroups(secretShareTotal,
                            secretShareThreshold) * secretShareThreshold);
                    // set last share index to -1.
                    secretWorkIndex[SWI_LASTSHAREINDEX] = (byte) -1;
                } else if (p2 >= (0xff & secretWorkIndex[SWI_NUMSECRETS])) {
                    // exceeded the allowed index
                    ISOException.throwIt((short) (0x6F00 + secretWorkIndex[SWI_NUMSECRETS]));
                }
                // let j be the last share sent, then j <= p2 <= j+1.
                if (p2 < secretWorkIndex[SWI_LASTSHAREINDEX]
                        || p2 > (byte) (secretWorkIndex[SWI_LASTSHAREINDEX] + 1)) {
                    // P2 must equal the last index sent, which resends that share, or the next
                    // index. Skipping ahead or going further back throws 6B00.
                    ISOException.throwIt((short) 0x6B00);
                }
                // at the start of each group, step to the next combination of
                // threshold drtkns out of the total and create new shares
                byte whichPart = (byte) (p2 % secretShareThreshold);
                if (whichPart == 0 && p2 != secretWorkIndex[SWI_LASTSHAREINDEX]) {
                    // The group's combination of drtkn indices lives in
                    // secretWorkIndex[0..threshold-1], and index 0 starts at {0, 1, ...,
                    // threshold-1}.
                    if(p2 == 0){
                        // reset
                        for (i = 0; i < secretShareThreshold; i++) {
                            secretWorkIndex[i] = (byte) i;
                        }
                    }else{
                        // Steps to the next combination in lexicographic order: bump the rightmost
                        // index that can still grow (index i may reach total - threshold + i),
                        // then set each later index to its left neighbour plus one. Example with
                        // total 5 and threshold 3: {0,1,4} steps to {0,2,3}, and {1,2,4} to
                        // {1,3,4}.
                        for (i = (short) (secretShareThreshold - 1); i >= 0; i--) {
                            secretWorkIndex[i]++;
                            if (secretWorkIndex[i] <= (short) (secretShareTotal - secretShareThreshold + i)) {
                                break;
                            }
                        }
                        for (i++;i < secretShareThreshold; i++) {
                            secretWorkIndex[i] = (byte) (secretWorkIndex[(short) (i - 1)] + 1);
                        }
                    }
                    // New random shares of the secret in signWorkSpace overwrite the previous
                    // group's shares in secretShareWorkSpace; threshold * secretDataLen bytes must
                    // fit in its 384 bytes.
                    createSecretShares(signWorkSpace, (short) 0, secretDataLen, secretShareThreshold, secretShareWorkSpace, (short) 0);
                }
                // replace the last share index
                secretWorkIndex[SWI_LASTSHAREINDEX] = p2;
                // The share goes to the drtkn at this position of the combination and is encrypted
                // under that drtkn's stored public key.
                short realDRTKNIndex = (short) (0xff & secretWorkIndex[whichPart]);
                receivePub(drtknPubs, (short)(realDRTKNIndex * 133), pubKey);
                // grab the share
                Util.arrayCopyNonAtomic(secretShareWorkSpace, (short) (whichPart * secretDataLen),
                        buffer, (short) (1), secretDataLen);
                // The share is encrypted together with a leading length byte. dataLen is the value
                // rsaEncrypt returns plus the 1 + secretDataLen plain bytes, which matches how
                // saveMK adds rsaEncrypt's result to the plain length.
                buffer[0] = (byte)secretDataLen;
                dataLen = (short)(rsaEncrypt(buffer, (short) 0, (short) (secretDataLen + 1),
                                             pubKey, tempSpace, (short) 0, (short) 256) + 1 + secretDataLen);
                // make room for the drtkn ids in front of the encrypted share
                Util.arrayCopyNonAtomic(buffer, (short) 0, buffer,
                        (short) (1 + (secretShareThreshold * 22)),
                        dataLen);
                // add in the drTKNs
                short offset = 1;
                // The encrypted block was moved up past threshold 22-byte slots. The recipient's
                // id fills the first slot and the other members of the group follow in order,
                // skipping the recipient, so the reply is [length][recipient id][other
                // ids][encrypted share].
                Util.arrayCopyNonAtomic(drtknList,
                        (short) (realDRTKNIndex * 22),
                        buffer, offset, (short) 22);
                offset += 22;

                for (i = 0; i < secretShareThreshold; i++) {
                    short realIndex = (short) (0xff & secretWorkIndex[i]);
                    if (realIndex == realDRTKNIndex) {
                        continue;
                    }
                    Util.arrayCopyNonAtomic(drtknList,
                            (short) (realIndex * 22),
                            buffer, offset, (short) 22);
                    offset += 22;
                }
                // Example: threshold 3 places the ids at 1..66, so offset is 67 and the reply is
                // 67 + dataLen bytes, with byte 0 holding that total minus one.
                dataLen += offset;
                buffer[0] = (byte)(dataLen - 1);
                apdu.setOutgoingAndSend((short) 0, dataLen);
                return;
            }
            if (p1 == P1_SECRET_SPECIAL) {
                // Starts a run over the CC key set: [len][cert info] is written at
                // signWorkSpace[0] and encoded by encodeMK with the CC set appended. That encoded
                // length becomes secretDataLen, the length of each share. The non-zero signState
                // makes reset() wipe the workspaces on deselect.
                if (p2 == P2_SECRET_SPECIAL_START) {
                    signState = SIGN_SECRETSHARE;
                    short offset = 1;
                    dataLen = sendCertInfo(signWorkSpace, offset);
                    signWorkSpace[0] = (byte)dataLen;
                    offset += dataLen;
                    dataLen = encodeMK(signWorkSpace, (short) 0, true, false, false);
                    secretDataLen = dataLen;
                    dataLen = (short) sendSecretShareParams(buffer, (short) 0);
                    apdu.setOutgoingAndSend((short) 0, dataLen);
                    return;
                }
                if (p2 == P2_SECRET_SPECIAL_SIGN) {
                    /* ensure that the hash isn't all zeros.  If it is, throw an error */
                    for (i = 0; i < 20 && mkSignData[i] == 0x00; i++) {
                    }
                    // The signature covers the encoded secret followed by the 20-byte digest from
                    // setUpSecretShare. An all-zero digest, the value before setUpSecretShare runs
                    // and after P2 2, throws 6F80.
                    if (i >= 20) {
                        ISOException.throwIt((short) 0x6F80);
                    }

                    // The auth private key is loaded from its stored bytes. mkSignData is appended
                    // right after the secret in signWorkSpace so both are signed in one call, and
                    // buffer[0] holds the signature length.
                    receivePriv(authPub, (short) 0, privKey, true);
                    receivePriv(authPriv, (short) 0, privKey, false);
                    Util.arrayCopyNonAtomic(mkSignData, (short)0, signWorkSpace, secretDataLen, (short)mkSignData.length);
                    buffer[0] = (byte)asymSign(signWorkSpace, (short) 0, (short)(secretDataLen + mkSignData.length),
                                               buffer, (short) 1, privKey, tempSpace, (short)0, (short)256);
                    apdu.setOutgoingAndSend((short) 0, (short)240);
                    return;
                }
                // Finishing wipes the shares, the secret and the digest and moves to state 6. When
                // a list swap from receiveDRTKNAuthorization is pending, drtknSwapped is cleared
                // in the same transaction, which makes the swap final. No data is returned.
                if (p2 == P2_SECRET_SPECIAL_FINISH) {
                    // get rid of any passed data
                    Util.arrayFillNonAtomic(secretShareWorkSpace, (short) 0,
                            (short) secretShareWorkSpace.length, (byte) 0x00);
                    Util.arrayFillNonAtomic(signWorkSpace, (short) 0, secretDataLen, (byte) 0x00);
                    Util.arrayFillNonAtomic(mkSignData, (short) 0, (short) mkSignData.length, (byte) 0x00);
                    signState = SIGN_SECRETSHARE;
                    if (drtknSwapped) {
                        JCSystem.beginTransaction();
                        drtknSwapped = false;
                        appletState.transition((short) 6);
                        JCSystem.commitTransaction();
                    } else {
                        appletState.transition((short) 6);
                    }
                    // The pair that is not active is the one wiped, which keeps the pair drtknList
                    // currently points to.
                    if (drtknList == drList0) {
                        Util.arrayFillNonAtomic(drList1, (short) 0,
                                (short) drList1.length, (byte) 0x00);
                        Util.arrayFillNonAtomic(drPubs1, (short) 0,
                                (short) drPubs1.length, (byte) 0x00);
                    } else {
                        Util.arrayFillNonAtomic(drList0, (short) 0,
                                (short) drList0.length, (byte) 0x00);
                        Util.arrayFillNonAtomic(drPubs0, (short) 0,
                                (short) drPubs0.length, (byte) 0x00);
                    }
                    return;
                }
            }
        }
        // Any other P1, or any other P2 under P1 0xFF, ends here with 6B00.
        ISOException.throwIt((short) 0x6B00);
    }

    /**
     * Get Status command. Used to return data about the current state of the
     * applet.
     */
    short getStatus(byte[] buffer, short start) {
        // mode is read from buffer[2], the P1 position of an APDU buffer, so buffer must be the
        // APDU buffer.
        byte mode = buffer[2];
        short offset = start;
        // Mode 1 writes [len][cert info], mode 2 writes [len][133-byte auth public key][cert
        // info], and mode 3 writes whatever sendCert produces.
        if (mode == 1) {
            buffer[start] = (byte) sendCertInfo(buffer, (short)(start + 1));
            return (short) (1 + buffer[start]);
        } else if (mode == 2) {
            offset++;
            Util.arrayCopyNonAtomic(authPub, (short) 0, buffer, offset,
                                    (short) 133);
            offset += 133;
            offset += sendCertInfo(buffer, offset);
            buffer[start] = (byte) (offset - start - 1);
            return (short) (offset - start);
        } else if (mode == 3) {
            offset = sendCert(buffer, start);
            return offset;
        } else if (mode == 32) {
            offset = start;
            Util.arrayCopyNonAtomic(extraId, (short) 0, buffer, offset, (short) 20);
            offset += 20;
            return (short) (offset - start);
        } else if (mode == 0x30) {
            // All 128 bytes of manuString are copied, but the length reported is its length byte
            // plus that many bytes, matching the [len][text] layout stored by manufacture mode 4;
            // for example, a 10-byte text gives 11.
            Util.arrayCopyNonAtomic(manuString, (short) 0, buffer, start, (short) 128);
            return (short) (1 + (short) (0xff & manuString[0]));
        } else if (mode == (byte) 0xFD || mode == (byte) 0xFC) {
            // debug buffer page / dump (GetDebugBuffer): this version writes no debug data
            return 0;
        }
        // Any other mode gives the 4-byte status at the STATUS_OFFSET_* positions: applet type 2,
        // CC session state, token session state and applet state.
        offset = start;
        buffer[offset] = 2;
        offset = (short) (start + STATUS_OFFSET_CC_SESSION);
        buffer[offset] = sessionState.getCurrentState();
        offset = (short) (start + STATUS_OFFSET_TKN_SESSION);
        buffer[offset] = super.drtknSession.getCurrentState();
        offset = (short) (start + STATUS_OFFSET_APPLET_STATE);
        buffer[offset] = appletState.getCurrentState();
        return (short) 4;
    }

    /**
     * Increments the AKS Version number, with a rollover to 2.
     */
    byte incrementAKSVersion(byte curr) {
        // The int sum wraps modulo 256, and a result of 0 is replaced by 2, so a wrap never
        // produces 0 or 1: 5 gives 6, 0 gives 1, and 0xFF gives 2. Because curr is a signed byte,
        // 0x7F gives 0x80, stored as -128.
        byte retval = (byte) ((curr + 1) % 0x100);
        if (retval == 0) {
            retval = 2;
        }
        return retval;
    }

    /**
     * Reads the incoming data and moves the applet state machine to 0. process allows it only in
     * applet state 1 or 2, and no response data is sent.
     */
    public void initBox(APDU apdu) {
        byte[] buffer = apdu.getBuffer();
        apdu.setIncomingAndReceive();
        short offset = 5;
        appletState.transition((short) 0);
    }

    /**
     * This command begins the authentication sequence for a CC.
     *
     * @param apdu The standard apdu object for communication with the Java
     *            Card.
     * @throws javacard.framework.CardRuntimeException Exception thrown if something goes wrong.
     */
    protected void initializeUpdate(APDU apdu) throws CardRuntimeException {
        resetSession();

        short len;
        apdu.setIncomingAndReceive();

        byte[] buffer = apdu.getBuffer();

        byte p2 = buffer[3];
        if (buffer[4] != (byte) 0xA8) {
            ISOException.throwIt((short) 0x6700);
        }
        // usingAksOffset selects which stored CC set the handshake uses. It defaults to the
        // current slot, and whichKeyVersion to the current version; externalAuthenticate reads
        // both later.
        usingAksOffset = aksOffset;

        byte astate = appletState.getCurrentState();
        whichKeyVersion = keySetVersion;
        // In states 7 and 3 a new CC set is pending, so P2 may name the current version or the
        // next one, and the next one switches to the pending slot. In every other state P2 must
        // equal the current version. Example: with keySetVersion 0xFF, those states accept 0xFF or
        // 2, and any other value throws 6B00.
        if (astate == 7 || astate == 3) {
            if (p2 != keySetVersion) {
                if (p2 == incrementAKSVersion(keySetVersion)) {
                    whichKeyVersion = p2;
                    usingAksOffset = incrementAksOffset(aks, aksOffset, (short) 80);
                } else {
                    ISOException.throwIt((short) 0x6B00);
                }
            }
        } else if (p2 != keySetVersion) {
            ISOException.throwIt((short) 0x6B00);
        }

        if (Util.getShort(buffer, (short) 5) != (short) 0x0D00) {
            ISOException.throwIt((short) 0x6A83);
        }

        // initializeUpdateAES writes the reply into the APDU buffer and returns its length; it
        // receives the session buffers and nonces that externalAuthenticate uses too. Only then
        // does the CC session enter state 0.
        len = initializeUpdateAES(buffer, derivedSessionData, nonceDh, nonceGb, extraId, foreignId,
                aks, usingAksOffset, privKey, authTemp, (short) 0, (short) authTemp.length);
        sessionState.transition((short) 0);

        apdu.setOutgoingAndSend((short) 0, len);
    }

    /**
     * Install the applet.
     *
     * @param bArray
     *            the array containing installation parameters
     * @param bOffset
     *            the starting offset in bArray
     * @param bLength
     *            the length in bytes of the parameter data in bArray
     */
    public static void install(byte[] bArray, short bOffset, byte bLength) {
        // The constructor registers the instance, so nothing else is needed here.
        new Internal(bArray, bOffset, bLength);
    }

    /**
     * AES debug commands: P1 1 loads the 32-byte key from the data, P1 2
     * encrypts and P1 3 decrypts the data (CBC, zero IV), answering the result.
     */
    protected void debugAES(APDU apdu, byte p1) {
        byte[] buffer = apdu.getBuffer();
        short len = apdu.setIncomingAndReceive();
        // The cipher object is created on first use. process routes only P1 1, 2 and 3 here, so
        // the final branch is decryption. P1 1 sends no data; for 2 and 3 the result overwrites
        // the input at offset 5 and the returned length is sent from there.
        if (aescipher == null) {
            aescipher = new AESCipherImpl();
        }
        if (p1 == 1) {
            aescipher.init(buffer, (short) 5);
        } else if (p1 == 2) {
            apdu.setOutgoingAndSend((short) 5, aescipher.encryptCBC(buffer, (short) 5, len, debugIV, (short) 0, buffer, (short) 5));
        } else {
            apdu.setOutgoingAndSend((short) 5, aescipher.decryptCBC(buffer, (short) 5, len, debugIV, (short) 0, buffer, (short) 5));
        }
    }

    /**
     * Repeats an RSA operation with a key selected by P2, or returns the
     * stored auth key data.
     *
     * @param apdu The standard apdu object for communication with the Java
     *            Card.
     */
    protected void loopDH(APDU apdu) {
        // Runs count RSA operations on a 128-byte block of zeros with DH_GENERATOR right-aligned,
        // using a key chosen by P2, or returns the stored auth key bytes for P2 5 and 6. process
        // allows it only with a keyed CC session.
        byte[] buffer = apdu.getBuffer();
        apdu.setIncomingAndReceive();
        byte p2 = buffer[3];

        // count is the first data byte, from 0 to 255.
        short count = (short)(0xff & buffer[5]);
        short size = 128;
        RSAPrivateKey key = privKey;
        short offset = (short)(size - 32);

        // nonceDh is overwritten with a constant, so modes 1, 2 and 3 use a fixed exponent;
        // reset() zeroes it again on select and deselect.
        Util.arrayFillNonAtomic(nonceDh, (short) 0, (short)nonceDh.length, (byte)0x46);

        // Example: a 1-byte DH_GENERATOR gives offset 127, so bytes 0..126 are zero and byte 127
        // holds the generator.
        offset = (short)(size - (short) DH_GENERATOR.length);
        Util.arrayFillNonAtomic(buffer, (short) 0, offset, (byte) 0x00);
        Util.arrayCopyNonAtomic(DH_GENERATOR, (short) 0, buffer, offset, (short) DH_GENERATOR.length);

        for (short i = 0; i < count; i++) {
            // P2 0 uses the auth private key. 1 and 2 use DH_PRIME without or with its first byte
            // as the modulus. 7 uses DH_PRIME_768 with the 32 bytes of derivedSessionData. 3 uses
            // the auth public modulus, whose length is in authPub[0]. 4 uses DH_PRIME with the
            // auth private exponent.
            if (p2 == 0) {
                receivePriv(authPub, (short) 0, key, true);
                receivePriv(authPriv, (short) 0, key, false);
            } else if (p2 == 1) {
                key.clearKey();
                key.setModulus(DH_PRIME, (short) 1, (short) (DH_PRIME.length - 1));
                key.setExponent(nonceDh, (short) 0, (short) 128);
            } else if(p2 == 2){
                key.clearKey();
                key.setModulus(DH_PRIME, (short) 0, (short) DH_PRIME.length);
                key.setExponent(nonceDh, (short) 0, (short) 128);
            } else if(p2 == 7) {
                key.clearKey();
                key.setModulus(DH_PRIME_768, (short) 0, (short) DH_PRIME_768.length);
                key.setExponent(derivedSessionData, (short) 0, (short) 32);
            } else if (p2 == 3) {
                key.clearKey();
                key.setModulus(authPub, (short) 1, (short)(0xff &authPub[0]));
                key.setExponent(nonceDh, (short) 0, (short) 128);
            } else if(p2 == 4){
                key.clearKey();
                key.setModulus(DH_PRIME, (short) 1, (short) (DH_PRIME.length - 1));
                key.setExponent(authPriv, (short) 1, (short)(0xff & authPriv[0]));
            }else if(p2 == 5){
                Util.arrayCopyNonAtomic(authPub, (short)0, buffer, (short) 0,(short) 133);
                apdu.setOutgoingAndSend((short) 0, (short) 133);
                return;
            }else if(p2 == 6){
                Util.arrayCopyNonAtomic(authPriv, (short)0, buffer, (short) 0,(short) 129);
                apdu.setOutgoingAndSend((short) 0, (short) 129);
                return;
            }else{
                ISOException.throwIt((short) 0x6B00);
            }
            // Each pass reads the same input block at offset 0 and writes its result from offset
            // 128, so the reply is the last pass's result, and size takes the output length. With
            // count 0 no pass runs and the 128 bytes already at offset 128 are sent.
            rsa.init(key, (byte) 1);
            size = rsa.doFinal(buffer, (short) 0, size, buffer, (short) 128);
        }
        apdu.setOutgoingAndSend((short) 128, size);
    }

    /**
     * Manufacturing commands: key generation, AKS seeding, loading the
     * public key and certificate.
     */
    void manufacture(APDU apdu){
        // Personalisation steps chosen by P1, accepted only in applet state 1. 0 creates the drtkn
        // arrays and the auth key pair; 1 resets the token set (P2 1) or allocates the workspaces
        // and loads the initial CC set (P2 2); 2 loads a public key object; 3 stores and checks a
        // certificate and sets the ATR historical bytes; 4 stores the manufacturing string. Step
        // 0, step 2 and the iaks load take effect only once.
        byte[] buffer = apdu.getBuffer();
        apdu.setIncomingAndReceive();
        short len = 0;
        short offset;
        byte mode = buffer[2];
        byte which = buffer[3];
        switch(mode){
        case 0: // generate keys
            // drPubs1 is the last array allocated, so a non-null value means mode 0 already ran
            // and the call does nothing. Each list holds 5 entries: 110 = 5 * 22 id bytes and 665
            // = 5 * 133 public-key bytes.
            if(drPubs1 == null){
                // initialize key system
                drList0 = new byte[110];
                drPubs0 = new byte[665];
                drList1 = new byte[110];
                drPubs1 = new byte[665];
                // load the drtkn list
                drtknFreeList = drList1;
                drtknFreePubs = drPubs1;
                // drList0/drPubs0 start as the active pair and the other pair as the free one, the
                // same choice debugReset restores.
                drtknList = drList0;
                drtknPubs = drPubs0;
                createKeyPair(keyPair, drPubs0, drPubs1);
                authPub = new byte[133];
                authPriv = new byte[129];
                // The auth key pair is kept only as its serialized bytes, 133 for the public part
                // and 129 for the private part. Handlers reload it into privKey when they sign or
                // decrypt with it.
                sendPub((RSAPublicKey)keyPair.getPublic(), authPub, (short)0);
                sendPriv((RSAPrivateKey)keyPair.getPrivate(), authPriv, (short)0, false);
            }
            break;
        case 1:
            if(which == 0x01){
                super.tokenKeySetVersion = 0;
                super.tokenAksOffset = 0;
                len = 1;
                buffer[0] = 0;
            }else if(which == 0x02){
                // The three arrays (550, 384 and 283 = 155 + 128 bytes) are allocated together on
                // the first call. The later checks throw 6FB0 or 6FB1 if only some of them exist.
                if(signWorkSpace == null){
                    signWorkSpace = new byte[SIGN_WORKSPACE_LEN];
                    secretShareWorkSpace = new byte[384];
                    pkCredentials = new byte[283];
                } else if(secretShareWorkSpace == null){
                    ISOException.throwIt((short) 0x6fb0);
                }else if(pkCredentials == null){
                    ISOException.throwIt((short) 0x6fb1);
                }

                if (aescipher == null) {
                    aescipher = new AESCipherImpl();
                }

                boolean first = true;
                // iaks is written only while all 80 bytes are zero, so the first loaded CC set
                // stays fixed. The reply is 1 when it was written now and 0 when it was kept;
                // either way aks is reset to it with version and offset 0.
                for(offset = 0; offset < (short) iaks.length; offset++){
                    if(iaks[offset] != 0x00){
                        first = false;
                    }
                }
                len = 1;

                if(first){
                    Util.arrayCopyNonAtomic(buffer, (short) 5, iaks, (short) 0, (short) 80);
                    buffer[0] = 1;
                } else {
                    buffer[0] = 0;
                }
                Util.arrayCopyNonAtomic(iaks, (short) 0, aks, (short) 0, (short) 80);
                keySetVersion = 0;
                aksOffset = 0;
            }else{
                ISOException.throwIt((short) 0x6B00);
            }
            break;
        case 2:
        {
            len = 1;
            // The public key object is loaded from the data only while it is uninitialized; later
            // calls leave it as is and answer 0.
            if(brilevelPubKey.isInitialized()){
                buffer[0] = 0;
            }else{
                receivePub(buffer, (short) 5, brilevelPubKey);
                buffer[0] = 1;
            }
        }
        break;
        case 3:
        {
            // The certificate array receives the Lc byte followed by the data, 129 bytes in all,
            // so the signature is at index 1..128. The signed data is the 133-byte auth public key
            // followed by the cert info.
            Util.arrayCopyNonAtomic(buffer, (short) 4, brilevelCert, (short) 0, (short) 129);
            Util.arrayCopyNonAtomic(authPub, (short) 0, buffer, (short) 0, (short) 133);
            len += 133;
            len += sendCertInfo(buffer, len);
            // The check passes only when the certificate check returns 2, the same value
            // verifyOldCert expects. The reply byte is then 1, and 0 otherwise.
            if(verifyBrilevelCert(buffer, (short) 0, len,
                               brilevelCert, (short) 1, (short) 128,
                               null, tempSpace, (short) 0, (short) 256)
               != 2){
                buffer[0] = 0;
            }else{
                buffer[0] = 1;
            }
            // change the ATR here so it is readable
            len = 1;
            // Only buffer[0] is sent, since len is 1. The bytes built after it, a fixed 5-byte
            // prefix and 5 bytes of certInfo from offset 17, are the 10 bytes handed to
            // setATRHistBytes.
            offset = len;
            buffer[offset++] = 68;
            buffer[offset++] = 101;
            buffer[offset++] = 99;
            buffer[offset++] = 114;
            buffer[offset++] = 117;
            Util.arrayCopyNonAtomic(certInfo, (short) 17, buffer, offset, (short) 5);
            offset += 5;
            OPSystem.setATRHistBytes(buffer, (short) 1, (byte)(offset - 1));
            break;
        }
        case 4:
            // manufacturing string: [len][text]
            len = (short)(0xff & buffer[4]);
            // manuString gets [Lc][text], at most 128 bytes, the layout getStatus mode 0x30 reads.
            // No response data is sent, because len is set back to 0.
            len += 1;
            if (len > 128) {
                ISOException.throwIt((short) 0x6700);
            }
            Util.arrayCopyNonAtomic(buffer, (short) 4, manuString, (short) 0, len);
            len = 0;
            break;
        default:
            ISOException.throwIt((short) 0x6B00);
            break;
        }
        // Modes 0 and 4 leave len at 0 and send nothing.
        if(len > 0){
            apdu.setOutgoingAndSend((short) 0, len);
        }
    }

    /**
     * Computes the binomial coefficient C(total, thresh), the number of threshold-sized groups. It
     * multiplies before dividing so each step stays an exact integer: for total 5 and thresh 3 the
     * steps give 3, then 3*4/2 = 6, then 6*5/3 = 10. Inputs allowed by checkParams keep every
     * intermediate within a short.
     */
    public static short numShareGroups(byte total, byte thresh) {
        short groups = 1;
        for (short i = 1; i <= thresh; i++) {
            groups = (short) ((short) (groups * (short) (total - thresh + i)) / i);
        }
        return groups;
    }

    /**
     * This function dispatches APDUs based on their type and the current
     * states to the correct processing logic.
     *
     * @param apdu The standard apdu object for communication with the CC.
     */
    public void process(APDU apdu) {
        // Dispatch order matters. Select, the CC handshake, status, the token handshake and sign
        // are handled with no state check. The debug, manufacture, replace, token and box commands
        // follow with their own state checks, and the rest needs a keyed CC session, most of it a
        // keyed token session too. An unmatched INS ends in 6D00, and a CLA other than 0 after
        // masking ends in 6E00.
        byte[] buffer = apdu.getBuffer();
        byte cla = (byte) (buffer[0] & (byte)0xFB); // clean of sm
        byte ins = buffer[1];
        // Masking with 0xFB clears bit 0x04, so CLA 0x04 is handled the same as 0x00.
        if (cla == 0) {
            if (ins == (byte) 0xA4) {
                processSelect(apdu);
                return;
            }
            if (ins == 0x50) {
                initializeUpdate(apdu);
                return;
            }
            if (ins == (byte) 0x82) {
                externalAuthenticate(apdu);
                return;
            }
            if (ins == 0x34) {
                getStatus(apdu);
                return;
            }
            if (ins == 0x56) {
                receivePkInitUpdate(apdu);
                return;
            }
            if (ins == INS_SIGN) {
                processSign(apdu);
                return;
            }
            // The states are read once here. dstate is the token session, which receivePkExtAuth
            // moves to 2 on success; astate is the applet state; cstate is the CC session, which
            // externalAuthenticate moves to 2 on success.
            byte dstate = super.drtknSession.getCurrentState();
            byte astate = appletState.getCurrentState();
            byte cstate = sessionState.getCurrentState();
            byte p1 = buffer[2];
            byte p2 = buffer[3];
            // P1 4 needs a keyed CC session, P1 1 to 3 reach debugAES without one, and any other
            // P1 throws 6A86.
            if (ins == (byte) 0x90) {
                if (p1 == 4) {
                    if (cstate != 2) {
                        ISOException.throwIt((short) 0x6982);
                    }
                    loopDH(apdu);
                    return;
                }
                if (p1 >= 1 && p1 <= 3) {
                    debugAES(apdu, p1);
                    return;
                }
                ISOException.throwIt((short) 0x6A86);
            }
            // manufacture runs only in applet state 1. P1 0xFF is a bare acknowledgement that
            // answers 0.
            if (ins == 0x54 && astate == 1) {
                if (p1 == -1) {
                    apdu.setIncomingAndReceive();
                    buffer[0] = 0;
                    apdu.setOutgoingAndSend((short) 0, (short) 1);
                } else {
                    manufacture(apdu);
                }
                return;
            }
            // P1 4 in applet state 0 replaces the master token key. P1 2 needs a keyed token
            // session and then picks by applet state and P2: 0xE0..0xE6 in states 11 and 5 go to
            // replaceITKN, 0xE1 in state 1 just moves to state 10 and answers two zero bytes, and
            // 0xF0/0xF1 and 0xF2..0xF6 in states 12, 11 and 5 go to the old-certificate and
            // old-drtkn steps.
            if (ins == 0x48) {
                if (p1 == 4 && astate == 0) {
                    replaceMTKN(apdu);
                } else if (p1 == 2 && dstate == 2) {
                    // check the sub-function to see what to do
                    if ((astate == 11 || astate == 5)
                            && p2 >= (byte) 0xE0 && p2 <= (byte) 0xE6) {
                        replaceITKN(apdu);
                    } else if (astate == 1 && p2 == (byte) 0xE1) {
                        appletState.transition((short) 10);
                        apdu.setIncomingAndReceive();
                        Util.arrayFillNonAtomic(buffer, (short) 0, (short) 22, (byte) 0x00);
                        apdu.setOutgoingAndSend((short) 0, (short) 2);
                        return;
                    } else if (astate == 12 || astate == 11 || astate == 5) {
                        if (p2 == (byte) 0xF0 || p2 == (byte) 0xF1) {
                            verifyOldCert(apdu);
                        } else if (p2 >= (byte) 0xF2 && p2 <= (byte) 0xF6) {
                            verifyOldSignDRTKN(apdu);
                        } else {
                            ISOException.throwIt((short) 0x6985);
                        }
                    } else {
                        ISOException.throwIt((short) 0x6985);
                    }
                } else {
                    ISOException.throwIt((short) 0x6B00);
                }
                return;
            }
            // Sending the signed drtkn is allowed here in state 12 without a keyed CC session. The
            // same INS and P1 inside the keyed block below are allowed in states 5, 9 and 6.
            if (dstate == 2 && ins == INS_GET_TKN_DATA && astate == 12 && p1 == 2) {
                sendSignedDRTKN(apdu);
                return;
            }
            if (ins == 0x52) {
                if (dstate == 1) {
                    receivePkExtAuth(apdu);
                    return;
                }
                ISOException.throwIt((short) 0x6985);
            }
            // debugReset is reachable on INS 0x04 without any session or state check.
            if (ins == 0x04) {
                debugReset(apdu);
                return;
            }
            if (ins == INS_RECEIVE_INIT_BOX && (astate == 2 || astate == 1)) {
                initBox(apdu);
                return;
            }
            // Everything from here on needs the CC session keyed by externalAuthenticate; an INS
            // not listed falls through to 6D00.
            if (cstate == 2) {
                if (ins == 0x38) {
                    getMK(apdu);
                    return;
                }
                if (ins == 0x24) {
                    // P1 1 sends a new CC key set (states 0, 3 and 7, else 6F50), P1 0 seeds and
                    // creates the local key (state 2, else 6986), and P1 4 is refused with 6A80.
                    if (p1 == 1) {
                        if (astate != 0 && astate != 3 && astate != 7) {
                            ISOException.throwIt((short) 0x6F50);
                        } else {
                            sendCryptoAuthKey(apdu);
                        }
                    } else if (p1 == 4) {
                        ISOException.throwIt((short) 0x6A80);
                    } else if (p1 == 0) {
                        if (astate == 2) {
                            createKeys(apdu, true);
                        } else {
                            ISOException.throwIt((short) 0x6986);
                        }
                    } else {
                        ISOException.throwIt((short) 0x6B00);
                    }
                    return;
                }
                if (ins == INS_SAVEMK) {
                    if (p1 == P1_GETTRANSMK) {
                        saveMK(apdu);
                    } else if (p1 == P1_GETMK) {
                        setUpSecretShare(apdu);
                    } else if (p1 == P1_GET_BOX_KEY) {
                        receiveBoxKey(apdu);
                    } else if (p1 == P1_LOAD_FOREIGN_BOX_KEY) {
                        sendForeignBoxKey(apdu);
                    } else if (p1 == P1_VERIFY_FOREIGN_BOX_KEY) {
                        verifyForeignBoxKey(apdu);
                    } else {
                        ISOException.throwIt((short) 0x6B00);
                    }
                    return;
                }
                if (ins == INS_GET_SECRET_SHARES && (astate == 6 || astate == 10)) {
                    getSecretShares(apdu);
                    return;
                }
                if (ins == 0x28) {
                    if (dstate == 2) {
                        requestDRSignBoxKey(apdu);
                        return;
                    }
                    ISOException.throwIt((short) 0x6985);
                }
                // INS 0x46 with P1 4 syncs the master token data in states 4 and 5. It is checked
                // before the token-session test below, so it needs only the CC session.
                if (ins == INS_GET_TKN_DATA && buffer[2] == 0x04) {
                    // pull in the master tokens data
                    if (astate != 4 && astate != 5) {
                        ISOException.throwIt((short) 0x6985);
                    } else {
                        syncMTKN(apdu);
                    }
                    return;
                }
                if (ins == INS_SET_SECRET_SHARE_PARAM && astate == 5) {
                    setSecretShareParams(apdu);
                    return;
                }
                // Authorization mode 0x20 is taken here before the token-session test, so it needs
                // only the CC session.
                if (ins == 0x12 && p2 == 0x20) {
                    receiveAuthorization(apdu);
                    return;
                }
                if (dstate == 2) {
                    // messages in the session that has been previously keyed
                    if (ins == 0x12) {
                        // In states 0, 9 and 6, every mode except 0x23 goes to
                        // receiveAuthorization. States 8 and 9 otherwise go to
                        // receiveDRTKNAuthorization, which itself requires mode 0x23.
                        if ((astate == 0 || astate == 9 || astate == 6) && p2 != 0x23) {
                            receiveAuthorization(apdu);
                            return;
                        }
                        if (dstate == 2 && (astate == 8 || astate == 9)) {
                            receiveDRTKNAuthorization(apdu);
                            return;
                        }
                        ISOException.throwIt((short) 0x6F03);
                    }
                    if (ins == INS_GET_TKN_DATA) {
                        // P1 3 stores a drtkn step by step (states 5 and 9); P1 2 reports the
                        // stored one (states 5, 9 and 6).
                        byte tkn = buffer[2];
                        if ((astate == 5 || astate == 9) && tkn == 3) {
                            signDRTKN(apdu);
                            return;
                        }
                        if ((astate == 5 || astate == 9 || astate == 6) && tkn == 2) {
                            sendSignedDRTKN(apdu);
                            return;
                        }
                        ISOException.throwIt((short) 0x6B00);
                    }
                } else {
                    // these instructions require the session to be keyed
                    ISOException.throwIt((short) 0x6982);
                }
            }
            ISOException.throwIt((short) 0x6D00);
        }
        ISOException.throwIt((short) 0x6E00);
    }

    /**
     * XOR-accumulates shares into workSpace: byte wsOff counts the shares received and the
     * combined value follows it. The first share sets the length from buffer[5] and is copied from
     * buffer[6]. Later shares must have the same length and are XORed in. Once threshold shares
     * are in, another call wipes from wsOff to the end and throws 6984. The caller keeps the
     * returned length for the next call.
     */
    short processShare(byte[] buffer, byte[] workSpace, short wsOff,
            short datalen) {
        byte numProcessed = workSpace[wsOff];
        if (numProcessed == 0) {
            // just copy in as this is the first share being processed.
            short offset = (short) (wsOff + 1);
            datalen = (short) (0xff & buffer[5]);
            Util.arrayCopyNonAtomic(buffer, (short) 6, workSpace, offset,
                    datalen);
            numProcessed++;
            workSpace[wsOff] = numProcessed;
        } else if (numProcessed < secretShareThreshold) {
            // Example with threshold 2: share a followed by share b leaves a ^ b in the area and a
            // count of 2.
            if (datalen != (short) (0xff & buffer[5])) {
                ISOException.throwIt((short) 0x6A80);
            }
            short offset;
            wsOff++;
            for (offset = 0; offset < datalen; offset++) {
                workSpace[(short)(wsOff + offset)] ^= buffer[(short) (6 + offset)];
            }
            wsOff--;
            numProcessed++;
            workSpace[wsOff] = numProcessed;
            return datalen;
        } else if (numProcessed >= secretShareThreshold) {
            Util.arrayFillNonAtomic(workSpace, wsOff, (short) workSpace.length, (byte) 0x00);
            ISOException.throwIt((short) 0x6984);
        }
        return datalen;
    }

    /**
     * Process a sign command. Used to sign with the local key or to check
     * signatures against the local public key.
     *
     * @param apdu
     */
    void processSign(APDU apdu) {
        // P1 0 signs the data with the local private key and answers [len][signature]. P1 1 P2 0
        // stores a message as [len][data] in secretShareWorkSpace with no reply, and P1 1 P2 1
        // checks the data as a signature over that stored message with the local public key,
        // answering 1 or 0. process dispatches it before any state check.
        byte[] buffer = apdu.getBuffer();
        apdu.setIncomingAndReceive();
        short len = 0;
        byte p1 = buffer[2];
        if (p1 == 0x00) {
            receivePriv(localPub, (short) 0, privKey, true);
            receivePriv(localPriv, (short) 0, privKey, false);
            // secretShareWorkSpace receives the signature before it is copied out after the length
            // byte, so any shares or stored message there are overwritten.
            len = asymSign(buffer, (short) 5,
                    (short) (0xff & buffer[4]), secretShareWorkSpace,
                           (short) 0, privKey, tempSpace, (short)0, (short)256);
            privKey.clearKey();
            Util.arrayCopyNonAtomic(secretShareWorkSpace, (short) 0, buffer,
                    (short) 1, len);
            buffer[0] = (byte)len;
            apdu.setOutgoingAndSend((short) 0, (short) (len + 1));
            return;
        } else if (p1 == 0x01) {
            byte p2 = buffer[3];
            if (p2 == 0) {
                len = (short) (0xff & buffer[4]);
                Util.arrayCopyNonAtomic(buffer, (short) 5, secretShareWorkSpace,
                        (short) 1, len);
                secretShareWorkSpace[0] = (byte)len;
                return;
            } else if (p2 == 1) {
                receivePub(localPub, (short) 0, pubKey);
                if(asymSignVerify(secretShareWorkSpace, (short) 1, (short) (0xff & secretShareWorkSpace[0]),
                               buffer,
                               (short) 5,
                               (short) (0xff & buffer[4]),
                               pubKey, tempSpace, (short)0, (short)256)){
                    buffer[0] = 1;
                } else {
                    buffer[0] = 0;
                }
                apdu.setOutgoingAndSend((short) 0, (short) 1);
                return;
            }
        }
        ISOException.throwIt((short) 0x6A86);
    }

    /**
     * Processes the authorization messages for swapping or reloading the
     * drtkn lists.
     *
     * @param apdu
     */
    void receiveAuthorization(APDU apdu) {
        byte[] buffer = apdu.getBuffer();
        // P1 must be 2. Mode 0x20 ends or abandons a swap and answers one byte, while modes 0,
        // 0x21 and 0x22 answer with the echo built at the end.
        if (buffer[2] != 0x02) {
            ISOException.throwIt((short) 0x6B00);
        }
        apdu.setIncomingAndReceive();
        byte mode = buffer[3];
        short len = 0;
        short offset = 1;
        switch (mode) {
        case 0:
            break;
        case 0x20:
        {
            Util.arrayFillNonAtomic(secretShareWorkSpace, (short) 0, (short) secretShareWorkSpace.length, (byte) 0x00);
            // With a swap pending from receiveDRTKNAuthorization, the active and free pairs are
            // exchanged back, together with the move to state 9 and the clearing of the flag, in
            // one transaction. The pair that is free afterwards is wiped outside the transaction.
            if (drtknSwapped) {
                // swap and transition
                JCSystem.beginTransaction();
                if (drtknList == drList0) {
                    drtknList = drList1;
                    drtknPubs = drPubs1;
                    drtknFreeList = drList0;
                    drtknFreePubs = drPubs0;
                } else {
                    drtknList = drList0;
                    drtknPubs = drPubs0;
                    drtknFreeList = drList1;
                    drtknFreePubs = drPubs1;
                }
                appletState.transition((short) 9);
                drtknSwapped = false;
                JCSystem.commitTransaction();

                // now that the swap is done, can free up the old space.
                if (drtknList == drList0) {
                    Util.arrayFillNonAtomic(drList1, (short) 0,
                            (short) drList0.length, (byte) 0x00);
                    Util.arrayFillNonAtomic(drPubs1, (short) 0,
                            (short) drPubs1.length, (byte) 0x00);
                } else {
                    Util.arrayFillNonAtomic(drList0, (short) 0,
                            (short) drList0.length, (byte) 0x00);
                    Util.arrayFillNonAtomic(drPubs0, (short) 0,
                            (short) drPubs0.length, (byte) 0x00);
                }
            } else {
                appletState.transition((short) 9);
            }
            buffer[0] = 1;
            apdu.setOutgoingAndSend((short) 0, (short) 1);
            return;
        }
        case 0x21:
        {
            Util.arrayFillNonAtomic(secretShareWorkSpace, (short) 0, (short) secretShareWorkSpace.length, (byte) 0x00);
            // Mode 0x21 wipes the inactive pair and then moves to state 7.
            if (drtknList == drList0) {
                Util.arrayFillNonAtomic(drList1, (short) 0,
                        (short) drList1.length, (byte) 0x00);
                Util.arrayFillNonAtomic(drPubs1, (short) 0,
                        (short) drPubs1.length, (byte) 0x00);
            } else {
                Util.arrayFillNonAtomic(drList0, (short) 0,
                        (short) drList0.length, (byte) 0x00);
                Util.arrayFillNonAtomic(drPubs0, (short) 0,
                        (short) drPubs0.length, (byte) 0x00);
            }

            appletState.transition((short) 7);
        } break;
        case 0x22: {
            appletState.transition((short) 8);
        } break;
        default:
            ISOException.throwIt((short) 0x6B00);
            break;
        }
        // The reply is the 5-byte header and data moved up one byte, with the total in byte 0.
        // After the move, byte 5 holds the original Lc, which is lowered by 128; for example, Lc
        // 0x90 becomes 0x10. The reply is len + 1 bytes long.
        len = (short) ((short) (0xff & buffer[4]) + 5);
        Util.arrayCopyNonAtomic(buffer, (short) 0, buffer, (short) 1, len);
        buffer[0] = (byte) len;
        buffer[5] = (byte) ((short) (0xff & buffer[5]) - 128);
        len++;
        apdu.setOutgoingAndSend((short) 0, len);
    }

    /**
     * Stores the received box key data and echoes it back.
     */
    public void receiveBoxKey(APDU apdu) {
        // Unwraps the CC-wrapped command into tempSpace and keeps byte 3 (the P2 position) at
        // signWorkSpace[0] and the [Lc][data] block from signWorkSpace[1]. requestDRSignBoxKey and
        // sendForeignBoxKey later send that block, and verifyForeignBoxKey replaces it. The same
        // [Lc][data] is echoed back.
        byte[] buffer = unwrap(apdu, tempSpace, (short) 0,
                (short) tempSpace.length);
        short offset = 0;
        signWorkSpace[offset] = buffer[3];
        offset++;
        short datalen = (short) (1 + (0xff & buffer[4]));
        Util.arrayCopyNonAtomic(buffer, (short) 4, signWorkSpace, offset,
                datalen);
        Util.arrayCopyNonAtomic(signWorkSpace, offset, buffer, (short) 0,
                datalen);
        apdu.setOutgoingAndSend((short) 0, datalen);
    }

    /**
     * Collects the XOR shares sent by the drtkns. Once the threshold is
     * reached, the combined data is checked and the drtkn lists are swapped.
     */
    void receiveDRTKNAuthorization(APDU apdu) {

        byte[] buffer = apdu.getBuffer();
        if (buffer[2] != 0x02) {
            ISOException.throwIt((short) 0x6B00);
        }

        byte mode = buffer[3];
        if (mode != 0x23) {
            ISOException.throwIt((short) 0x6B00);
        }

        buffer = tokenUnwrap(apdu);

        // Shares are accumulated as in processShare, with the count in secretShareWorkSpace[0] and
        // the combined value from index 1; secretDataLen carries the share length between calls.
        short offset = 0;
        byte numProcessed = secretShareWorkSpace[0];
        if (numProcessed == 0) {
            // just copy in as this is the first share being processed.
            offset = 1;
            secretDataLen = (short) (0xff & buffer[5]);
            Util.arrayCopyNonAtomic(buffer, (short) 6, secretShareWorkSpace, offset,
                    secretDataLen);
            secretShareWorkSpace[0] = 1;
            numProcessed = 1;
        } else if (numProcessed < secretShareThreshold) {
            if (secretDataLen != (short) (0xff & buffer[5])) {
                ISOException.throwIt((short) 0x6A80);
            }
            for (offset = 0; offset < secretDataLen; offset++) {
                secretShareWorkSpace[(short)(1 + offset)] ^= buffer[(short) (6 + offset)];
            }
            numProcessed++;
            secretShareWorkSpace[0] = numProcessed;
        } else if (numProcessed >= secretShareThreshold) {
            // forget all
            Util.arrayFillNonAtomic(secretShareWorkSpace, (short) 0, (short) secretShareWorkSpace.length, (byte) 0x00);
        }
        // When the threshold is reached, the combined value must be a valid encodeMK output, which
        // decodeMK checks (6A80 otherwise), and it is then wiped. The first time, the active and
        // free pairs are swapped, numDRTKN is reset, state 7 is entered and drtknSwapped is set in
        // one transaction, so signDRTKN then fills the previously free pair.
        if (numProcessed == secretShareThreshold) {
            decodeMK(secretShareWorkSpace, (short) 1);
            Util.arrayFillNonAtomic(secretShareWorkSpace, (short) 0, (short) secretShareWorkSpace.length, (byte) 0x00);
            if (!drtknSwapped) {
                // swap and transition
                JCSystem.beginTransaction();
                if (drtknList == drList0) {
                    drtknList = drList1;
                    drtknPubs = drPubs1;
                    drtknFreeList = drList0;
                    drtknFreePubs = drPubs0;
                } else {
                    drtknList = drList0;
                    drtknPubs = drPubs0;
                    drtknFreeList = drList1;
                    drtknFreePubs = drPubs1;
                }
                numDRTKN = 0;
                appletState.transition((short) 7);
                drtknSwapped = true;
                JCSystem.commitTransaction();
            }
        }
        // The reply is the number of shares counted so far.
        buffer[0] = numProcessed;
        apdu.setOutgoingAndSend((short) 0, (short) 1);
    }

    /**
     * Verify the signature sent to authenticate the drTkn or CC to a card
     */
    protected void receivePkExtAuth(APDU apdu) {
        byte[] buffer = apdu.getBuffer();
        // P1 must be 3, or 6300 is thrown. The auth private key is loaded for the check against
        // nonce1 and cleared on both outcomes. Success puts the token session in state 2, which
        // the drtkn commands need, and failure puts it in state 1.
        if (buffer[2] != 0x03) {
            ISOException.throwIt((short) 0x6300);
        }
        apdu.setIncomingAndReceive();
        // authenticate the incoming signed message

        receivePriv(authPub, (short) 0, privKey, true);
        receivePriv(authPriv, (short) 0, privKey, false);
        if (!receivePkExtAuth(buffer, privKey, nonce1, (short) 0, tempSpace, (short)0, (short)256)) {
            super.drtknSession.transition((short) 1);
            privKey.clearKey();
            ISOException.throwIt((short) 0x6300);
        }
        super.drtknSession.transition((short) 2);
        privKey.clearKey();
        buffer[0] = 1;
        apdu.setOutgoingAndSend((short) 0, (short) 1);
    }

    /**
     * This command begins the authentication sequence with the Token.
     */
    protected void receivePkInitUpdate(APDU apdu) {
        apdu.setIncomingAndReceive();
        byte[] buffer = apdu.getBuffer();

        short offset = 0;
        short len = (short)(0xff & buffer[4]);
        byte mode = buffer[2];
        byte whichApplet = buffer[3];

        // Every call, including the credential-loading ones, resets the token session first.
        resetTokenSession();

        switch(mode){
        case -1: {
            super.drtknSession.transition((short) 3);

            boolean badmessage = false;
            // P2 1 brings the 155-byte signed data to offset 0 and P2 2 brings the 128-byte
            // signature to offset 155, filling pkCredentials' 283 bytes; a wrong Lc throws 6700.
            switch(whichApplet){
            case 1:
                offset = 0;
                if (len != 155)
                    badmessage = true;
                break;
            case 2:
                offset = 155;
                if (len != 128)
                    badmessage = true;
                break;
            default:
                ISOException.throwIt((short) 0x6B00);
                break;
            }
            if(badmessage){
                ISOException.throwIt((short) 0x6700);
            }
            Util.arrayCopyNonAtomic(buffer, (short) 5, pkCredentials, offset, len);
            len = 0;
            break;
        }

        case 0:{
            offset = 155;
            // The signature at offset 155 is checked over the first 155 bytes. The returned type
            // must equal P2 and P2 must be 3; a failed check clears pubKey and throws 6300.
            if(verifyBrilevelCert(pkCredentials, (short)0, offset,
                               pkCredentials, offset, (short) 128,
                               pubKey, tempSpace, (short) 0, (short) 256) != whichApplet){
                pubKey.clearKey();
                ISOException.throwIt((short) 0x6300);
            }

            if(whichApplet == 4){
                ISOException.throwIt((short) 0x6B00);
            }else if(whichApplet != 3){
                ISOException.throwIt((short) 0x6B00);
            }

            // With the auth private key loaded, receivePkInitUpdate is given pubKey, the
            // credentials from offset 133, the token session buffers, nonce0 and nonce1, and it
            // returns the reply length. The token session then goes to 0 and the key is cleared.
            receivePriv(authPub, (short) 0, privKey, true);
            receivePriv(authPriv, (short) 0, privKey, false);
            len = receivePkInitUpdate(buffer, privKey,
                                      (byte) 2,
                                      pubKey, pkCredentials, (short) 133,
                                      tokenDerivedData, tokenSession, tokenMacSessKey, tokenPrevMAC,
                                      nonce0, (short)0, nonce1, (short)0,
                                      tempSpace, (short) 0, (short) 256);
            super.drtknSession.transition((short) 0);

            privKey.clearKey();
            break;
        }
        default:
            ISOException.throwIt((short) 0x6B00);
            break;
        }
        if(len > 0){
            apdu.setOutgoingAndSend((short) 0, len);
        }
    }

    /**
     * Token command used to let card know it should use the loaded
     * aks and public key as it's replacement key
     */
    protected void replaceITKN(APDU apdu){
        // Recovers an MK from drtkn shares and rebuilds the local key material, one step per P2.
        // E3 sets the share parameters, E0 and E2 collect shares of two secrets, E4 picks which
        // key sets to restore, E5 checks a signature over them and returns the MK encrypted for
        // this card, and E6 commits and finishes. E0, E2 and E3 clear oldItknOk, which E6
        // requires.
        byte[] buffer = apdu.getBuffer();
        // handle several cases depending on P2
        byte mode = buffer[3];
        short offset = 5;
        byte numProcessed = 0;
        switch(mode){
        case (byte) 0xE0:
            if(oldItknOk){
                oldItknOk = false;
            }
            break;
        case (byte) 0xE2:
        {
            if(oldItknOk){
                oldItknOk = false;
            }
            buffer = tokenUnwrap(apdu);

            // The second secret accumulates in drtknPubs, with its count at index 0 and its length
            // in secretDataLen2, kept apart from the first secret in secretShareWorkSpace. The
            // reply carries both counts.
            secretDataLen2 = processShare(buffer, drtknPubs, (short) 0, secretDataLen2);
            Util.arrayFillNonAtomic(buffer, (short) 0, (short) 240, (byte) 0x00);

            buffer[0] = secretShareWorkSpace[0];
            buffer[1] = drtknPubs[0];
            apdu.setOutgoingAndSend((short) 0, (short) 240);
            return;
        }
        case (byte) 0xE3: // Load secret share params
            {
                if(oldItknOk){
                    oldItknOk = false;
                }
                apdu.setIncomingAndReceive();
                // Threshold and total come from the first two data bytes. Both share areas are
                // cleared, the first 148 bytes of drtknPubs being the part used as the second
                // area, and invalid values restore 3 and 5 and throw 6984.
                secretShareThreshold = buffer[offset];
                offset++;
                secretShareTotal = buffer[offset];

                Util.arrayFillNonAtomic(secretShareWorkSpace, (short) 0,
                                        (short) secretShareWorkSpace.length, (byte) 0x00);
                Util.arrayFillNonAtomic(drtknPubs, (short) 0, (short) 148, (byte) 0x00);
                if (!checkParams(secretShareTotal, secretShareThreshold)) {
                    secretShareThreshold = MAX_SECRET_THRESHOLD;
                    secretShareTotal = MAX_SECRET_TOTAL;
                    ISOException.throwIt((short) 0x6984);
                }
                offset = (short) sendSecretShareParams(buffer, (short)0);
                apdu.setOutgoingAndSend((short) 0, offset);
                return;
            }
        case (byte) 0xE4: // mark which part of AKS is to be loaded
            apdu.setIncomingAndReceive();
            // The byte is stored as given and echoed; E5 tests its RECOVER_LOADAKS_CC bit.
            loadOldAKS = buffer[5];
            buffer[0] = loadOldAKS;
            apdu.setOutgoingAndSend((short) 0, (short) 1);
            return;
        case (byte) 0xE5:
            numProcessed = secretShareWorkSpace[0];
            apdu.setIncomingAndReceive();
            // E5 needs exactly threshold shares of the first secret, otherwise it throws 6985.
            if (numProcessed == secretShareThreshold) {
                /* check that card OK'd this receipt */
                md.doFinal(secretShareWorkSpace, (short) 1, secretDataLen,
                        drtknPubs, (short) (secretDataLen2 + 1));

                // The digest of the first secret is written just after the second secret in
                // drtknPubs. The signature in the data must cover the second secret plus that
                // 20-byte digest and is checked with the key currently in pubKey. On failure both
                // areas are wiped and 6300 is thrown.
                if (!asymSignVerify(drtknPubs, (short) 1, (short) (20 + secretDataLen2),
                        buffer, (short) 5,
                        (short) (0xff & buffer[4]),
                        pubKey, tempSpace, (short) 0, (short) 256)) {
                    Util.arrayFillNonAtomic(secretShareWorkSpace, (short) 0,
                            (short) secretShareWorkSpace.length, (byte) 0x00);
                    Util.arrayFillNonAtomic(drtknPubs, (short) 0, (short) 148,
                            (byte) 0x00);
                    ISOException.throwIt((short) 0x6300);
                }
                // the receipt message was verified, now load in the mk
                offset = 1;
                // Skipping [L][MK] and the additional-length byte reaches the additional block:
                // with L = 16, mklen is 17 and offset 19. The 32 bytes there, the seed appended by
                // encodeMK, are passed to setRandom.
                short mklen = (short) ((short) (0xff & secretShareWorkSpace[offset]) + 1);
                offset += mklen;
                offset++; //skip the length byte
                setRandom(secretShareWorkSpace, offset, (short) 32);

                // As in createKeys, a missing or all-zero local private key is regenerated; here
                // the key objects are cleared once the bytes are saved.
                boolean emptyKey = false;
                if (localPriv != null) {
                    emptyKey = true;
                    for (offset = 0; offset < (short) localPriv.length; offset++) {
                        if (localPriv[offset] != 0x00) {
                            emptyKey = false;
                            break;
                        }
                    }
                } else {
                    localPriv = new byte[129];
                    localPub = new byte[133];
                    emptyKey = true;
                }
                if (emptyKey) {
                    keyPair.getPublic().clearKey();
                    keyPair.getPrivate().clearKey();
                    createKeyPair(keyPair, pkCredentials, drtknFreePubs);
                    sendPub((RSAPublicKey) keyPair.getPublic(), localPub,
                            (short) 0);
                    sendPriv((RSAPrivateKey) keyPair.getPrivate(), localPriv,
                            (short) 0, false);
                    keyPair.getPublic().clearKey();
                    keyPair.getPrivate().clearKey();
                }
                // In drtknPubs the second secret's length byte L is at index 1, so its additional
                // block starts at index L + 3 (count, length, L MK bytes, additional length).
                // receiveAKS reads the CC set there when that bit is set.
                offset = (short) (0xff & drtknPubs[1]);
                offset += 3;
                if ((loadOldAKS & RECOVER_LOADAKS_CC) == RECOVER_LOADAKS_CC) {
                    keySetVersion = receiveAKS(drtknPubs, offset, aks, aksOffset, (short) 80);
                }
                /* now translate the mk back to the buffer, encrypted with
                 * the local key
                 */
                offset += 81;
                // The recovered MK alone, without any additional block, is re-encoded from index 1
                // and encrypted with the local public key. Byte 0 then gets the encrypted length,
                // and the reply is that block padded with zeros to 240 bytes. oldItknOk marks that
                // E6 may commit.
                offset = 1;
                Util.arrayCopyNonAtomic(secretShareWorkSpace, offset, buffer,
                        offset, mklen);
                mklen = encodeMK(buffer, offset, false, false, false);
                receivePub(localPub, (short) 0, pubKey);
                mklen += rsaEncrypt(buffer, offset, mklen, pubKey, tempSpace,
                        (short) 0, (short) 256);
                offset--;
                buffer[offset] = (byte) mklen;
                mklen++; // send over the new block size
                Util.arrayFillNonAtomic(buffer, mklen, (short) (buffer.length - mklen), (byte) 0x00);
                oldItknOk = true;
                apdu.setOutgoingAndSend((short) 0, (short) 240);
                return;
            }
            ISOException.throwIt((short) 0x6985);
        case (byte) 0xE6:
        {
            // E6 wipes both share areas, including the whole active pubs array. Only after a
            // successful E5 does it commit a pending token set with its version bumped, inside a
            // transaction, and move to state 10; otherwise it throws 6985.
            Util.arrayFillNonAtomic(secretShareWorkSpace, (short) 0, (short) secretShareWorkSpace.length, (byte) 0x00);
            Util.arrayFillNonAtomic(drtknPubs, (short) 0, (short) drtknPubs.length, (byte) 0x00);
            if (oldItknOk) {
                // check if the AKS needs to be committed.
                if (updatingMTKN) {
                    JCSystem.beginTransaction();
                    tokenAksOffset = commitAKS(tokenAks, tokenAksOffset, (short) 16);
                    // increment to the next version
                    tokenKeySetVersion = incrementAKSVersion(tokenKeySetVersion);
                    updatingMTKN = false;
                    JCSystem.commitTransaction();
                }
                oldItknOk = false;
                appletState.transition((short) 10);
            } else {
                ISOException.throwIt((short) 0x6985);
            }
        } return;
        default:
            ISOException.throwIt((short) 0x6B00);
            break;
        }

        // Only E0 reaches this point; its share is accumulated into secretShareWorkSpace, with the
        // length kept in secretDataLen.
        buffer = tokenUnwrap(apdu);

        secretDataLen = processShare(buffer, secretShareWorkSpace, (short) 0, secretDataLen);
        Util.arrayFillNonAtomic(buffer, (short) 0, (short) 240, (byte) 0x00);

        buffer[0] = secretShareWorkSpace[0];
        buffer[1] = drtknPubs[0];
        apdu.setOutgoingAndSend((short) 0, (short) 240);
    }

    /**
     * Sends the current token AKS, encrypted with the received public key.
     */
    void replaceMTKN(APDU apdu){
        // Answers a request from a master token. The public key in the data is loaded, and the 16
        // bytes after it, followed by the current token set, are RSA-encrypted under that key into
        // a 0x48 command returned in a 240-byte response.
        byte[] buffer = apdu.getBuffer();
        apdu.setIncomingAndReceive();
        if(buffer[3] != 16){
            ISOException.throwIt((short) 0x6B00);
        }
        short offset = 5;
        // receivePub returns the number of bytes it consumed, so offset lands on the 16 bytes that
        // follow the key; they are moved to buffer[6..21].
        offset += receivePub(buffer, offset, pubKey);

        Util.arrayCopy(buffer, offset, buffer, (short)6, (short) 16);

        // Build send message
        buffer[1] = 0;
        // The header fills buffer[1..5], and buffer[0] later holds the total. The token set starts
        // at 22, after the 16 moved bytes.
        buffer[2] = 0x48;
        buffer[3] = 4;
        buffer[4] = 17;
        buffer[5] = (byte) 0x80;
        offset = 22;

        // send the AKS
        offset += sendAKS(buffer, offset, tokenAks, tokenAksOffset, tokenKeySetVersion);
        // only encrypt the random value, not the header itself
        offset += rsaEncrypt(buffer, (short)6, (short)(offset - 6), pubKey, tempSpace, (short) 0, (short) 256);

        // 0xF0 is appended after the encrypted block, and buffer[0] is the length of everything
        // after it.
        buffer[offset] = (byte) 0xF0;
        offset++;
        buffer[0] = (byte)(offset - 1);
        apdu.setOutgoingAndSend((short) 0, (short) 240);
    }

    /**
     * Token function that returns the stored box key data wrapped for the
     * token session.
     */
    public void requestDRSignBoxKey(APDU apdu) {
        apdu.setIncomingAndReceive();

        byte[] buffer = apdu.getBuffer();
        // Builds a 0x28 command from the [len][key] block stored by receiveBoxKey, wraps it for
        // the token session from buffer[1], appends 0xF0 and puts the total after byte 0 in
        // buffer[0]. It is dispatched with both the CC and the token session keyed.
        buffer[1] = 0;
        buffer[2] = 0x28;
        buffer[3] = 2;
        buffer[4] = 0;

        short datalen = (short) (1 + (0xff & signWorkSpace[1]));
        Util.arrayCopyNonAtomic(signWorkSpace, (short) 1, buffer,
                (short) 5, datalen);
        // Example with a 16-byte key: datalen 17 + 4 header bytes = 21, plus the wrap growth p.
        // 0xF0 lands at 22 + p, and buffer[0] is 22 + p.
        datalen += 4;
        datalen += tokenWrap(buffer, (short) 1, datalen);
        buffer[(short) (datalen + 1)] = (byte) 0xF0;
        datalen++;
        buffer[0] = (byte)datalen;
        apdu.setOutgoingAndSend((short) 0, (short) 240);
    }

    /**
     * Reset client state stored in RAM
     */
    public void reset() {
        // Clears per-selection state: the share length always, both workspaces only when signState
        // shows they were used, and nonceDh. SIGN_EMPTY and SIGN_OFFSET_AUTH_LEN are both 0, so
        // the state left by verifyOldSignDRTKN F3 does not trigger the wipe.
        secretDataLen = 0;
        if (signState != SIGN_EMPTY) {
            Util.arrayFillNonAtomic(signWorkSpace, (short) 0, (short) signWorkSpace.length, (byte) 0x00);
            Util.arrayFillNonAtomic(secretShareWorkSpace, (short) 0,
                    (short) secretShareWorkSpace.length, (byte) 0x00);
            signState = SIGN_EMPTY;
        }
        Util.arrayFillNonAtomic(nonceDh, (short) 0, (short)nonceDh.length, (byte)0x00);
    }

    /**
     * Receives a MK, encodes it and encrypts it with the local public key.
     *
     * @param apdu
     */
    void saveMK(APDU apdu) {
        // Encodes the unwrapped MK with no additional parts at offset 4, encrypts it under the
        // local public key, and answers [len][encrypted] from offset 3, moving the applet to state
        // 3. localPub must already hold a key, as left by createKeys or replaceITKN.
        byte[] buffer = unwrap(apdu, tempSpace, (short) 0,
                (short) tempSpace.length);
        short offset = 4;
        short mklen = (short) (0xff & buffer[4]);
        mklen++; // for the mk len
        mklen = encodeMK(buffer, offset, false, false, false);

        // now encrypt it with my key
        receivePub(localPub, (short) 0, pubKey);
        mklen += rsaEncrypt(buffer, offset, mklen, pubKey, tempSpace,
                (short) 0, (short) 256);

        offset--;
        buffer[offset] = (byte) mklen;
        mklen++;
        appletState.transition((short) 3);
        apdu.setOutgoingAndSend(offset, mklen);
    }

    public boolean select() {
        reset();
        // whichKeyVersion is set to something other than the next version: one below the current
        // version, or -1 when the current version is 0. externalAuthenticate therefore does not
        // commit a pending set until initializeUpdate names the next version. Example: version 5
        // gives 4, while the next version is 6.
        if (keySetVersion == 0x00) {
            whichKeyVersion = (byte) -1;
        } else {
            whichKeyVersion = (byte) (keySetVersion - 1);
        }
        return super.select();
    }

    /**
     * Creates a new CC AKS if needed and sends it wrapped for the CC.
     *
     * @param apdu
     */
    void sendCryptoAuthKey(APDU apdu) {
        apdu.setIncomingAndReceive();
        byte[] buffer = apdu.getBuffer();

        // The first call after a commit generates a new CC set in the pending slot and sets
        // newCCAKS in one transaction, moving state 0 to 10. Repeated calls resend that pending
        // set from the same slot until externalAuthenticate commits it and clears the flag.
        short koffset = aksOffset;
        byte newversion = incrementAKSVersion(keySetVersion);

        if (!newCCAKS) {
            JCSystem.beginTransaction();
            koffset = newAKS(aks, aksOffset, (short) 80);
            if (appletState.getCurrentState() == 0) {
                appletState.transition((short) 10);
            }
            newCCAKS = true;
            JCSystem.commitTransaction();
        } else {
            koffset = incrementAksOffset(aks, aksOffset, (short) 80);
        }
        // The set is sent with the next version as a UC_INS_CHANGEAKS command wrapped for the CC:
        // header at buffer[1..4], set length at 5 and the set from 6. buffer[0] holds the wrapped
        // length, and 240 bytes go out.
        buffer[1] = UC_CLA;
        buffer[2] = UC_INS_CHANGEAKS;
        buffer[3] = 0x00;
        buffer[4] = 0;
        short datalen = sendAKS(buffer, (short) 6, aks, koffset,
                newversion, (short) 80);
        buffer[5] = (byte)datalen;
        datalen += 5;
        datalen += ccWrap(buffer, datalen, tempSpace, (short) 0, (short) tempSpace.length);
        buffer[0] = (byte)datalen;
        apdu.setOutgoingAndSend((short) 0, (short) 240);
    }

    /**
     * Sends the box key once enough drtkn votes are counted, otherwise sends
     * the current votes.
     */
    public void sendForeignBoxKey(APDU apdu) {
        apdu.setIncomingAndReceive();
        byte[] buffer = apdu.getBuffer();
        short offset = 0;
        short votes = 0;
        // Votes come from verifyForeignBoxKey. With at least threshold votes, the stored box key
        // block is sent to the CC as a wrapped load-public-key command, zero-padded to 240 bytes.
        // Otherwise the reply is the threshold followed by the five vote bytes; for example,
        // threshold 3 and votes 1,0,1,0,0 give 3,1,0,1,0,0.
        votes = countVotes(drtknVotes, (short) 0, (short) drtknVotes.length);
        if (votes >= secretShareThreshold) {
            buffer[1] = UC_CLA;
            buffer[2] = UC_INS_ECC;
            buffer[3] = UC_P1_LOADPUBKEY;
            buffer[4] = 0;
            short datalen = (short) (1 + (0xff & signWorkSpace[1]));
            Util.arrayCopyNonAtomic(signWorkSpace, (short) 1, buffer, (short) 5, datalen);
            datalen += 4;
            datalen += ccWrap(buffer, datalen, tempSpace, (short) 0, (short) tempSpace.length);
            buffer[0] = (byte)datalen;
            datalen++;
            // set the rest to 0
            Util.arrayFillNonAtomic(buffer, datalen, (short) (240 - datalen), (byte) 0x00);
        } else {
            // send back the votes and the threshold
            Util.arrayFillNonAtomic(buffer, (short) 0, (short) 240, (byte) 0x00);
            Util.arrayCopyNonAtomic(drtknVotes, (short) 0, buffer, (short) 1,
                    MAX_SECRET_TOTAL);
            buffer[0] = secretShareThreshold;
        }
        apdu.setOutgoingAndSend((short) 0, (short) 240);

    }

    public short sendId(byte[] buffer, short offset) {
        buffer[offset] = 1;
        return 16;
    }

    /**
     * Writes the secret share params.
     */
    byte sendSecretShareParams(byte[] buffer, short offset) {
        // how many secrets are required
        buffer[offset] = secretShareThreshold;
        // Writes four bytes (threshold, total, a fixed 0x80 and the group count from
        // numShareGroups) and returns 4. With the defaults 3 and 5 the bytes are 03 05 80 0A.
        offset++;
        // the total number of secrets
        buffer[offset] = secretShareTotal;
        offset++;
        buffer[offset] = (byte) 0x80;
        offset++;
        // the number of share groups
        buffer[offset] = (byte)numShareGroups(secretShareTotal, secretShareThreshold);
        return (byte) 4;
    }

    /**
     * Token function that returns the state and parts of the signed drtkn,
     * or a signature over them.
     */
    public void sendSignedDRTKN(APDU apdu) {
        // Reports on the drtkn stored by signDRTKN or staged by verifyOldSignDRTKN F6, chosen by
        // P2. 0 gives the status, 1 its 22-byte id, 2 its public key with the length byte, and 3 a
        // signature over both made with the auth private key.
        byte[] buffer = apdu.getBuffer();
        apdu.setIncomingAndReceive();
        byte mode = buffer[3];
        short datalen = 0;
        switch (mode) {
        case 0:
            // Ready only when signState equals SIGN_OFFSET_SIGN, the last step. SIGN_ERROR reports
            // an error, and every other value, including the secret-share marker, reports no data.
            if (signState == SIGN_OFFSET_SIGN) {
                buffer[0] = SEND_SIGN_STATE_READY;
            } else if (signState == SIGN_ERROR) {
                buffer[0] = SEND_SIGN_STATE_ERROR;
            } else {
                buffer[0] = SEND_SIGN_STATE_NODATA;
            }
            datalen++;
            break;
        case 1:
            datalen = 23;
            Util.arrayCopyNonAtomic(signWorkSpace, SIGN_OFFSET_AUTH_CERTINFO_ONLY,
                    buffer, (short) 1, (short) 22);
            buffer[0] = 22;
            break;
        case 2:
            datalen = (short) (1 + (short) (0xff & signWorkSpace[SIGN_OFFSET_PUB_LEN]));
            Util.arrayCopyNonAtomic(signWorkSpace, SIGN_OFFSET_PUB_LEN, buffer,
                    (short) 0, datalen);
            break;
        case 3:
        {
            short offset = 0;
            // The id and the [len][pub] block are assembled in secretShareWorkSpace, overwriting
            // what was there, and signed as one message; for example, a 133-byte key gives 22 +
            // 134 = 156 signed bytes.
            datalen = 22;
            Util.arrayCopyNonAtomic(signWorkSpace, SIGN_OFFSET_AUTH_CERTINFO_ONLY,
                    secretShareWorkSpace, offset, datalen);
            offset += datalen;
            datalen = (short) (1 + (short) (0xff & signWorkSpace[SIGN_OFFSET_PUB_LEN]));
            Util.arrayCopyNonAtomic(signWorkSpace, SIGN_OFFSET_PUB_LEN, secretShareWorkSpace, offset, datalen);
            offset += datalen;
            receivePriv(authPub, (short) 0, privKey, true);
            receivePriv(authPriv, (short) 0, privKey, false);
            datalen = asymSign(secretShareWorkSpace, (short) 0, offset, buffer,
                    (short) 1, privKey, tempSpace, (short) 0, (short) 256);
            privKey.clearKey();
            buffer[0] = (byte) datalen;
            datalen++;
            break;
        }
        default:
            ISOException.throwIt((short) 0x6A86);
            break;
        }

        apdu.setOutgoingAndSend((short) 0, datalen);
    }

    byte sendTknId(byte[] buffer, short offset) {
        // Each call writes the current id and then increments the counter, so successive calls
        // write 1, 2, 3 and so on, and the byte goes from 127 to -128.
        buffer[offset] = drTknId;
        drTknId++;
        return 16;
    }

    /**
     * Function to set the secret breakup parameters for the secret share.
     *
     * @param apdu
     */
    void setSecretShareParams(APDU apdu) {
        apdu.setIncomingAndReceive();
        byte[] buffer = apdu.getBuffer();
        // Parameters change only while no drtkn is stored; otherwise the data is ignored and the
        // current values are reported. Invalid values restore 3 and 5 and throw 6984. For example,
        // data 02 04 gives threshold 2 of 4.
        short offset = 5;
        // params can only change while no drtkns are loaded
        if (numDRTKN == 0) {
            secretShareThreshold = buffer[offset];
            offset++;
            secretShareTotal = buffer[offset];
            offset++;
            if (!checkParams(secretShareTotal, secretShareThreshold)) {
                secretShareThreshold = MAX_SECRET_THRESHOLD;
                secretShareTotal = MAX_SECRET_TOTAL;
                ISOException.throwIt((short) 0x6984);
            }
        }
        offset = (short) sendSecretShareParams(buffer, (short)0);
        apdu.setOutgoingAndSend((short) 0, offset);
    }

    /**
     * Encodes the received MK together with a random seed as the secret to
     * be shared and stores its hash.
     *
     * @param apdu The standard apdu object for communication with the Java
     *            Card.
     */
    void setUpSecretShare(APDU apdu) {
        // The unwrapped MK is encoded at offset 4 with a 32-byte random seed appended. That
        // encoding, copied to signWorkSpace, is the secret getSecretShares splits, with
        // secretDataLen as its length, and its 20-byte digest goes to mkSignData for the P1 0xFF
        // signing step.
        byte[] buffer = unwrap(apdu, tempSpace, (short) 0, (short) tempSpace.length);
        short offset = 4;
        short mklen = encodeMK(buffer, offset, false, false, true);
        signState = SIGN_SECRETSHARE;
        secretDataLen = mklen;

        md.doFinal(buffer, offset, mklen, mkSignData, (short) 0);
        Util.arrayCopyNonAtomic(buffer, offset, signWorkSpace, (short) 0, mklen);

        byte curr = appletState.getCurrentState();
        if (curr != 5 && curr != 9) {
            appletState.transition((short) 8);
        } else {
            appletState.transition((short) 5);
        }
        offset = (short) sendSecretShareParams(buffer, (short)0);
        apdu.setOutgoingAndSend((short) 0, offset);
    }

    /**
     * Token applet function to receive, verify and store a drtkn in steps.
     */
    public void signDRTKN(APDU apdu){
        // Stores a new or known drtkn in steps chosen by P2 under the token session. Step 1 issues
        // a challenge, 2 stores the drtkn's auth data, 3 checks its certificate, 4 stores its
        // public key, 5 checks the signature and files the drtkn in the active lists, and 0xFF
        // ends and counts it. signState holds the offset of the last stored field, so steps 3 to 5
        // refuse to run before their predecessor.
        byte[] buffer = tokenUnwrap(apdu);

        byte mode = buffer[3];

        short datalen = 0;
        short dataStartOffset = (short) HEADER_SEND_DATA.length;
        byte le = 25;
        short signDatalen = 0;
        switch(mode){
        case -1:
            // A drtkn filed in a new slot by step 5 has drIndex equal to numDRTKN and is counted
            // now. Once total drtkns are stored, a pending token set is committed with its version
            // bumped. The reply is drIndex, not wrapped.
            if (drIndex == numDRTKN) {
                numDRTKN++;
            }
            if (numDRTKN >= secretShareTotal) {
                JCSystem.beginTransaction();
                if (updatingMTKN) {
                    tokenAksOffset = commitAKS(tokenAks, tokenAksOffset, (short) 16);
                    tokenKeySetVersion = incrementAKSVersion(tokenKeySetVersion);
                    updatingMTKN = false;
                }
                JCSystem.commitTransaction();
            }
            datalen = 1;
            buffer[0] = drIndex;
            apdu.setOutgoingAndSend((short) 0, (short) 1);
            return;
        case 1:
            // Step 1 resets drIndex and the whole workspace and puts a 32-byte random challenge in
            // the reply.
            drIndex = -1;
            Util.arrayFillNonAtomic(buffer, dataStartOffset, datalen, (byte)0);
            Util.arrayFillNonAtomic(signWorkSpace, SIGN_OFFSET_AUTH_LEN, (short) signWorkSpace.length, (byte) 0x00);
            datalen = 32;
            getRandom(buffer, (short)6, (short) 32);
            le = (byte)0xb4;
            break;
        case 2:
            // Step 2 stores the auth data at SIGN_OFFSET_AUTH, with its length at
            // SIGN_OFFSET_AUTH_LEN.
            datalen = (short) (0xff & buffer[4]);
            signState = SIGN_OFFSET_AUTH;
            Util.arrayCopyNonAtomic(buffer, (short)5, signWorkSpace,
                                    signState, datalen);
            signWorkSpace[SIGN_OFFSET_AUTH_LEN] = (byte)datalen;
            datalen = 0;
            le = (byte)0x99;
            break;
        case 3: // verify the certificate against the stored data
            // Step 3 runs the certificate check (length at buffer[5], data from 6) over the stored
            // auth data and needs type 3, otherwise 6F01. The full [Lc][data] is then kept at
            // SIGN_OFFSET_CERT_LEN, so that length byte is Lc rather than the inner length.
            datalen = (short) (0xff & buffer[5]);
            signDatalen = (short) (0xff & signWorkSpace[SIGN_OFFSET_AUTH_LEN]);
            if(signState < SIGN_OFFSET_AUTH ||
               verifyBrilevelCert(signWorkSpace,
                                SIGN_OFFSET_AUTH, signDatalen,
                                buffer, (short) 6, datalen,
                                pubKey, tempSpace, (short)0, (short)256) != 3){
                ISOException.throwIt((short) 0x6F01);
            }
            datalen = (short) (0xff & buffer[4]);
            datalen++;
            Util.arrayCopyNonAtomic(buffer, (short) 4,
                    signWorkSpace, SIGN_OFFSET_CERT_LEN,
                    datalen);
            signState = SIGN_OFFSET_CERT;
            datalen = 0;
            le = (byte) 0x9e;
            break;
        case 4: // send down the pub
            if(signState < SIGN_OFFSET_CERT){
                ISOException.throwIt((short) 0x6F02);
            }
            // Step 4 stores the drtkn public key at SIGN_OFFSET_PUB, with its length at
            // SIGN_OFFSET_PUB_LEN.
            datalen = (short) (0xff & buffer[4]);
            Util.arrayCopyNonAtomic(buffer, (short) 5,
                                    signWorkSpace, SIGN_OFFSET_PUB,
                                    datalen);
            signWorkSpace[SIGN_OFFSET_PUB_LEN] = (byte)datalen;
            signState = SIGN_OFFSET_PUB;
            datalen = 0;
            le = (byte) 0x99;
            break;
        case 5:
        {
            // Step 5 copies the stored public key to pkCredentials and checks the signature in the
            // data over it with the key currently in pubKey; failure sets SIGN_ERROR and throws
            // 6F03. On success pubKey is loaded with the drtkn's own key.
            datalen = (short) (0xff & buffer[4]);
            signDatalen = (short) (0xff & signWorkSpace[SIGN_OFFSET_PUB_LEN]);
            Util.arrayCopyNonAtomic(signWorkSpace, SIGN_OFFSET_PUB, pkCredentials,
                                    (short) 0,
                                    signDatalen);
            if (signState < SIGN_OFFSET_PUB ||
                !asymSignVerify(pkCredentials, (short) 0, signDatalen,
                                buffer, (short) 5, datalen,
                                pubKey, tempSpace, (short)0, (short)256)) {
                signState = SIGN_ERROR;
                ISOException.throwIt((short) 0x6F03);
            }
            receivePub(signWorkSpace, SIGN_OFFSET_PUB, pubKey);
            Util.arrayCopyNonAtomic(buffer, (short) 5,
                                    signWorkSpace, SIGN_OFFSET_SIGN,
                                    datalen);
            signWorkSpace[SIGN_OFFSET_SIGN_LEN] = (byte)datalen;
            // now to check the drTkn lists
            short offset = SIGN_OFFSET_AUTH_CERTINFO_ONLY;
            // The 22-byte id inside the auth data is looked up across the whole active list. A
            // known id reuses its slot; a new id gets slot numDRTKN unless its public key is
            // already in a slot, which sets SIGN_ERROR and throws 6F02.
            short i;
            for (i = 0; i < (short) drtknList.length
                    && Util.arrayCompare(signWorkSpace, offset, drtknList, i, (short) 22) != 0; i += 22) {
            }
            if(i >= (short) drtknList.length){
                // didn't find the id.  Check the public keys to see we don't have a key match
                for (i = 0; i < (short) drtknPubs.length
                        && Util.arrayCompare(signWorkSpace, SIGN_OFFSET_PUB, drtknPubs, i, (short) 133) != 0; i += 133) {
                }
                if (i < (short) drtknPubs.length) {
                    signState = SIGN_ERROR;
                    ISOException.throwIt((short) 0x6F02);
                }
                drIndex = numDRTKN;
            }else{
                // found the correct position for it.
                drIndex = (byte)(i / 22);
            }
            // store value here
            Util.arrayCopyNonAtomic(signWorkSpace, SIGN_OFFSET_PUB, drtknPubs,
                                    (short) (133 * drIndex), (short) 133);
            Util.arrayCopyNonAtomic(signWorkSpace, offset,
                                    drtknList, (short) (22 * drIndex),
                                    (short) 22);
            // SIGN_OFFSET_SIGN marks the drtkn complete for sendSignedDRTKN; numDRTKN itself is
            // raised only by the 0xFF step.
            signState = SIGN_OFFSET_SIGN;
            datalen = 0;
            break;
        }
        default:
            ISOException.throwIt((short) 0x6A86);
            break;
        }
        // format response
        Util.arrayCopyNonAtomic(HEADER_SEND_DATA, (short) 0, buffer,
                (short) 0, dataStartOffset);
        // The reply reuses HEADER_SEND_DATA with sub-command 3, the step and the data length in
        // bytes 3 to 5. It is wrapped from buffer[1] for the token session and followed by the le
        // byte, and buffer[0] holds the length after it. Example: step 1 with 32 bytes gives 37
        // before wrapping, 38 + p with wrap growth p, and 39 + p bytes sent.
        buffer[3] = 3;
        buffer[4] = mode;
        buffer[5] = (byte)datalen;
        datalen += 5;
        // wrap the message
        short padlen = tokenWrap(buffer, (short) 1, datalen);
        datalen += padlen;
        datalen++;
        buffer[datalen] = le;

        buffer[0] = (byte)datalen;
        apdu.setOutgoingAndSend((short) 0, (short) (datalen + 1));
    }

    /**
     * Token function used to sync the manufactured DR to the master.
     */
    public void syncMTKN(APDU apdu) {

        // Gives a master token the next token key set, unwrapped. P2 0xFF moves the applet to
        // state 4 and answers 1; P2 1 sends the set at the next offset and version in a header
        // like signDRTKN's, with sub-command 4.
        byte[] buffer = apdu.getBuffer();
        apdu.setIncomingAndReceive();
        byte mode = buffer[3];
        short datalen = 0;
        short dataStartOffset = (short) HEADER_SEND_DATA.length;
        byte le = 25;

        switch (mode) {
        case (byte) 0xFF:
            appletState.transition((short) 4);
            buffer[0] = 1;
            apdu.setOutgoingAndSend((short) 0, (short) 1);
            return;
        case 1:
            datalen = sendAKS(buffer, dataStartOffset, tokenAks,
                              incrementAksOffset(tokenAks, tokenAksOffset, (short) 16),
                              incrementAKSVersion(tokenKeySetVersion));
            break;
        default:
            ISOException.throwIt((short) 0x6A86);
            break;
        }

        Util.arrayCopyNonAtomic(HEADER_SEND_DATA, (short) 0, buffer,
                (short) 0, dataStartOffset);

        buffer[3] = 4;
        buffer[4] = mode;
        buffer[5] = (byte)datalen;
        datalen += 5;
        // Nothing is wrapped here, so the padding length stays 0 and le follows the data directly.
        short padlen = 0;
        datalen += padlen;
        datalen++;
        buffer[datalen] = le;

        buffer[0] = (byte)datalen;
        apdu.setOutgoingAndSend((short) 0, (short) (datalen + 1));
    }

    /**
     * Function that converts 3 coord input into a 1-d array.
     */
    short tempspaceIndex(short splitIndex, short which, short offset, short dataLength, byte total, byte thresh) {
        // Maps (group, share within the group, byte offset) to a flat index, with groups of thresh
        // shares of dataLength bytes each. Example: splitIndex 1, which 2, thresh 3, dataLength 40
        // and offset 0 give (3 + 2) * 40 = 200.
        return (short) ((splitIndex * thresh + which) * dataLength + offset);
    }

    /**
     * Function used to verify incoming drtkn signatures over the box key and
     * count them as votes.
     */
    public void verifyForeignBoxKey(APDU apdu){
        // P2 0 stores a new box key block as [Lc][data] at signWorkSpace[1] and clears all votes.
        // Any other P2 carries a drtkn id in the first 22 data bytes and a signature over that
        // block after it. A valid signature from a listed drtkn sets its vote, a bad one is
        // ignored without error, and an unknown id throws 6A82. The reply is the vote count.
        apdu.setIncomingAndReceive();
        byte[] buffer = apdu.getBuffer();
        byte p2 = buffer[3];
        short datalen = (short) (0xff & buffer[4]);
        short i;
        if (p2 != 0x00)  {
            // look for the drtkn in the stored list
            short offset = 5;
            // Only the first secretShareTotal list entries are searched; the loop leaves i at
            // secretShareTotal when none matches.
            for (i = 0; i < secretShareTotal; i++) {
                if (Util.arrayCompare(buffer, offset, drtknList,
                        (short) (i * 22), (short) 22) == 0) {
                    break;
                }
            }
            if (i < secretShareTotal) {
                // found correct index, make sure signature was OK
                offset += 22;
                // The signature length is Lc less the 22 id bytes. The signed message is the box
                // key data from signWorkSpace[2], with its length at signWorkSpace[1].
                datalen = (short) ((short) (0xff & buffer[4]) - 22);
                receivePub(drtknPubs, (short) (i * 133), pubKey);
                if (asymSignVerify(signWorkSpace, (short) 2, (short) (0xff & signWorkSpace[1]),
                                   buffer, offset, datalen,
                                   pubKey, tempSpace, (short)0, (short)256)) {
                    drtknVotes[i] = 1;
                }
            } else {
                // not a valid drtkn sent in
                ISOException.throwIt((short) 0x6A82);
            }
        } else {
            // start with first msg, reset vote count
            Util.arrayFillNonAtomic(drtknVotes, (short) 0, MAX_SECRET_TOTAL, (byte) 0);
            datalen++;
            Util.arrayCopyNonAtomic(buffer, (short) 4, signWorkSpace,
                    (short) 1, datalen);
            signWorkSpace[0] = 0;
        }
        datalen = countVotes(drtknVotes, (short) 0, (short) drtknVotes.length);
        buffer[0] = (byte) datalen;
        apdu.setOutgoingAndSend((short) 0, (short) 1);
    }

    /**
     * Verify a certificate when setting up an old drtkn.
     */
    public void verifyOldCert(APDU apdu){
        apdu.setIncomingAndReceive();
        byte[] buffer = apdu.getBuffer();
        byte mode = buffer[3];
        short len = 0;
        // Entry always clears oldItknOk. P2 0xF0 starts over: the workspace and the active id list
        // are wiped, numDRTKN is reset, and [len][data] is stored. P2 0xF1 runs the certificate
        // check on the data over that stored data, and only a type-2 result sets oldItknOk again,
        // answered with 0; any other type answers 1.
        oldItknOk = false;
        switch(mode){
        case (byte) 0xF0:
        {
            Util.arrayFillNonAtomic(signWorkSpace, (short) 0, (short) signWorkSpace.length, (byte) 0x00);
            Util.arrayFillNonAtomic(drtknList, (short) 0, (short) drtknList.length, (byte) 0x00);
            numDRTKN = 0;
            len = (short) (0xff & buffer[4]);
            signWorkSpace[0] = (byte)len;
            Util.arrayCopyNonAtomic(buffer, (short) 5, signWorkSpace,
                    (short) 1, len);
            break;
        }
        case (byte) 0xF1:
        {
            // check the cert against the stored data
            len = (short) (0xff & signWorkSpace[0]);

            byte apptype = verifyBrilevelCert(signWorkSpace, (short) 1, len,
                                               buffer, (short) 5,
                                               (short) (0xff & buffer[4]),
                                               pubKey, tempSpace, (short)0, (short)256);
            if(apptype != 2){
                buffer[0] = 1;
            } else {
                buffer[0] = 0;
                oldItknOk = true;
            }
            apdu.setOutgoingAndSend((short) 0, (short) 1);
        }
        break;
        default:
            ISOException.throwIt((short) 0x6B00);
            break;
        }
    }

    /**
     * Verify an old-format drtkn and store it in the drtkn lists.
     */
    public void verifyOldSignDRTKN(APDU apdu){
        apdu.setIncomingAndReceive();
        byte[] buffer = apdu.getBuffer();
        byte mode = buffer[3];
        short outlen = 0;
        short datalen = (short) (0xff & buffer[4]);
        short offset = 0;
        // Imports the drtkns of an old card step by step after verifyOldCert succeeded. F2 reports
        // the count, F3 and F4 store the id and the public key, F5 checks a signature over them
        // and picks a slot, and F6 files a new drtkn and counts it. Without oldItknOk every step
        // throws 6F03.
        if (!oldItknOk) {
            ISOException.throwIt((short) 0x6F03);
        }

        switch(mode){
        case (byte) 0xF2:
            outlen = 1;
            buffer[0] = numDRTKN;
            break;
        case (byte) 0xF3:
            // F3 copies the data to signWorkSpace[0], whose first 22 bytes are the id compared in
            // F5, and resets drIndex.
            drIndex = (byte)(-1);
            signState = SIGN_OFFSET_AUTH_LEN;
            Util.arrayCopyNonAtomic(buffer, (short) 5, signWorkSpace,
                                    (short) 0, datalen);
            break;
        case (byte) 0xF4: // copy over drtkn credentials
            // F4 stores [Lc][pub] at offset 22, so the public key starts at 23. The region signed
            // in F5, 22 + 1 + 133 = 156 bytes, covers the id, the length byte and the key.
            datalen++;
            Util.arrayCopyNonAtomic(buffer, (short) 4, signWorkSpace,
                    (short) 22,
                    datalen);
            break;
        case (byte) 0xF5:
        {
            short pubstartoffset = 23;
            // The signature in the data is checked with the key already in pubKey. A known id
            // keeps its slot without any write, a public key already stored under another id sets
            // SIGN_ERROR and throws 6F02, and a new drtkn is written to slot numDRTKN.
            if(asymSignVerify(signWorkSpace, (short) 0, (short) 156,
                                            buffer, (short) 5,
                                            (short) (0xff & buffer[4]),
                                            pubKey, tempSpace, (short)0, (short)256)){
                short i;
                for (i = 0; i < (short) drtknList.length
                      && Util.arrayCompare(signWorkSpace, (short) 0, drtknList, i, (short) 22) != 0; i += 22) {
                }
                if (i < (short) drtknList.length) {
                    // found, don't do a write back.
                    drIndex = (byte)(i / 22);
                    break;
                }
                // can't find the id, check the public keys
                for (i = 0; i < (short) drtknPubs.length
                      && Util.arrayCompare(signWorkSpace, pubstartoffset, drtknPubs, i, (short) 133) != 0; i += 133) {
                }
                if (i < (short) drtknPubs.length) {
                    // key already exists
                    signState = SIGN_ERROR;
                    ISOException.throwIt((short) 0x6F02);
                }
                // new key that needs to be stored.
                Util.arrayCopyNonAtomic(signWorkSpace, pubstartoffset, drtknPubs,
                        (short) (133 * numDRTKN), (short) 133);
                Util.arrayCopyNonAtomic(signWorkSpace, (short) 0, drtknList,
                        (short) (22 * numDRTKN), (short) 22);
                drIndex = numDRTKN;
                break;
            }
            // bad signature on authentication data
            ISOException.throwIt((short) 0x6300);
            break;
        }
        case (byte) 0xF6:
            // F6 counts only a drtkn that F5 filed in a new slot, staging its id and 133-byte key
            // in the signWorkSpace layout with SIGN_OFFSET_SIGN set so sendSignedDRTKN can report
            // it. When numDRTKN reaches the total, the applet moves to state 10. The reply is
            // drIndex.
            if(drIndex == numDRTKN){
                signState = SIGN_OFFSET_SIGN;
                Util.arrayCopyNonAtomic(drtknList,
                        (short) (22 * drIndex),
                        signWorkSpace, SIGN_OFFSET_AUTH_CERTINFO_ONLY, (short) 22);
                Util.arrayCopyNonAtomic(drtknPubs, (short) (133 * drIndex),
                        signWorkSpace, SIGN_OFFSET_PUB, (short) 133);
                signWorkSpace[SIGN_OFFSET_PUB_LEN] = (byte) 0x85;
                numDRTKN++;
            }
            // went through all drtkns
            if(numDRTKN >= secretShareTotal){
                appletState.transition((short) 10);
            }
            outlen = 1;
            buffer[0] = drIndex;
            break;
        default:
            ISOException.throwIt((short) 0x6B00);
            break;
        }
        // F3, F4 and the known-id path of F5 send no data.
        if(outlen > 0){
            apdu.setOutgoingAndSend((short) 0, outlen);
        }
    }
}

/*
 * Java Card applet that routes each command by INS and by three state values: user authentication,
 * token session and its own appletState. Handlers receive the command, build the reply in place in
 * the APDU buffer, and move one of the state machines on. They share RSA key pairs, the peer key
 * foreignPubKey, the credential buffer pkCredentials, the nonces and the tempSpace scratch buffer.
 * manufacture must first create the auth key pair, which every signing step uses. loadCredentials
 * must store a peer credential and its signature before the first checking step of addMTKN or
 * joiningMTKN, and the numbered steps of each exchange depend on values kept by earlier steps.
 */
package com.brilevel.token;

import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.KeyBuilder;
import javacard.security.KeyPair;
import javacard.security.RSAPrivateKey;
import javacard.security.RSAPublicKey;

/**
 * Management applet: token session handling and management-token exchanges.
 */
public class Management extends TokenSessionInitiator
{
    // INS values
    public static final byte INS_AUTHENTICATE = (byte)0x10; //determines a policy
    public static final byte INS_INITIALUSER = (byte)0x14; // set the user's ID information, required for future Initialize message
    public static final byte INS_CREATE_INIT_BOX = (byte)0x26; // generate an init message to go to smartbox

    ////////////////////////////////////////////////////////////////////////////////
    private KeyPair              localKeyPair;      // to hold local public and privkey
    private RSAPrivateKey 		 localPrivKey; 		// local private key
    private RSAPublicKey 		 localPubKey; 		// local public key

    private KeyPair              authKeyPair;      // to hold auth public and privkey
    private RSAPrivateKey 		 authPrivKey; 		// signing private key
    private RSAPublicKey 		 authPubKey; 		// signing public key

    private RSAPublicKey         foreignPubKey;    // peer public key, checked against its certificate

    /**
     * Numbered states that process reads to decide which commands are allowed; handlers advance it
     * with transition and a numeric code, and code 7 is used after failed checks or key
     * generation.
     */
    private  ManagementStateMachine      appletState;

    /** Credentials: 155 bytes of credential data followed by a 128 byte signature */
    private byte[]               pkCredentials = new byte[283];
    /**
     * Allocated as 256 bytes by the installing constructor and passed with its full length to
     * every RSA helper as working space.
     */
    private byte[]               tempSpace = null;
    /**
     * Holds the 128-byte signature received in addMTKN step 3 until step 4 verifies the credential
     * against it.
     */
    private byte[]               sigspace = new byte[128]; // signature space

    /**
     * Progress marker set at points along process and addMTKN, so its last value shows how far the
     * most recent command got.
     */
    public byte debugByte;

    /**
     * Reply prefix for createBoxInitRequest, whose byte 0 is replaced by the header length, 7.
     */
    static final byte[] HEADER_BOXINIT = { (byte)0xff, 0x04, 0x44, 0x00, 0x00,
            0x01, (byte)0xde };
    /**
     * Offsets of the four bytes in the default getStatus reply: applet type, user login state,
     * token session state and applet state.
     */
    public static final byte STATUS_OFFSET_APPLET_TYPE = 0;
    public static final byte STATUS_OFFSET_LOGGEDIN = 1;
    public static final byte STATUS_OFFSET_ITKN_SESSION=2;
    public static final byte STATUS_OFFSET_APPLET_STATE=3;

    /**
     * Byte 4 of this prefix is replaced by tokenKeySetVersion in createInitMessage before the
     * session body is appended.
     */
    static final byte[] HEADER_INIT = {0xe, 0x04, 0x40, 4, 0, (byte) 0x08};
    /**
     * Six-byte prefix that createExtAuth places ahead of the external authenticate body.
     */
    static final byte[] HEADER_EXTAUTH = { 0x15, 0x04, 0x42, 3, 0, 16 };

    /**
     * Handlers copy this six-byte prefix to the start of a reply and then overwrite byte 4 with a
     * type code and byte 5 with the data length.
     */
    static final byte[] HEADER_REPLACE = { 0, 0, 0x48, 0x04, 0, 0 };
    /**
     * Equals HEADER_REPLACE.length; addMTKN step 0 subtracts it to get the data length stored in
     * byte 5.
     */
    static final byte HEADER_REPLACE_LEN = 6;

    /**
     * 16-byte nonces: nonce0 is the challenge addMTKN sends or the peer nonce joiningMTKN
     * receives, and nonce1 is the fresh nonce joiningMTKN step 1 sends and step 17 expects back.
     */
    private byte[] nonce0 = new byte[16];
    private byte[] nonce1 = new byte[16];
    private byte[] nonce2 = new byte[16];
    private byte[] nonce3 = new byte[16];

/////////////////////////////////////////////////////////////////////////////////////////////
    private Management() {
        super((byte) 4);
    }

    /**
     * Called only from install; it allocates every persistent buffer and key object once, then
     * registers with the AID stored after the length byte at bArray[bOffset].
     */
    private Management(byte[] bArray, short bOffset, byte bLength) {
        super((byte) 4);

        tempSpace = new byte[256];
        aks = null;
        // Key sets of 16 bytes are written into this 32-byte store at tokenAksOffset.
        tokenAks = new byte[32];

        // Build keys
        localKeyPair = new KeyPair( KeyPair.ALG_RSA, KeyBuilder.LENGTH_RSA_1024 );
        // The key fields stay null until createKeyPair runs; createLKeyPair and manufacture treat
        // null as "not generated yet", so each pair is generated only once.
        localPubKey = null;
        localPrivKey = null;

        authKeyPair = new KeyPair(KeyPair.ALG_RSA, KeyBuilder.LENGTH_RSA_1024);
        authPubKey = null;
        authPrivKey = null;

        // Built empty; it is given to the certificate check and then used to verify peer
        // signatures and encrypt to the peer, and it is cleared whenever a check fails.
        foreignPubKey = (RSAPublicKey)
                KeyBuilder.buildKey(KeyBuilder.TYPE_RSA_PUBLIC, KeyBuilder.LENGTH_RSA_1024,  false);
        // for verifying links and messages

        appletState = new ManagementStateMachine();
        register(bArray, (short) (bOffset + 1), bArray[bOffset]);
    }

///////////////////////////////////////////////////////////////**********************PROCESS
    /**
     * Process main dispatch method.
     * Router for all commands sent to the applet.
     *
     * @param apdu the incoming APDU
     * @throws javacard.framework.ISOException with the
     *                                         response bytes defined by ISO 7816-4
     */
    public void process(APDU apdu) throws ISOException {
        byte[] apduBuffer = apdu.getBuffer();
        // Clearing bit 0x04 of CLA lets 0x04 pass as 0x00 (0x04 & 0xFB = 0); any other non-zero
        // class is rejected.
        byte cla = (byte) (apduBuffer[ISO7816.OFFSET_CLA] & (byte) (~0x4));
        byte ins = apduBuffer[ISO7816.OFFSET_INS];
        byte tstate = 2;
        byte ustate;
        byte astate;

        // Status, authenticate and select are dispatched before any state check, and the debug
        // reset needs only user login state 1.
        if (cla != 0) {
    // discard the command APDU
            ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
        } else if (ins == (byte) 0x34) {
            getStatus(apdu);
            return;
        } else if (ins == INS_AUTHENTICATE) {
            authenticate(apdu);
            return;
        } else if ((ins == (byte) 0x04) && (userAuth.getCurrentState() == 1)) {
            debugReset(apdu);    // short-circuit return resets things for DEBUG only!
            return;
        } else if (ins == ISO7816.INS_SELECT) {
            processSelect(apdu);
            return;
        } else { //handle everything else
            ustate = userAuth.getCurrentState();
            astate = appletState.getCurrentState();
            // In applet state 1, user setup and the 0x54 manufacturing command are accepted
            // without a logged-in user.
            if ((astate == 1) && (ins == INS_INITIALUSER)) {
                updateUserLogin(apdu);
                return;
            } else if ((ins == (byte) 0x54) && (astate == 1)) {
                // P1 of 0xff is a probe answered with a single zero byte; any other P1 goes to
                // manufacture.
                if (apduBuffer[2] == (byte)0xff) {
                    apdu.setIncomingAndReceive();
                    apduBuffer[0] = 0;
                    apdu.setOutgoingAndSend((short)0,(short)1);
                } else {
                    manufacture(apdu);
                }
                return;
            }
            debugByte = -3;
            // Every command past this point needs user login state 1.
            if (ustate == 1) {
                    // handle commands after this point
                debugByte = -4;
                if (ins == INS_CREATE_INIT) { //Initialize request
                    createInitMessage(apdu);
                    debugByte = 0;
                    return;
                } else if ((ins == (byte) 0x24) && (astate == 1)) { // generate the local key pair
                    createLKeyPair(apdu);
                    return;
                } else if ((ins == (byte)0x48)) {
                    debugByte = 1;
                    byte p2 = apduBuffer[2];
                    if (p2 == (byte)0xff) {
                        loadCredentials(apdu);
                        return;
                    } else if (astate == 2) { // process as a link key for a join
                        joiningMTKN(apdu);
                        return;
                    } else if ( tstate == 2) {
                        if ((astate == 0)||
                                (astate == 4)) {
                            debugByte = 2;
                            addMTKN(apdu);
                            debugByte = -1;
                            return;
                        } else {
                            ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
                        }
                    } else {
                        ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
                    }
                    ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
                }
                else if (ins == INS_CREATE_EXTAUTH) { //ext auth
                    if (tstate == 1) {
                        createExtAuth(apdu);
                        debugByte = 0; // zero is successful
                        // state set within
                    } else {
                        debugByte = (byte) 0xDE;
                        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                    }
                    return;
                } else if (ins == INS_INITIALUSER) {
                    updateUserLogin(apdu);
                    return;
                } else if (tstate == 2) {
                    // Authorization is only built in applet state 0; states 2 and 3 allow box init
                    // and token data, and any other INS in those states falls through to the final
                    // INS error.
                    if ((ins == (byte) 0x12) && (astate == 0)) {
                        sendAuthorization(apdu);
                        return;
                    } else if ((astate == 2)
                              || (astate == 3)) {
                        if (ins == INS_CREATE_INIT_BOX) {
                            createBoxInitRequest(apdu);
                            return;
                        } else if (ins == INS_GET_TKN_DATA) {
                            getTknData(apdu);
                            return;
                        }
                    } else {
                        debugByte = (byte) 0xDD;
                        // keep the rejected command header for diagnostics
                        Util.arrayCopyNonAtomic(apduBuffer,(short)0,nonce1,(short)0,(short)5);
                        nonce1[6] = ins;
                        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
                    }
                } else {
                    ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
                }
            } else {
                ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
            }
            // Reached only by commands that matched no branch above.
            ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
        }
    }

    /**
     * Multi-step exchange that adds a management token; the step is selected by P2.
     * @param apdu
     */
    void addMTKN(APDU  apdu ) {
        apdu.setIncomingAndReceive();
        byte buffer[] = apdu.getBuffer();
        byte mode = buffer[ISO7816.OFFSET_P2];
        short datalen = 0;
        short offset =0;

        debugByte = 3;
        switch (mode) {
            case 0:
                {
                    // With a 128-byte signature, step 0 lays out header 0..5, nonce 6..21 and
                    // signature 22..149 over the nonce, so datalen is 150 and byte 5 is 144. A 0
                    // goes at 150 and the rest up to 240 is zeroed.
                    getRandom(nonce0, (short) 0, (short) 16);
                    Util.arrayCopyNonAtomic(HEADER_REPLACE,(short)0,buffer,(short)0,(short)HEADER_REPLACE.length);
                    buffer[ISO7816.OFFSET_LC] = 1; //enc type
                    datalen += HEADER_REPLACE.length;
                    Util.arrayCopyNonAtomic(nonce0,(short)0,buffer,datalen,(short)nonce0.length);
                    datalen += 16;
                    datalen += asymSign(buffer,(short)(datalen-16),(short)16, buffer, datalen, authPrivKey, tempSpace, (short) 0, (short) tempSpace.length);
                    buffer[ISO7816.OFFSET_CDATA] = (byte)(datalen-HEADER_REPLACE_LEN);
                    buffer[datalen] = 0;
                    datalen++;
                    Util.arrayFillNonAtomic(buffer,datalen,(short)(240-datalen),(byte)0);
                    appletState.transition((short)5);
                }
                break;
            case 2: // verify the stored credentials, then decrypt the received key data
                {
                    debugByte = 4;
                    offset = 155;

                    // Checks stored credential bytes 0..154 against the signature at 155..282; any
                    // result other than 4 clears the peer key, sets state 7 and answers 0x6300.
                    if (verifyBrilevelCert(pkCredentials,(short)0,offset, pkCredentials, offset, (short)128, foreignPubKey, tempSpace, (short) 0, (short) tempSpace.length) !=  4) {
                        debugByte = 5;
                        foreignPubKey.clearKey();
                        appletState.transition((short)7);
                        ISOException.throwIt((short) 0x6300);
                    }

                    debugByte = 6;
                    // Decrypts the 128 bytes at offset 5 with the auth private key, leaving the
                    // plaintext at offset 5, of which the first 16 bytes are kept.
                    rsaDecrypt(buffer, (short)5, (short)128, authPrivKey, tempSpace, (short) 0, (short) tempSpace.length); //now decrypted data at offset 5;
                    debugByte = 7;
                    offset = 133;
                    Util.arrayCopyNonAtomic(nonce0,(short)0,pkCredentials,offset,(short)16);
                    offset+=16;
                    Util.arrayCopyNonAtomic(buffer,(short)5,pkCredentials,offset,(short)16);
                    // The buffer is wiped and datalen stays 0, so this step returns only a status
                    // word.
                    Util.arrayFillNonAtomic(buffer,(short)0,(short)buffer.length, (byte)0);

                    debugByte = 8;
                }

                break;
            case 3:
                Util.arrayCopyNonAtomic(buffer,(short)5,sigspace,(short)0,(short)128);
                Util.arrayFillNonAtomic(buffer,(short)0,(short)buffer.length, (byte)0);
                break;
            case 4:
                // New credential bytes fill 0..132 while bytes 133..164 from step 2 stay, so the
                // signature from step 3 is checked over all 165 bytes.
                Util.arrayCopyNonAtomic(buffer,(short)5,pkCredentials,(short)0,(short)133); // credential
                Util.arrayCopyNonAtomic(sigspace,(short)0,buffer,(short)0,(short)128); // signature from the previous step
                offset = 149;
                if(!asymSignVerify(pkCredentials, (short)0, (short)(offset + 16), buffer, (short)0, (short)128, foreignPubKey, tempSpace, (short) 0, (short) tempSpace.length)) {
                    // On failure the peer key, nonce0 and the whole credential buffer are wiped,
                    // so the exchange must restart from step 0 and reloaded credentials.
                    appletState.transition((short)7);
                    foreignPubKey.clearKey();
                    Util.arrayFillNonAtomic(nonce0,(short)0,(short)nonce0.length, (byte)0);
                    Util.arrayFillNonAtomic(pkCredentials,(short)0,(short)pkCredentials.length, (byte)0);
                    ISOException.throwIt((short) 0x6300);
                }
                Util.arrayCopyNonAtomic(HEADER_REPLACE,(short)0,buffer,(short)0,(short)HEADER_REPLACE.length);
                buffer[ISO7816.OFFSET_LC] = (byte)16;
                datalen = (short) HEADER_REPLACE.length;
                // Reply is header (6) plus credential (133) plus the peer's 16 bytes from 149, so
                // datalen is 155 before the 0xF0 end marker makes it 156.
                Util.arrayCopyNonAtomic(pkCredentials,(short)0,buffer,datalen,(short)133);
                datalen += 133;
                Util.arrayCopyNonAtomic(pkCredentials,offset,buffer,datalen,(short)16);
                datalen+= 16;
                buffer[ISO7816.OFFSET_CDATA] = (byte)(datalen - HEADER_AUTH.length);
                buffer[datalen] = (byte) 0xF0;
                datalen++;
                appletState.transition((short)6);
                break;

            default:
                ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
        }

        // Steps 2 and 3 leave datalen at 0 and send nothing. Otherwise byte 0 counts the bytes
        // after itself (datalen - 1) and a fixed 240-byte reply is sent.
        if (datalen!=0) {
            debugByte = 9;
            buffer[0] = (byte)(datalen - 1);
            apdu.setOutgoingAndSend((short) 0, (short) 240);
        }
        debugByte = 10;
    }

    public void createBoxInitRequest(APDU apdu) {
        byte[] buffer = apdu.getBuffer();
        apdu.setIncomingAndReceive();
        short offset = (short) HEADER_BOXINIT.length;

        Util.arrayCopyNonAtomic(HEADER_BOXINIT,(short)0,buffer,(short)0,offset);

        // Reply is the 7-byte header with byte 0 set to 7 and a 0 at offset 7, so 8 bytes are
        // sent.
        buffer[0] = (byte) offset;
        buffer[offset] = 0;
        offset++;
        appletState.transition((short)1);
        apdu.setOutgoingAndSend( ( short ) 0, offset);
    }


    /**
     * Builds the MAC-protected external authenticate message.
     *
     * @param apdu
     */
    public void createExtAuth(APDU apdu) {
        try {
            byte[] buffer = apdu.getBuffer();
            apdu.setIncomingAndReceive();

            // build the ext auth body at offset 5
            short len = super.createExtAuth(buffer,(short)5);

            // The body is shifted right by one byte so the six-byte header fits in front of it.
            Util.arrayCopyNonAtomic(buffer, (short)5, buffer, (short)HEADER_EXTAUTH.length, len);
            // put extauth header at beginning
            Util.arrayCopyNonAtomic(HEADER_EXTAUTH, (short)0, buffer, (short)0, (short)HEADER_EXTAUTH.length);
            len += HEADER_EXTAUTH.length;
            // The MAC covers the message from offset 1 (byte 0 is left out), and the 8-byte MAC is
            // written at offset len, right after the message. For a 20-byte body, len is 26 and
            // the MAC fills 26..33.
            short padlen = padForMAC(buffer, (short)1, (short)(len-1));
            padlen += len - 1;
            macTknBuffer(buffer, (short)1, padlen, buffer, len);
            len += 8;
            buffer[len] = CREATE_EXT_AUTH_LE;
            len++;
            apdu.setOutgoingAndSend((short) 0, len);
            // Session state becomes 2 only after the reply is sent; any ISOException sets state 4
            // and is rethrown so the status word still reaches the host.
            super.tokenSessionState.transition((short)2);
        } catch (ISOException e) {
            super.tokenSessionState.transition((short)4);
            throw e;
        }
    }

    public void createInitMessage(APDU apdu) {
        try {
            byte[] buffer = apdu.getBuffer();
            apdu.setIncomingAndReceive();
            short len = (short) HEADER_INIT.length;
            Util.arrayCopyNonAtomic(HEADER_INIT,(short)0,buffer,(short)0,len);
            buffer[4] = tokenKeySetVersion;
            // super.createInitMessage returns the body length written after the header; the Le
            // byte follows it.
            len = (short) (super.createInitMessage(buffer,len) + HEADER_INIT.length);
            buffer[len] = CREATE_INIT_UPDATE_LE;
            len++;
            apdu.setOutgoingAndSend((short) 0, len);
            // State 0 marks an initialize request sent; a failure moves the session to 4 before
            // rethrowing.
            super.tokenSessionState.transition((short) 0);

        } catch (ISOException e) {
            super.tokenSessionState.transition((short) 4);

            throw e;
        }
    }

    void createLKeyPair(APDU apdu) {
        try {
            byte[] buffer = apdu.getBuffer();
            apdu.setIncomingAndReceive();

            // build the local key pair once
            if (localPrivKey == null) {
                createKeyPair(localKeyPair, pkCredentials, tempSpace);
                localPubKey = (RSAPublicKey) localKeyPair.getPublic();
                localPrivKey = (RSAPrivateKey) localKeyPair.getPrivate();
            }

            short offset = 0;
            // P1 = 1 returns the local public key; any other P1 only updates the state.
            if (buffer[ISO7816.OFFSET_P1] == (byte) 0x01) { // if it's for xmit, send the public key out
                offset = (short) (offset + sendPub(localPubKey, buffer, offset));
                apdu.setOutgoingAndSend((short) 0, offset);
            } else { // only change state
                appletState.transition((short) 0);
            }

        } catch (ISOException e) {
            // Any failure, key generation included, sets state 7 before rethrowing.
            appletState.transition((short) 7);
            throw e;
        }
        appletState.transition((short) 0);
    }

    void debugReset(APDU apdu) {
        apdu.setIncomingAndReceive();
        debugReset();
        appletState.reset();
        // Throwing SW_NO_ERROR leaves process at once with status 9000 and no data.
        ISOException.throwIt(ISO7816.SW_NO_ERROR);
    }

    public void deselect() {
        super.deselect();
    }

    /**
     * Builds a status reply chosen by P1 and returns its byte count. Mode 1 writes at offset 0
     * whatever start is, mode 2 puts a length byte at start, and mode 3 returns what sendCert
     * gives. The default writes four bytes, so with start 0 it returns 4.
     */
    short getStatus(byte[] buffer, short start) {
        byte mode = buffer[ISO7816.OFFSET_P1];
        short offset = start;
        if (mode == (byte)0x01) {
            buffer[0] = (byte) sendCertInfo(buffer,(short) 1);
            return (short) (1 + buffer[0]);
        } else if (mode == (byte) 0x02) {
            offset++;
            offset += sendPub(authPubKey,buffer,offset);
            offset += sendCertInfo(buffer,offset);
            // The length byte leaves itself out: offset - start - 1.
            buffer[start] = (byte)(offset - start - 1);
        } else if (mode == (byte)0x03) {
            offset = sendCert(buffer,start);
            return offset;
        } else {
            offset = start;
            buffer[offset] = 4;   // applet type
            offset++;
            buffer[offset] = userAuth.getCurrentState();
            offset++;
            buffer[offset] = tokenSessionState.getCurrentState();
            offset++;
            buffer[offset] = appletState.getCurrentState();

            offset++;
        }

        return (short)(offset-start);
    }

    public void getTknData(APDU apdu) {
        byte[] buffer = apdu.getBuffer();

        // Only P1 = 4 is accepted; P2 0 asks for the first data item and P2 1 delivers a key set.
        if (buffer[ISO7816.OFFSET_P1] != 0x04) {
            ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
        }

        byte mode = buffer[ISO7816.OFFSET_P2];
        short len = 0;
        short le = 25;

        if (mode == (byte)0x00) {
            le = 39;
            apdu.setIncomingAndReceive();
        } else {
            apdu.setIncomingAndReceive();
            switch (mode) {
                case 0x01:
                    // The new key set goes into the next slot of tokenAks. Its version and
                    // tokenAksOffset are written in one transaction, so a tear leaves the previous
                    // pair.
                    short newKeyOff = this.incrementAksOffset(tokenAks,tokenAksOffset,(short)16);
                    JCSystem.beginTransaction();
                    this.tokenKeySetVersion = this.receiveAKS(buffer, (short) ISO7816.OFFSET_CDATA, tokenAks, newKeyOff, (short) 16);
                    tokenAksOffset = newKeyOff;
                    JCSystem.commitTransaction();
                    break;

                default:
                    ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
            }
        }

        len = 0;
        // After P2 1 the request mode becomes 0xff with Le 1 and the applet moves to state 2; P2 0
        // asks for mode 1 with Le 39.
        if (mode==(byte)0x01) {
            appletState.transition((short)2);
            mode = (byte)0xff;
            le = 1;
        } else {
            mode++;
        }

        len = createDataRequest(buffer,(short)0,(byte)0x04, mode);
        buffer[ISO7816.OFFSET_CDATA] = 1;
        buffer[ISO7816.OFFSET_CDATA+1] = (byte) 0xde;
        len++;

        buffer[len] = (byte) le;
        len++;
        // Byte 0 counts every byte after itself, Le included.
        buffer[0] = (byte)(len-1);

        apdu.setOutgoingAndSend((short) 0, len);
    }

    /**
     * Handles an Installable method call to this applet.
     *
     * @param bArray the array containing the installation
     *               parameters
     * @param bOffset  the starting offset in bArray
     * @param bLength the length in bytes of the extraInfo parameter
     *               in the bArray, or 0 if not present.
     */
    public static void install(byte[] bArray, short bOffset, byte bLength) {
        // instantiate the Applet and register it.
        new Management(bArray, bOffset, bLength);
    }

    /**
     * Handles a select method call.
     */
    public boolean select() {
        // Returns true whatever the superclass did, so this class never refuses selection.
        super.select();
        return true;
    }

    /**
     * Join steps run by P2 as 1, 4 and 17: step 1 needs stored credentials and sets nonce1, and
     * step 17 only succeeds with that same nonce1 returned.
     */
    void joiningMTKN(APDU apdu) {
        apdu.setIncomingAndReceive();
        byte buffer[] = apdu.getBuffer();
        byte mode = buffer[ISO7816.OFFSET_P2];
        short offset = 0;
        short datalen = 0;
        switch (mode) {
            case 1:
                offset = 155;
                // Checks the credentials stored by loadCredentials, then checks the peer's
                // signature at data offset 21 over the 16-byte nonce at 5..20.
                if (verifyBrilevelCert(pkCredentials,(short)0,offset, pkCredentials, offset, (short)128, foreignPubKey, tempSpace, (short) 0, (short) tempSpace.length) != 4) {
                    foreignPubKey.clearKey();
                    ISOException.throwIt((short) 0x6300);
                }
                offset = 21;
                if (!this.asymSignVerify(buffer, (short)(ISO7816.OFFSET_CDATA), (short)16, buffer, offset, (short)128, foreignPubKey, tempSpace, (short) 0, (short) tempSpace.length)) {
                    foreignPubKey.clearKey();
                    ISOException.throwIt((short) 0x6300);

                }
            Util.arrayCopyNonAtomic(buffer,(short)ISO7816.OFFSET_CDATA,nonce0,(short)0,(short)nonce0.length);
            // fresh nonce; sign (public key, received nonce, fresh nonce)
            getRandom(nonce1, (short) 0, (short) nonce1.length);
            offset = sendPub(localPubKey, buffer, (short) 0);
            Util.arrayCopyNonAtomic(nonce0,(short)0,buffer,offset,(short)nonce0.length);
            offset+= nonce0.length;
            Util.arrayCopyNonAtomic(nonce1,(short)0,buffer,offset,(short)nonce1.length);
            offset+= nonce1.length;
            // The signature over public key, peer nonce and fresh nonce is written over
            // pkCredentials from 0, replacing the stored credentials.
            short len = asymSign(buffer, (short) 0, offset, pkCredentials, (short) 0, authPrivKey, tempSpace, (short) 0, (short) tempSpace.length);
            datalen = 0;
            // reply: fresh nonce encrypted for the peer, followed by the signature
            Util.arrayCopyNonAtomic(nonce1,(short)0,buffer,datalen,(short)nonce1.length);
            datalen+= nonce1.length;

            // datalen counts the 16 nonce bytes plus the length rsaEncrypt reports; the signature
            // is appended at that offset.
            datalen += rsaEncrypt(buffer,(short)0, (short)16,foreignPubKey, tempSpace, (short) 0, (short) tempSpace.length);
            Util.arrayCopyNonAtomic(pkCredentials,(short)0,buffer,datalen,len);
            datalen+= len;
            // Step 1 sends exactly datalen bytes with no length byte in front, unlike steps 4 and
            // 17.
            apdu.setOutgoingAndSend((short) 0, datalen);
            return;
            case 4:
            Util.arrayCopyNonAtomic(HEADER_REPLACE,(short)0,buffer,(short)0,(short)HEADER_REPLACE.length);
            // Step 4 reply: header with type byte 4, the local public key, then the 0xF0 end
            // marker.
            buffer[ISO7816.OFFSET_LC] = 4; // unsigned not enc cert type
            datalen += HEADER_REPLACE.length;
            datalen += sendPub(localPubKey, buffer, datalen);
            buffer[ISO7816.OFFSET_CDATA] = (byte) 0x85;
            buffer[datalen] = (byte) 0xF0;
            datalen++;
            break;
            case 17:
            offset = 5;
            rsaDecrypt(buffer,offset, (short)128, localPrivKey, tempSpace, (short) 0, (short) tempSpace.length); //now decrypted data at offset 5;
                // The first 16 decrypted bytes must match nonce1; a mismatch wipes nonce1, so step
                // 1 must be repeated.
                if (Util.arrayCompare(buffer, offset, nonce1, (short)0,(short)16) != 0) {
                    Util.arrayFillNonAtomic(nonce1, (short)0, (short)16, (byte)0);
                    ISOException.throwIt((short) 0x6300);
                }
            offset+=16;
            JCSystem.beginTransaction();
            tokenAksOffset = this.incrementAksOffset(tokenAks,tokenAksOffset,(short)16);
            // Version, offset and the move to state 2 are committed together, so a tear leaves all
            // three as they were.
            tokenKeySetVersion = this.receiveAKS(buffer, offset, tokenAks, tokenAksOffset, (short)16);
            appletState.transition((short)2);
            JCSystem.commitTransaction();
            Util.arrayFillNonAtomic(buffer, (short)0, (short)240, (byte)0);
            // Confirmation reply: byte 0 is 1 (one byte follows) and byte 1 is 1, sent as 240
            // bytes.
            buffer[1] = 1;
            datalen=2;

            break; // confirm the received key set
            default:
                ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
        }
        if (datalen != 0) {
            buffer[0] = (byte) (datalen - 1);
            apdu.setOutgoingAndSend((short) 0, (short) 240);
        }
    }

    void loadCredentials(APDU apdu) {
        byte buffer[] = apdu.getBuffer();
        apdu.setIncomingAndReceive();
        short offset = 0;
        // Lc is read unsigned; only P2 f1 (155 bytes into offset 0) and f2 (128 bytes into offset
        // 155) are stored, and any other length is refused before copying.
        short len = (short)(0xff&buffer[ISO7816.OFFSET_LC]);
        byte mode = buffer[ISO7816.OFFSET_P2];
        boolean badmessage = false;
        switch (mode) {
            case (byte)0xf1: // credentials
                offset = 0;
                if (len != 155) {
                    badmessage = true;
                }
                break;
            case (byte)0xf2: // signature over the credentials
                offset = 155;
                if (len != 128) {
                    badmessage = true;
                }
                break;
            case (byte)0xf3: // finish the exchange
            // The finish only takes effect in applet state 4: it wipes both nonces, moves to state
            // 6 and answers 1; in any other state it answers 0.
            if (appletState.getCurrentState()==4) {

                Util.arrayFillNonAtomic(nonce0, (short)0, (short)16, (byte)0);
                Util.arrayFillNonAtomic(nonce1, (short)0, (short)16, (byte)0);
                appletState.transition((short)6);
                buffer[0] = (byte)1;
            } else {
                buffer[0] = 0;
            }
            apdu.setOutgoingAndSend((short) 0, (short) 1);
            return;
            default:
                ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
        }
        if (badmessage) {
            ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
        }

        Util.arrayCopyNonAtomic(buffer, ISO7816.OFFSET_CDATA, pkCredentials, offset, len);

    }


    void manufacture(APDU apdu) {
        byte buffer[] = apdu.getBuffer();
        apdu.setIncomingAndReceive();
        short len = 0;
        byte mode =  buffer[ISO7816.OFFSET_P1];
        byte which = buffer[ISO7816.OFFSET_P2];
        switch (mode) {
            // len stays 0 for P1 0 and 1, so these steps return only a status word.
            case (byte)0: // generate the auth RSA keypair once

            if (!(authPrivKey == null)) {
                ;
            } else {
                createKeyPair(authKeyPair, pkCredentials, tempSpace);
                authPubKey = (RSAPublicKey) authKeyPair.getPublic();
                authPrivKey = (RSAPrivateKey) authKeyPair.getPrivate();
            }
            break;
            case (byte)1: // load the token key set
            if (which == (byte)0x01) {
                Util.arrayCopyNonAtomic(buffer, ISO7816.OFFSET_CDATA, tokenAks, (short)0, (short)16);
                // Loading a token key set resets its version and offset to 0.
                tokenKeySetVersion = 0;
                tokenAksOffset = 0;
            } else {
                ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
            }
            break;
            case (byte)2: // load the root public key, only once
            len = (short) 1;
            // The root key is loaded only once; the reply byte is 1 when it was loaded now and 0
            // when it was already set.
            if (brilevelPubKey.isInitialized()) {
                buffer[0] = (byte)0;
            } else {
                receivePub(buffer, ISO7816.OFFSET_CDATA, brilevelPubKey);
                buffer[0] = (byte)1;
            }
            break;
            case (byte)3: // store the certificate and check it against the auth public key
            // Copies 129 bytes starting at the Lc byte, so the certificate array holds Lc at 0 and
            // the 128 data bytes at 1..128.
            Util.arrayCopyNonAtomic(buffer, (short)(ISO7816.OFFSET_CDATA-1), brilevelCert, (short)0, (short)129);

            len = sendPub(authPubKey, buffer, (short) 0);
            len += sendCertInfo(buffer,len);

            // The certificate is checked over the auth public key followed by the certificate
            // info; the one-byte reply is 1 only when the check returns 4.
            byte atype = verifyBrilevelCert(buffer,(short)0,len, brilevelCert, (short) 1, (short) 128, null, tempSpace, (short) 0, (short) tempSpace.length);
            if (atype != 4) {
                buffer[0] = 0;
            } else {
                buffer[0] = 1;
            }
            len = 1;
            break;

            default:
                ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
        }
        if (len > 0) {
            apdu.setOutgoingAndSend((short) 0, len);
        }
    }

    /**
     * Builds a signed authorization response; the content is selected by P2.
     * @param apdu
     */
    void sendAuthorization(APDU apdu) {
        apdu.setIncomingAndReceive();
        byte[] buffer = apdu.getBuffer();
        // Only P1 = 4 is accepted; P2 selects the body: 0x00 echoes Lc and data followed by
        // certificate info, and 0x20 to 0x22 give certificate info only.
        if (buffer[ISO7816.OFFSET_P1] != (byte)0x04) {
            ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
        }

        byte mode = buffer[ISO7816.OFFSET_P2];

        short len = 0;
        short offset = (short) HEADER_AUTH.length;
        short le = 0;

        switch (mode) {
            case 0x00:
            len = (short) (0xff & buffer[ISO7816.OFFSET_LC]);
            len++;
            Util.arrayCopyNonAtomic(buffer, ISO7816.OFFSET_LC, buffer, offset, len);
            len += sendCertInfo(buffer, (short) (len+offset));
            break;
            case (byte)0x20:
            len = sendCertInfo(buffer, offset);
            break;
            case (byte)0x21:
            len = sendCertInfo(buffer, offset);
            break;
            case (byte)0x22:
            len = sendCertInfo(buffer, offset);
            break;
            default:
            ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
        }

        Util.arrayCopyNonAtomic(HEADER_AUTH, (short)0, buffer, (short) 0, (short) HEADER_AUTH.length);
        buffer[3] = 2;
        buffer[4] = mode;

        buffer[1] = 0x04;
        buffer[ISO7816.OFFSET_CDATA] = (byte)(len);
        // len now counts bytes 1 to the end of the content (HEADER_AUTH.length + c - 1 for c
        // content bytes), so the signature covers those bytes and lands right after the content at
        // len + 1.
        len+= (short) (HEADER_AUTH.length - 1);

        len+= asymSign(buffer, (short) 1, len, buffer, (short)(len+1), authPrivKey, tempSpace, (short) 0, (short) tempSpace.length);
        le = (short)(len+1);
        // Byte 5 holds the content length c while it is signed, then becomes c plus the signature
        // length. For c = 10 and a 128-byte signature it is signed as 10 and sent as 138.
        buffer[ISO7816.OFFSET_CDATA] = (byte)(len-HEADER_AUTH.length+1);
        len++;
        buffer[len] = (byte)(le);
        // Byte 0 counts every byte after itself, the Le byte included; the rest is zeroed and 240
        // bytes are sent.
        buffer[0] = (byte)(len);
        len++;
        Util.arrayFillNonAtomic(buffer, len, (short)(240-len), (byte)0);
        apdu.setOutgoingAndSend((short) 0, (short) 240);
    }


}

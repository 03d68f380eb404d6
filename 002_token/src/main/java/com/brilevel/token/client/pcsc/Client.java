package com.brilevel.token.client.pcsc;

import com.brilevel.token.client.AppletCommException;
import com.brilevel.token.client.Signer;
import com.brilevel.token.client.Utility;

import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * Protocol code shared by the token applets. Subclasses supply the transport through send and
 * sendSilent, and everything else builds raw APDU bytes. All calls on one instance share one
 * reusable command buffer, so they must not overlap.
 */
public abstract class Client {
    /**
     * Static, so it is shared by all clients. It is created on the first verifying queryString
     * call and reused after that.
     */
    static Signer m_s = null;

    /**
     * AID of the Card Manager.
     */
    public static final byte[] CM_AID = { (byte)0xa0, 0x00, 0x00, 0x00, 0x18, 0x43, 0x4d };

    /**
     * Command that reads the Card Production Life Cycle data.
     */
    public static final byte[] GET_CPLC_CMD = { (byte)0x80, (byte)0xca, (byte)0x9f, 0x7f, 0x79 };
    /**
     * Reset at the start of each hex-string command and set when it fails. This matters because an
     * empty result string can also be a successful reply with no data.
     */
    boolean m_sendHexStringCommandError = false;

    /**
     * Initial capacity of the reusable command APDU.
     */
    public static final int MAX_APDU_LENGTH = 262;

    /**
     * Reusable APDU.
     */
    private CommandAPDU command;

    /**
     * Created once per client and reused by sendBytes and sendBytesSilent.
     */
    public Client() {
        command = new CommandAPDU(MAX_APDU_LENGTH);
    }

    /**
     * Removes the one-byte length value from the beginning of a byte array
     * and returns the inner value.
     */
    public byte[] chopByLength(byte[] resp) {
        /*
         * Length as an unsigned byte.
         */
        byte[] retval;

        // Example: {0x03, a, b, c, 0x90, 0x00} gives {a, b, c}, and anything after the counted
        // bytes, such as a status word, is dropped. The length is read unsigned, so 0xff means
        // 255. An array shorter than that throws ArrayIndexOutOfBoundsException.
        retval = new byte[unsignedByte(resp[0])];
        System.arraycopy(resp, 1, retval, 0, retval.length);

        return retval;
    }

    /**
     * Removes the final two bytes of the returned value. These bytes
     * correspond to the status word.
     */
    public byte[] chopStatusWord(byte[] resp) {
        // resp must hold at least two bytes.
        byte[] retval = new byte[resp.length - 2];

        System.arraycopy(resp, 0, retval, 0, retval.length);

        return retval;
    }

    /**
     * Sends a debug reset command to the applet.
     */
    public void debugReset() throws AppletCommException {
        // Without a payload, the placeholder byte is sent as data.
        sendAPDU(
                (byte)0,
                (byte)4,
                (byte)0x00,
                (byte)0x00
        );
    }

    private void displayAPDU(CommandAPDU termCmd, ResponseAPDU cardResp) {
        System.out.println("command:\n"+termCmd);
        System.out.println("response:\n"+cardResp);
    }

    private void displayAPDUCmd(CommandAPDU termCmd) {
        System.out.println("command:\n"+termCmd);
    }

    public byte[] displayStatus() throws AppletCommException {
        return getStatus((byte)0x00, (byte)0x04);
    }

    /**
     * Displays the current state of the applet as an integer.
     */
    public int getAppletState() throws AppletCommException {
        byte[] status;

        status = displayStatus();

        // Index 3 is the fourth byte of the raw status response. It is widened with sign, so
        // values from 0x80 up come back negative.
        return status[3];
    }

    /**
     * Returns the version of the applet as an integer.
     */
    public int getAppletVersion() throws AppletCommException {
        byte[] buff;
        int version;

        buff = getAppletVersionBytes();
        version = 0;

        // Big-endian fold: {0x01, 0x02} gives 258. Beyond four bytes the int wraps, and only the
        // last four bytes count.
        for (int i = 0; i < buff.length; i++) {
            version *= 256;
            version += unsignedByte(buff[i]);
        }

        return version;
    }

    /**
     * Returns the set version of the Applet as a byte array.
     */
    public byte[] getAppletVersionBytes() throws AppletCommException {
        byte[] id;
        byte[] retval;
        short offset;
        int length;

        id = getId();

        // Byte 0 of the id is skipped. Example: for id {x, 2, a, b, 1, c, 3, v1, v2, v3}, offset
        // goes 1, 4, 6, the length read is 3, and v1..v3 are returned.
        offset = 1;

        // Skip two length-prefixed fields to reach the version field.
        offset += 1 + unsignedByte(id[offset]);
        offset += 1 + unsignedByte(id[offset]);
        length = unsignedByte(id[offset]);
        offset++;

        retval = new byte[length];
        System.arraycopy(id, offset, retval, 0, length);

        return retval;
    }

    /**
     * Gets the authentication public key from the applet. The resulting value
     * is returned with no trailing-status word.
     */
    public byte[] getAuthPubKey() throws AppletCommException {
        // The result keeps its leading length byte; manufacture and queryString strip it.
        return chopStatusWord(getStatus((byte)0x02, (byte)0x9c));
    }

    /**
     * Uses a CPLC command to get the static card production data.
     */
    public String getCPLC() {
        byte[] cplc;
        byte[] selectResponse;
        StringBuffer r;

        r = new StringBuffer();

        try {
            /*
             * The CPLC data is read after selecting the Card Manager.
             */
            selectResponse = sendAPDU(
                (byte)0x00, 
                (byte)0xa4, 
                (byte)0x04, 
                (byte)0x00, 
                CM_AID, 
                (byte)32
            );
            r.append(
                "CM Select Response: " + 
                Utility.printByteArrayToString(selectResponse) + 
                Utility.newline
            );

            cplc = sendBytes(GET_CPLC_CMD);
            r.append("CPLC: " + Utility.printByteArrayToString(cplc));

            return r.toString();
        } catch (AppletCommException e) {
            System.err.println(
                    "Could not get CPLC from card: " + 
                    e.getMessage()
            );

            e.printStackTrace();

            // On failure, the text gathered so far is returned with a note, never null.
            r.append("errors in command, not all data retrieved.");
            return r.toString();
        }
    }

    /**
     * Gets the Brilevel-signed certificate from the applet. The resulting
     * value is returned with no trailing-status word.
     */
    public byte[] getBrilevelCert() throws AppletCommException {
        return chopStatusWord(getStatus((byte)0x03, (byte)0x81));
    }

    /**
     * Gets manufacturing ID and version data from the applet.
     */
    public byte[] getId() throws AppletCommException {
        return chopStatusWord(getStatus((byte)0x01, (byte)0x17));
    }

    /**
     * Gets the local-signed certificate from the applet. The resulting value
     * is returned with no trailing-status word.
     */
    public byte[] getLocalCert() throws AppletCommException {
        return chopStatusWord(getStatus((byte)0x11, (byte)0x81));
    }


    /**
     * Gets the generated local public key from the applet. The resulting
     * value is returned with no trailing-status word.
     */
    public byte[] getLocalPubKey() throws AppletCommException {
        return chopStatusWord(getStatus((byte)0x10, (byte)0x9c));
    }

    /**
     * Gets the manufacturing string from the applet.
     */
    public String getManufacturingString() throws AppletCommException {
        byte[] buff;

        buff = getStatus((byte)0x30, (byte)0x80);

        // The response starts with a length byte and ends with the status word, and chopByLength
        // drops both. The String uses the platform default charset.
        return new String(chopByLength(buff));
    }

    /**
     * Sends a "get status" command and returns any data retrieved. Thus,
     * this becomes suitable
     * for things like {@link #displayStatus()}, {@link #getAuthPubKey()},
     * {@link #getBrilevelCert()}, and {@link #getLocalCert()}, {@link
     * #getManufacturingString()} and {@link #getId()}. In the case of
     * {@link #getManufacturingString() getManufacturingString} and {@link
     * #getId() getId}, the length bytes and status bytes will need to be
     * manually handled.
     */
    public byte[] getStatus(byte mode, byte le) throws AppletCommException {
        byte[] buffer = getStatusMessage(mode, le);
        ResponseAPDU resp = null;
        byte[] retval;

        try {
            CommandAPDU cmd = new CommandAPDU(buffer);
            // This goes through send, not sendBytes, so the status word is not checked here. The
            // returned buffer still ends with its two status bytes, and an error reply comes back
            // as just those two bytes. An AppletCommException is passed on to the caller.
            resp = send(cmd);

            retval = resp.getBuffer();
        } catch (AppletCommException e) {
            System.err.println(
                           "get status error: " + e.getMessage()
            );

            e.printStackTrace();

            throw e;
        }

        return retval;
    }

    /**
     * Gets the status in the same format as the {@link #getStatus(byte, byte)
     * getStatus} command, but does not actually send the command.
     */
    public byte[] getStatusMessage() {
        return getStatusMessage((byte)0x00, (byte)0x04);
    }

    /**
     * Gets the status in the same format as the {@link #getStatus(byte, byte)
     * getStatus} command, but does not actually send the command.
     *
     * @param mode Allows the user to choose among different GET STATUS
     *             modes.
     */
    public byte[] getStatusMessage(byte mode, byte le) {
        byte[] buffer;

        // Example: mode 0x01 with le 0x17 gives 00 34 01 00 01 DE 17.
        buffer = new byte[] {
            // Class.
            (byte)0x00, 
            // Instruction
            (byte)0x34,
            // Status mode.
            mode,
            (byte)0x00,
            // Length of the data.
            (byte)0x01,
            // Command data.
            (byte)0xde,
            // Length
            le
        };

        return buffer;
    }

    public boolean isHexStringCommandError() {
        return m_sendHexStringCommandError;
    }

    /**
     * Header of the secure credential-loading commands; the fourth byte
     * selects whether a key or a certificate is loaded.
     */
    byte[] loadForSecureHeader = { (byte)0x00, (byte)0x56, (byte)0xff, (byte)0xff };
    /**
     * Only builds the bytes; nothing is sent here.
     */
    public byte[] loadAuthKeyForSecureMessage(byte[] authKey) {
        byte[] buffer;

        buffer = new byte[loadForSecureHeader.length + authKey.length];
        System.arraycopy(
                loadForSecureHeader,             // src
                0,                               // srcOffset
                buffer,                          // dst
                0,                               // dstOffset
                loadForSecureHeader.length       // length
        );
        // The header is copied first and byte 3 is set on the copy, so the shared header keeps
        // 0xff. No Lc byte is added, and the key follows the header at offset 4.
        buffer[3] = 0x01;

        System.arraycopy(
                authKey,                         // src
                0,                               // srcOffset
                buffer,                          // dst
                loadForSecureHeader.length,      // dstOffset; data starts
                                                 //     at 4
                authKey.length                   // length
        );

        return buffer;
    }

    public byte[] loadCertForSecureMessage(byte[] cert) {
        byte[] buffer;

        buffer = new byte[loadForSecureHeader.length + cert.length];
        System.arraycopy(
                loadForSecureHeader,             // src
                0,                               // srcOffset
                buffer,                          // dst
                0,                               // dstOffset
                loadForSecureHeader.length       // length
        );
        // 0x02 marks the certificate, where the key variant uses 0x01.
        buffer[3] = 0x02;

        System.arraycopy(
                cert,                            // src
                0,                               // srcOffset
                buffer,                          // dst
                loadForSecureHeader.length,      // dstOffset; data starts
                                                 //     at 4
                cert.length                      // length
        );

        return buffer;
    }

    public boolean loadCredentialsForSecure(byte[] authKey, byte[] cert) {
        CommandAPDU cmd;
        ResponseAPDU resp;

        try {
            // The key goes first, then the certificate. A rejected key stops before the
            // certificate is sent. send is used directly, so each status word is checked here.
            cmd = new CommandAPDU(loadAuthKeyForSecureMessage(authKey));

            resp = send(cmd);

            if (resp.sw() != 0x9000) {
                /*
                 * Did not load auth key. 
                 */
                System.err.println(
                    "did not load auth key:" + 
                    Integer.toHexString(resp.sw())
                );
                return false;
            }

            cmd = new CommandAPDU(loadCertForSecureMessage(cert));

            resp = send(cmd);

            if (resp.sw() != 0x9000) {
                /*
                 * Did not load cert.
                 */
                System.err.println(
                    "did not load cert:" + Integer.toHexString(resp.sw())
                );
                return false;
            }
        } catch (AppletCommException ace) {
            System.err.println(
                    "could not load credentials:" + ace.getMessage()
            );

            ace.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * Selects the applet. Each client supplies its own select command.
     */
    public abstract boolean manualSelect();

    /**
     * Manufactures the applet, then loads the Brilevel public key and the
     * signature over the applet's auth key.
     *
     * @param whichKey The index of the key being manufactured on the card.
     * @see #manufacture(byte[],byte[],byte)
     */
    public boolean manufacture(Signer s, byte[] maks, byte[] ccaks, byte whichKey) {
        // The certificate steps run only after the base manufacture succeeded.
        if (!manufacture(maks, ccaks, whichKey)) {
            /*
             * Failed in non-certificate stage.
             */
            return false;
        }

        byte appletType = 0;

        if (this instanceof com.brilevel.token.client.pcsc.InternalClient) {
            appletType = 2;
        }
        if (this instanceof com.brilevel.token.client.pcsc.DataRecoveryClient) {
            appletType = 3;
        }

        try {
            byte[] brilevelPub = s.getPublic();
            // Loads the signer's public key (P1 0x02) before the signature over the auth key (P1
            // 0x03).
            sendAPDU(
                    (byte)0,
                    (byte)0x54,
                    (byte)0x02,
                    (byte)0,
                    brilevelPub
            );

            byte[] authKey = getAuthPubKey();
            // Drops the leading length byte, so the signature covers the remaining auth key bytes.
            byte[] ak = new byte[authKey.length - 1];
            System.arraycopy(
                    authKey,                 // src
                    1,                       // srcPos
                    ak,                      // dst
                    0,                       // dstPos
                    ak.length                // length
            );
            byte[] sig = s.sign(ak);

            byte[] resp = sendAPDU(
                    (byte)0,
                    (byte)0x54,
                    (byte)0x03,
                    (byte)0,
                    sig,
                    (byte)0x01
            );
            // Success needs the single response byte to equal 1; status 9000 alone is not enough.
            return resp[0] == 1;
        } catch (AppletCommException ace) {
            System.err.println("error sending manu cmds: " + ace.getMessage());
            ace.printStackTrace();
        }
        return false;
    }

    /**
     * Starts manufacturing the applet and sends the given authentication
     * keys to it.
     *
     * @param maks The MTKN authentication key, or null to skip it.
     *
     * @param ccaks The card authentication key, or null to skip it.
     *
     * @param whichKey The key type sent with the manufacture command.
     */
    public boolean manufacture(byte[] maks, byte[] ccaks, byte whichKey) {
        try {
            // Opens manufacturing with the key index in P2 and no payload. Keys follow in a fixed
            // order: the MTKN key (P2 0x01), then the card key (P2 0x02). Nothing sent earlier is
            // undone here when a later step fails.
            sendAPDU(
                    (byte)0,
                    (byte)0x54,
                    (byte)0x00,
                    whichKey
            );

            if (maks != null) {
                if (!sendAks(maks, (byte)0x01)) {
                    /*
                     * Could not send AKs.
                     */
                    return false;
                }
            }

            if (ccaks != null) {
                if (!sendAks(ccaks, (byte)0x02)) {
                    return false;
                }
            }
        } catch (AppletCommException ace) {
            System.err.println(
                    "could not manufacture: " +
                    ace.getMessage()
            );

            ace.printStackTrace();

            return false;
        }

        return true;
    }

    public String queryKeyString() {
        StringBuffer o;
        byte[] ak;
        byte[] cert;

        o = new StringBuffer();

        try {
            ak = getAuthPubKey();
            o.append(
                "applet Auth key: " + 
                Utility.printByteArrayToString(ak) +
                Utility.newline
            );

            cert = getBrilevelCert();
            o.append(
                "applet cert: " + 
                Utility.printByteArrayToString(cert) + 
                Utility.newline
            );

        } catch (AppletCommException e) {
            System.err.println(
                    "Could not run status queries on card: " +
                    e.getMessage()
            );

            e.printStackTrace();

            // Returns null, not partial text, when a query fails.
            return null;
        }

        return o.toString();
    }

    /**
     * Gets the important, human-interest data and returns it in a String.
     *
     * @param verifykey Whether to verify the Brilevel certificate against the
     * applet's auth key.
     */
    public String queryString(boolean verifykey) {
        StringBuffer o;
        byte[] b;
        byte[] ak;
        byte[] cert;

        o = new StringBuffer();

        try {
            b = getAppletVersionBytes();
            o.append(
                "applet version: " + 
                Utility.printByteArrayToString(b) + 
                Utility.newline
            );

            b = displayStatus();
            o.append(
                "applet status: " + 
                Utility.printByteArrayToString(b) + 
                Utility.newline
            );

            ak = getAuthPubKey();
            cert = getBrilevelCert();

            if (verifykey) {
                if (m_s == null) {
                    try {
                        // Created once and kept in the static field for all later verifications.
                        m_s = new Signer("brilevel");
                    } catch (Exception e) {
                        System.err.println(
                            "could not create Signer for cert " + 
                            "verification: "+e.getMessage()
                        );
                        return null;
                    }
                }

                // Both values start with a length byte. chopByLength removes it, along with any
                // trailing bytes, before verifying.
                String verified = m_s.verify(chopByLength(ak), chopByLength(cert)) ?
                    "verified" : "*** did not verify ***";

                o.append(
                    "Brilevel certificate: " +
                    verified +
                    Utility.newline
                );
            }

            o.append(
                "manufactured: " + 
                getManufacturingString() + 
                Utility.newline
            );

        } catch (AppletCommException e) {
            System.err.println(
                    "Could not run status queries on card: " + 
                    e.getMessage()
            );
            e.printStackTrace();

            return null;
        }

        return o.toString();
    }

    public abstract ResponseAPDU send(CommandAPDU cmd) throws AppletCommException;

    /**
     * Sends the given APDU to the card and returns a
     * byte array of any data retrieved from the response.
     */
    public byte[] sendAPDU(
            byte cla,
            byte ins,
            byte p1,
            byte p2
    ) throws AppletCommException {
        // The data overloads reject empty data, so commands without a payload carry the one-byte
        // EMPTY_DATA. The frame becomes cla ins p1 p2 01 FF.
        return sendAPDU(
            cla,
            ins,
            p1,
            p2,
            EMPTY_DATA
        );
    }

    /**
     * Sends the given APDU to the card, and returns any data retrieved.
     *
     * @param le The number of bytes to expect back from the applet.
     */
    public byte[] sendAPDU(
            byte cla,
            byte ins,
            byte p1,
            byte p2,
            byte le
    ) throws AppletCommException {
        // Example: genKey's 00 24 01 00 with le 0x87 goes out as 00 24 01 00 01 FF 87.
        return sendAPDU(
            cla,
            ins,
            p1,
            p2,
            EMPTY_DATA,
            le
        );
    }

    /**
     * Sends a non-secure message to the applet.
     */
    public byte[] sendAPDU(
            byte cla,
            byte ins,
            byte p1,
            byte p2,
            byte[] data
    ) throws AppletCommException {
        if (data == null) {
            throw new NullPointerException("Data for message is null.");
        }

        // Lc is one byte, so data must be 1 to 255 bytes long; 256 bytes would be written as Lc
        // 0x00.
        if (data.length == 0) {
            /*
             * An empty length should not be allowed.
             */
            throw new AppletCommException("0 data length for sendAPDU.");
        }

        // Example: data {0xAA, 0xBB} gives cla ins p1 p2 02 AA BB, seven bytes.
        int length = 5 + data.length;

        byte[] cmd = new byte[length];

        int df = 0;
        cmd[df++] = cla;
        cmd[df++] = ins;
        cmd[df++] = p1;
        cmd[df++] = p2;
        cmd[df++] = (byte)data.length;
        System.arraycopy(
                data,        // src
                0,           // srcPos
                cmd,         // dst
                df,          // dstPos
                data.length  // length
        );

        return sendBytes(cmd);
    }

    /**
     * Data here is data that will be sent to the applet. The le
     * byte refers to the number of bytes that come back from the
     * applet; <i>not</i> the number of bytes being sent.
     */
    public byte[] sendAPDU(
            byte cla,
            byte ins,
            byte p1,
            byte p2,
            byte[] data,
            byte le
    ) throws AppletCommException {
        if (data == null) {
            throw new NullPointerException("Data for message is null.");
        }

        if (data.length == 0) {
            /*
             * An empty length should not be allowed.
             */
            throw new AppletCommException("0 data length for sendAPDU.");
        }

        // Header, Lc, data, then Le. Example: data {0xAA} with le 0x10 gives cla ins p1 p2 01 AA
        // 10.
        int length = 5 + data.length + 1;

        byte[] cmd = new byte[length];

        int df = 0;
        cmd[df++] = cla;
        cmd[df++] = ins;
        cmd[df++] = p1;
        cmd[df++] = p2;

        cmd[df++] = (byte)data.length;

        System.arraycopy(
                data,                        // src
                0,                           // srcPos
                cmd,                         // dst
                df,                          // dstPos
                data.length                  // length
        );

        /*
         * Expected response length goes last.
         */
        cmd[cmd.length - 1] = le;

        return sendBytes(cmd);
    }

    public byte[] sendAPDU(
            byte[] header,
            byte[] data,
            byte le
    ) throws AppletCommException {
        // The header must be exactly four bytes. A longer one throws AppletCommException, and a
        // shorter one throws ArrayIndexOutOfBoundsException.
        if (header.length > 4) {
            throw new AppletCommException(
                    "Header too long:" + header.length
            );
        }

        return sendAPDU(
            header[0],
            header[1],
            header[2],
            header[3],
            data,
            le
        );
    }

    /**
     * Like {@link #sendAPDU(byte, byte, byte, byte, byte[])}, but sends
     * through {@link #sendSilent(CommandAPDU)}.
     */
    public byte[] sendAPDUSilent(
            byte cla,
            byte ins,
            byte p1,
            byte p2,
            byte[] data
    ) throws AppletCommException {
        if (data == null) {
            throw new NullPointerException("Data for message is null.");
        }

        if (data.length == 0) {
            /*
             * An empty length should not be allowed.
             */
            throw new AppletCommException("0 data length for sendAPDU.");
        }

        // Same frame as sendAPDU, but routed to sendSilent.
        int length = 5 + data.length;

        byte[] cmd = new byte[length];

        int df = 0;
        cmd[df++] = cla;
        cmd[df++] = ins;
        cmd[df++] = p1;
        cmd[df++] = p2;
        cmd[df++] = (byte)data.length;
        System.arraycopy(
                data,        // src
                0,           // srcPos
                cmd,         // dst
                df,          // dstPos
                data.length  // length
        );

        return sendBytesSilent(cmd);
    }

    /**
     * Data here is data that will be sent to the applet. The le
     * byte refers to the number of bytes that come back from the
     * applet; <i>not</i> the number of bytes being sent. Sends
     * through {@link #sendSilent(CommandAPDU)}.
     */
    public byte[] sendAPDUSilent(
            byte cla,
            byte ins,
            byte p1,
            byte p2,
            byte[] data,
            byte le
    ) throws AppletCommException {
        if (data == null) {
            throw new NullPointerException("Data for message is null.");
        }

        if (data.length == 0) {
            /*
             * An empty length should not be allowed.
             */
            throw new AppletCommException("0 data length for sendAPDU.");
        }

        int length = 5 + data.length + 1;

        byte[] cmd = new byte[length];

        int df = 0;
        cmd[df++] = cla;
        cmd[df++] = ins;
        cmd[df++] = p1;
        cmd[df++] = p2;
        cmd[df++] = (byte)data.length;
        System.arraycopy(
                data,                        // src
                0,                           // srcPos
                cmd,                         // dst
                df,                          // dstPos
                data.length                  // length
        );

        /*
         * Expected response length goes last.
         */
        cmd[cmd.length - 1] = le;

        return sendBytesSilent(cmd);
    }

    /**
     * Sends the given AKs to the applet.
     *
     * @param authKey The auth key.
     * @param which 0x01 for the MTKN key, 0x02 for the card key.
     * @return True if sent successfully.
     */
    public boolean sendAks(byte[] authKey, byte which) {
        try {
            // P1 0x01 with Le 1. The response byte is not examined, so true only means the card
            // answered 9000.
            sendAPDU(
                    (byte)0,
                    (byte)0x54,
                    (byte)0x01,
                    which,
                    authKey,
                    (byte)0x01
            );
        } catch (AppletCommException ace) {
            System.err.println(
                            "could not send aks: " +
                            ace.getMessage()
            );

            ace.printStackTrace();

            return false;
        }

        return true;
    }

    /**
     * Sends a raw command through the reusable APDU and returns the response data without the
     * status word.
     */
    public byte[] sendBytes(byte[] cmd) throws AppletCommException {
        ResponseAPDU resp;
        byte retval[];
        int len;

        command.setLength(0);
        command.append(cmd);

        // The buffer was emptied before the append, so no bytes of an earlier command trail this
        // one.
        resp = send(command);

        if (resp.sw() != 0x9000) {
            // Any status other than 9000 throws, carrying the status word.
            throw new AppletCommException(resp.sw());
        }

        // A reply holding only the status word yields an empty array.
        len = resp.getBuffer().length - 2;
        System.out.println("retval length: "+len);
        retval = new byte[len];
        if (len > 0) {
            System.arraycopy(
                    resp.getBuffer(),    // src
                    0,                           // srcPos
                    retval,                      // dst
                    0,                           // dstPos
                    len                          // length
            );
        }

        command.setLength(0);

        return retval;
    }

    /**
     * Same as sendBytes, but routed through sendSilent, and the reusable buffer is zero-filled
     * after a successful exchange.
     */
    public byte[] sendBytesSilent(byte[] cmd) throws AppletCommException {
        ResponseAPDU resp;
        byte retval[];
        int len;

        command.setLength(0);
        command.append(cmd);

        resp = sendSilent(command);

        if (resp.sw() != 0x9000) {
            throw new AppletCommException(resp.sw());
        }

        len = resp.getBuffer().length - 2;
        System.out.println("retval length: "+len);
        retval = new byte[len];
        if (len > 0) {
            System.arraycopy(
                    resp.getBuffer(),    // src
                    0,                           // srcPos
                    retval,                      // dst
                    0,                           // dstPos
                    len                          // length
            );
        }

        // Overwrite the reusable APDU with zeros before clearing it.
        len = command.getLength();
        command.setLength(0);
        for (int i = 0; i < len; i++) {
            command.append((byte)0x00);
        }

        command.setLength(0);

        return retval;
    }

    public boolean sendCardAks(byte[] authKey) {
        return sendAks(authKey, (byte)0x02);
    }

    /**
     * Sends a command given as a hex string and returns the response data
     * as a hex string, or an empty string on error.
     */
    public String sendHexStringCommand(String hexstr) {
        try {
            // Cleared first, so the flag always describes the latest call.
            m_sendHexStringCommandError = false;
            byte[] cmd = stringToByteArray(hexstr);
            // Any exception, including NumberFormatException from a bad hex digit, returns "" and
            // sets the flag. Check isHexStringCommandError to tell this from an empty reply.
            return stringify(sendBytes(cmd));
        } catch (Exception e) {
            System.out.println(
                "Could not send cmd "+hexstr+" because "+
                e.getMessage()
            );
            e.printStackTrace();
            m_sendHexStringCommandError = true;
            return "";
        }
    }

    public String sendHexStringCommandChop(String hexstr) {
        try {
            m_sendHexStringCommandError = false;
            byte[] cmd = stringToByteArray(hexstr);
            // The response's leading length byte is stripped before formatting.
            return stringify(chopByLength(sendBytes(cmd)));
        } catch (Exception e) {
            System.out.println(
                "Could not send cmd "+hexstr+" because "+
                e.getMessage()
            );
            e.printStackTrace();
            m_sendHexStringCommandError = true;
            return "";
        }
    }

    public boolean sendMtknAks(byte[] authKey) {
        return sendAks(authKey, (byte)0x01);
    }

    public abstract ResponseAPDU sendSilent(CommandAPDU cmd) throws AppletCommException;

    /**
     * Converts a string of hex digits into bytes, two digits per byte.
     * Invalid digits cause a <code>NumberFormatException</code>.
     */
    public static byte[] stringToByteArray(String inp) {
        // null input returns null; an empty string gives an empty array.
        if (inp == null) {
            return null;
        }

        // An odd trailing digit is ignored. Examples: "abc" gives {0xAB}, and "0a1F" gives {0x0A,
        // 0x1F}.
        int len = inp.length() / 2;
        byte[] retval = new byte[len];

        int is = 0;

        for (int i = 0; i < len; i++) {
            // Each digit is parsed alone, so it stays in Byte's range. The shifted high nibble
            // wraps when narrowed: "ff" gives (byte)0xF0 plus 0x0F, which is (byte)0xFF.
            retval[i] = (byte)(Byte.parseByte(inp.substring(is, is + 1), 16) << 4);
            is++;

            retval[i] += Byte.parseByte(inp.substring(is, is + 1), 16);
            is++;
        }

        return retval;
    }

    /**
     * Returns a String representation of the given byte array. This
     * will **not** automatically add spaces.
     */
    public static String stringify(byte[] barray) {
        // null gives the text "null" rather than an exception.
        if (barray == null) {
            return "null";
        }

        StringBuffer retval = new StringBuffer(barray.length);
        int val;

        for (int i = 0; i < barray.length; i++) {
            // The byte is made unsigned first so val >> 4 stays in 0..15; a signed 0xFF would
            // shift to -1.
            val = unsignedByte(barray[i]);
            retval.append(
                    Utility.hexDigits(
                        (val >> 4), 
                        1
                    )
            );
            retval.append(Utility.hexDigits((val & 0x0f), 1));
        }

        return retval.toString();
    }

    public static int unsignedByte(byte b) {
        // Example: (byte)0xFF gives 255 instead of -1.
        return (b & 0xff);
    }

    /**
     * Placeholder data for commands that carry no payload.
     */
    static final byte[] EMPTY_DATA = { (byte)0xff };
}

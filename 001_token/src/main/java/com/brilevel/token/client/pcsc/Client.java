package com.brilevel.token.client.pcsc;

import com.brilevel.token.client.AppletCommException;
import com.brilevel.token.client.Signer;
import com.brilevel.token.client.Utility;

import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * Generic superclass to a client of a token applet.
 * Provides methods to send commands and receive responses to the applet.
 */
public abstract class Client {
    /**
     * Room for a 5-byte header, 256 data bytes and 1 Le byte: 5 + 256 + 1 = 262.
     */
    public static final int MAX_APDU_LENGTH = 262;

    /**
     * One buffer reused by every sendBytes call, so only one command can be built at a time.
     */
    private CommandAPDU command;

    /** Returns the bytes after the first one; the first byte gives their count. */
    public byte[] chopByLength(byte[] inp) {
        // The count is read unsigned, 0 to 255. For example, {3, a, b, c, d} gives {a, b, c};
        // bytes past the count are ignored.
        byte[] retval = new byte[unsignedByte(inp[0])];
        System.arraycopy(inp, 1, retval, 0, retval.length);
        return retval;
    }

    /**
     * Removes the last two bytes of the array (assumed to be the status word)
     * and passes it on.
     */
    public byte[] chopStatusWord(byte[] inp) {
        // inp must hold at least two bytes.
        byte[] retval = new byte[inp.length - 2];
        System.arraycopy(inp, 0, retval, 0, retval.length);
        return retval;
    } // end chopStatusWord

    public void debugReset() throws AppletCommException {
    	// Sent with EMPTY_DATA, since the data-less overload supplies it.
    	sendAPDU((byte) 0, (byte) 0x04, (byte) 0, (byte) 0);
    }

    private void displayAPDU(CommandAPDU termCmd, ResponseAPDU cardResp) {
        System.out.println("command:\n" + termCmd);
        System.out.println("response:\n" + cardResp);
    }

    private void displayAPDUCmd(CommandAPDU termCmd) {
        System.out.println("command:\n" + termCmd);
    }

    public byte[] displayStatus() throws AppletCommException {
        return getStatus((byte) 0, (byte) 4);
    }

    public int getAppletState() throws AppletCommException {
        byte[] status = displayStatus();
        // Byte 3 of the raw status response is returned sign-extended, so values of 0x80 and up
        // come back negative.
        return (status[3]);
    }

    public int getAppletVersion() throws AppletCommException {
        byte[] buff = getAppletVersionBytes();
        int version = 0;
        // Big-endian accumulation: {0x01, 0x02} gives 258. More than four bytes overflows the int.
        for (int i = 0; i < buff.length; i++) {
            version *= 256;
            version += unsignedByte(buff[i]);
        } // end loop through version bytes
        return version;
    } // end getAppletVersion

    public byte[] getAppletVersionBytes() throws AppletCommException {
        /*
          Starting at offset 1, the response holds two length-tagged
          fields, followed by the length-tagged version.
        */
        byte[] id = getId();
        // Byte 0 is skipped. For example, id = {x, 2, a, b, 1, c, 2, v1, v2} gives {v1, v2}.
        short offset = 1;
        offset += 1 + unsignedByte(id[offset]); // gets past the first field
        offset += 1 + unsignedByte(id[offset]); // gets past the second field
        int length = unsignedByte(id[offset]);
        offset ++; // gets past the version length
        // Read in version value
        byte[] retval = new byte[length];
        System.arraycopy(id, offset, retval, 0, length);
        return retval;
    } // end getAppletVersionBytes

    public byte[] getAuthPubKey() throws AppletCommException {
        // p1 chooses the item; the second argument ends up in the Le byte.
        return chopStatusWord(getStatus((byte) 2, (byte) 0x9C));
    }

    /** Selects the Card Manager and reads the Card Production Life Cycle data. */
    public String getCPLC() {
        StringBuffer r = new StringBuffer();
        try {
            byte[] selectResponse = sendAPDU((byte) 0x00, (byte) 0xa4, (byte) 0x04, (byte) 0x00,
                    CM_AID, (byte) 32);
            r.append("CM Select Response: " + Utility.printByteArrayToString(selectResponse)
                    + Utility.newline);
            byte[] cplc = sendBytes(GET_CPLC_CMD);
            r.append("CPLC: " + Utility.printByteArrayToString(cplc));
            return r.toString();
        } catch (AppletCommException e) {
            System.err.println("Could not get CPLC from card: " + e.getMessage());
            e.printStackTrace();
            // The text gathered so far is returned with a note, never null.
            r.append("errors in command, not all data retrieved.");
            return r.toString();
        }
    }

    public byte[] getBrilevelCert() throws AppletCommException {
        return chopStatusWord(getStatus((byte) 3, (byte) 0x81));
    }

	public byte[] getId() throws AppletCommException {
		return chopStatusWord(getStatus((byte) 1, (byte) 0x17));
	}

    public byte[] getLocalCert() throws AppletCommException {
        return chopStatusWord(getStatus((byte) 17, (byte) 0x81));
    }

	public byte[] getLocalPubKey() throws AppletCommException {
		return chopStatusWord(getStatus((byte) 0x10, (byte) 0x9C));
	}

    public String getManufacturingString() throws AppletCommException {
        // chopByLength drops the leading length byte and the trailing status word.
        return new String(chopByLength(getStatus((byte) 0x30, (byte) 0x80)));
    }

    /** Sends a status request and returns the raw response, status word
     * included; a failed send or a status word other than 9000 is thrown.
     */
    public byte[] getStatus(byte p1, byte p2) throws AppletCommException {
        // This goes through send rather than sendBytes, so the status word 9000 stays at the end
        // of the returned bytes.
        byte[] buffer = getStatusMessage(p1, p2);
        ResponseAPDU resp = null;
        try {
            CommandAPDU cmd = new CommandAPDU(buffer);
            resp = send(cmd);
        } catch (AppletCommException ace) {
            System.err.println("get status error: " + ace.getMessage());
            ace.printStackTrace();
            throw ace;
        }
        if (resp.sw() != 0x9000)
            throw new AppletCommException(resp.sw());
        return resp.getBuffer();
    } // end getStatus

    public byte[] getStatusMessage() {
        return getStatusMessage((byte) 0, (byte) 4);
    }

    /**
     * Layout is CLA 0, INS 0x34, P1 p1, P2 0, Lc 1, data 0xDE, Le p2. The p2 argument lands in Le,
     * not P2: (0, 4) gives 00 34 00 00 01 DE 04.
     */
    public byte[] getStatusMessage(byte p1, byte p2) {
        byte[] message = new byte[7];
        message[1] = 0x34;
        message[2] = p1;
        message[4] = 1;
        message[5] = (byte) 0xDE;
        message[6] = p2;
        return message;
    }

    public String queryKeyString() {
        StringBuffer o = new StringBuffer();
        try {
            byte[] ak = getAuthPubKey();
            o.append("applet Auth key: " + Utility.printByteArrayToString(ak) + Utility.newline);
            byte[] cert = getBrilevelCert();
            o.append("applet cert: " + Utility.printByteArrayToString(cert) + Utility.newline);
        } catch (AppletCommException e) {
            System.err.println("Could not run status queries on card: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
        return o.toString();
    }

    /**
     * Returns the applet version, status and manufacturing string; with verifykey, also whether
     * the Brilevel certificate verifies against the applet's auth key.
     */
    public String queryString(boolean verifykey) {
        StringBuffer o = new StringBuffer();
        try {
            byte[] b = getAppletVersionBytes();
            o.append("applet version: " + Utility.printByteArrayToString(b) + Utility.newline);
            b = displayStatus();
            o.append("applet status: " + Utility.printByteArrayToString(b) + Utility.newline);
            byte[] ak = getAuthPubKey();
            byte[] cert = getBrilevelCert();
            if (verifykey) {
                if (m_s == null) {
                    try {
                        // Created once and kept in the static field for all later verifications.
                        m_s = new Signer("brilevel");
                    } catch (Exception e) {
                        System.err.println("could not create Signer for cert verification: "
                                + e.getMessage());
                        return null;
                    }
                }
                // Both values start with a length byte, which chopByLength removes.
                String verified = m_s.verify(chopByLength(ak), chopByLength(cert)) ?
                        "verified" : "*** did not verify ***";
                o.append("Brilevel certificate: " + verified + Utility.newline);
            }
            o.append("manufactured: " + getManufacturingString() + Utility.newline);
        } catch (AppletCommException e) {
            System.err.println("Could not run status queries on card: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
        return o.toString();
    }

    public abstract ResponseAPDU send(CommandAPDU cmd) throws AppletCommException;

    public byte[] sendAPDU(byte cla, byte ins, byte p1, byte p2)
    throws AppletCommException {
        // Empty data is rejected below, so "no data" commands really carry Lc 1 and the single
        // byte 0xFF.
        return sendAPDU(cla, ins, p1, p2, EMPTY_DATA);
    }

    public byte[] sendAPDU(byte cla, byte ins, byte p1, byte p2, byte le)
    throws AppletCommException {
        return sendAPDU(cla, ins, p1, p2, EMPTY_DATA, le);
    }

    /** Sends an APDU after wrapping it up. */
    public byte[] sendAPDU(byte cla, byte ins, byte p1, byte p2,
    byte[] data) throws AppletCommException {
        // Lc is one byte, so data must be 1 to 255 bytes long for the length to come out right.
        if (data == null)
            throw new NullPointerException("Data for message is null.");
        if (data.length == 0)
            throw new AppletCommException("0 data length for sendAPDU.");
        byte[] buffer = new byte[5 + data.length];

        buffer[0] = cla;
        buffer[1] = ins;
        buffer[2] = p1;
        buffer[3] = p2;
        buffer[4] = (byte) data.length;

        System.arraycopy(data, 0, buffer, 5, data.length);
        return sendBytes(buffer);
    } // end sendAPDU(byte, byte, byte, byte, byte[])

    public byte[] sendAPDU(byte cla, byte ins, byte p1, byte p2,
    byte[] data, byte le) throws AppletCommException {
        if (data == null)
            throw new NullPointerException("Data for message is null.");
        if (data.length == 0)
            throw new AppletCommException("0 data length for sendAPDU.");
        // Layout: four header bytes, Lc, the data, then Le as the last byte.
        byte[] buffer = new byte[5 + data.length + 1];

        buffer[0] = cla;
        buffer[1] = ins;
        buffer[2] = p1;
        buffer[3] = p2;
        buffer[4] = (byte) data.length;
        // Data bytes here
        System.arraycopy(data, 0, buffer, 5, data.length);
        buffer[buffer.length - 1] = le;
        return sendBytes(buffer);
    }

    public byte[] sendAPDU(byte[] header, byte[] data, byte le)
    throws AppletCommException {
        // Only header lengths above four are rejected. A shorter header throws
        // ArrayIndexOutOfBoundsException on the access.
        if (header.length > 4)
            throw new AppletCommException("Header too long:" + header.length);
        return sendAPDU(header[0], header[1], header[2], header[3], data, le);
    }

    /**
     * Same layout as sendAPDU, but sent through sendBytesSilent.
     */
    public byte[] sendAPDUSilent(byte cla, byte ins, byte p1, byte p2, byte[] data) throws AppletCommException {
        if (data == null)
            throw new NullPointerException("Data for message is null.");
        if (data.length == 0)
            throw new AppletCommException("0 data length for sendAPDU.");
        byte[] buffer = new byte[5 + data.length];

        buffer[0] = cla;
        buffer[1] = ins;
        buffer[2] = p1;
        buffer[3] = p2;
        buffer[4] = (byte) data.length;

        System.arraycopy(data, 0, buffer, 5, data.length);
        return sendBytesSilent(buffer);
    } // end sendAPDUSilent(byte, byte, byte, byte, byte[])

    public byte[] sendAPDUSilent(byte cla, byte ins, byte p1, byte p2,
    byte[] data, byte le) throws AppletCommException {
        if (data == null)
            throw new NullPointerException("Data for message is null.");
        if (data.length == 0)
            throw new AppletCommException("0 data length for sendAPDU.");
        byte[] buffer = new byte[5 + data.length + 1];

        buffer[0] = cla;
        buffer[1] = ins;
        buffer[2] = p1;
        buffer[3] = p2;
        buffer[4] = (byte) data.length;
        // Data bytes here
        System.arraycopy(data, 0, buffer, 5, data.length);
        buffer[buffer.length - 1] = le;
        return sendBytesSilent(buffer);
    } // end sendAPDUSilent(byte, byte, byte, byte, byte[], byte)

    public boolean sendAks(byte[] aks, byte algo) {
        try {
            // P2 carries the algorithm: 1 from sendMtknAks, 2 from sendCardAks. The returned bytes
            // are not examined.
            sendAPDU((byte) 0, (byte) 0x54, (byte) 1, algo, aks, (byte) 1);
        } catch (AppletCommException ace) {
            System.err.println("could not send aks: " + ace.getMessage());
            ace.printStackTrace();
            return false;
        }
        return true;
    }

    /** Sends a particular bytearray to the card. */
    public byte[] sendBytes(byte[] cmdIn) throws AppletCommException {
        command.setLength(0);
        command.append(cmdIn);
        // The command buffer is cleared at the start of every call, so leftovers from a thrown
        // call do not leak into the next command.
        ResponseAPDU resp = send(command);
        if (resp.sw() != 0x9000) {
            throw new AppletCommException(resp.sw());
        } else {
            byte[] retval;
            // The response buffer ends with the two status word bytes, which are left out of the
            // returned data.
            int len = resp.getBuffer().length - 2;
            System.out.println("retval length: " + len);
            retval = new byte[len];
            if (len > 0) {
                System.arraycopy(resp.getBuffer(), 0, retval, 0, len);
            }
            command.setLength(0);
            return retval;
        }
    }

    public byte[] sendBytesSilent(byte[] cmdIn)
    throws AppletCommException {
        command.setLength(0);
        command.append(cmdIn);
        ResponseAPDU resp = sendSilent(command);
        byte[] retval;
        int len;
        if (resp.sw() != 0x9000) {
            throw new AppletCommException(resp.sw());
        } else {
            len = resp.getBuffer().length - 2;
            System.out.println("retval length: " + len);
            retval = new byte[len];
            if (len > 0) {
                System.arraycopy(resp.getBuffer(), 0, retval, 0, len);
            }
        } // end if OK
        // overwrite the sent command bytes with zeroes
        len = command.getLength();
        command.setLength(0);
        for (int i = 0; i < len; i ++)
            command.append((byte)0);
        command.setLength(0);
        return retval;
    } // end sendBytesSilent

    public boolean sendCardAks(byte[] aks) {
        return sendAks(aks, (byte) 2);
    }

    public boolean sendMtknAks(byte[] aks) {
        return sendAks(aks, (byte) 1);
    } // end sendMtknAks(byte[])

    public abstract ResponseAPDU sendSilent(CommandAPDU cmd)
    throws AppletCommException;

    public static byte[] stringToByteArray(String inp) {
        if (inp == null) {
            return null;
        }
        // Two hex digits per byte; an odd trailing character is ignored. "A0F" gives {0xA0}. A
        // non-hex character throws NumberFormatException.
        byte[] retval = new byte[inp.length() / 2];
        int is = 0;
        for (int i = 0; i < retval.length; i++) {
            // The shift lands the high digit in the top nibble: "FF" gives 0xF0 + 15 = -1, which
            // is 0xFF.
            retval[i] = (byte) (Byte.parseByte(inp.substring(is, is + 1),
                    16) << 4);
            is++;
            retval[i] += Byte.parseByte(inp.substring(is, is + 1),
                    16);
            is++;
        }
        return retval;
    }

    /** Returns a printable version of a bytearray. */
    public static String stringify(byte[] inp) {
        String retval;
        if (inp == null) {
            retval = "null";
        } else {
            // Two lowercase digits per byte with no separators: {0xA0, 0x05} gives "a005".
            StringBuffer buf = new StringBuffer(inp.length);
            for (int i = 0; i < inp.length; i++) {
                int val = unsignedByte(inp[i]);
                buf.append(Utility.hexDigits(val >> 4, 1));
                buf.append(Utility.hexDigits(val & 0x0F, 1));
            }
            retval = buf.toString();
        } // end else not null
        return retval;
    }

    public static int unsignedByte(byte inp) {
        // -1 gives 255.
        return (0xFF & (int) inp);
    }

//******************************************************************************
//FIELDS
//******************************************************************************
    /**
     * The four byte command prefix to load an authorization key or
     * certificate for secure messages.
     */
    byte[] loadForSecureHeader;

    /**
     * Shared by all clients; created on the first verifying queryString call.
     */
    static Signer m_s = null;

    /** AID of the Card Manager. */
    public static final byte[] CM_AID = { (byte) 0xa0, 0x00, 0x00, 0x00, 0x18, 0x43, 0x4d };

    /** Command that reads the Card Production Life Cycle data. */
    public static final byte[] GET_CPLC_CMD = { (byte) 0x80, (byte) 0xca, (byte) 0x9f, 0x7f, 0x79 };

    /**
     * One byte of 0xFF stands in for "no data", because the builders reject empty data.
     */
    static final byte[] EMPTY_DATA = new byte[] {(byte) 255};
//******************************************************************************
//CONSTRUCTOR
//******************************************************************************

    /** Sets up the secure-load header and the reusable command buffer. */
    public Client() {
        // CLA 0, INS 0x56, P1 0xFF. The builders overwrite P2 with 1 or 2.
        loadForSecureHeader = new byte[4];
        loadForSecureHeader[1] = (byte) 0x56;
        loadForSecureHeader[2] = (byte) 0xFF;
        loadForSecureHeader[3] = (byte) 0xFF;
        command = new CommandAPDU(MAX_APDU_LENGTH);
    }

//******************************************************************************
//INSTANCE METHODS
//******************************************************************************

    public byte[] loadAuthKeyForSecureMessage(byte[] key) {
        // No Lc byte is added: the key follows the four header bytes directly, so its first byte
        // sits in the Lc position.
        byte[] buffer = new byte [loadForSecureHeader.length + key.length];
        System.arraycopy(loadForSecureHeader, 0, buffer, 0,
                loadForSecureHeader.length);
        // 1 to indicate auth key; 2 to indicate key cert
        buffer[3] = 1;
        System.arraycopy(key, 0, buffer, loadForSecureHeader.length, key.length);
        return buffer;
    } // end loadAuthKeyForSecureMessage

    public byte[] loadCertForSecureMessage(byte[] cert) {
        byte[] buffer = new byte [loadForSecureHeader.length + cert.length];
        System.arraycopy(loadForSecureHeader, 0, buffer, 0,
                loadForSecureHeader.length);
        // 1 to indicate auth key; 2 to indicate key cert
        buffer[3] = 2;
        System.arraycopy(cert, 0, buffer, loadForSecureHeader.length, cert.length);
        return buffer;
    } // end loadCertForSecureMessage

    /**
     * Loads in the authorization key and certificate that should be trusted
     * for secure messages.  Returns <code>false</code> if either one case an
     * error.
     */
    public boolean loadCredentialsForSecure(byte[] key, byte[] cert) {
        try {
            // Load in the key
            CommandAPDU cmd = new CommandAPDU(loadAuthKeyForSecureMessage(key));
            // This uses send directly and checks the status word itself. The cert is sent only
            // after the key is accepted.
            ResponseAPDU resp = send(cmd);
            if (resp.sw() != 0x9000) {
                System.err.println("did not load auth key:" +
                        Integer.toHexString(resp.sw()));
                return false;
            } // end did not successfully load authorization key
            // Load in the certificate
            cmd = new CommandAPDU(loadCertForSecureMessage(cert));
            resp = send(cmd);
            if (resp.sw() != 0x9000) {
                System.err.println("did not load cert:" +
                        Integer.toHexString(resp.sw()));
                return false;
            } // end did not successfully load certificate
            return true;
        } catch (AppletCommException ace) {
            System.err.println("could not load credentials:" + ace.getMessage());
            ace.printStackTrace();
            return false;
        } // end catch
    } // end loadCredentialsForSecure

    /**
     * Manufactures the card, then loads the signer's public key and the
     * signature over the applet's authorization public key.
     */
    public boolean manufacture(Signer signer, byte[] mtknAuthKeySig,
            byte[] cardAuthKeySig, byte whichKey) {
        if (!manufacture(mtknAuthKeySig, cardAuthKeySig, whichKey)) {
            return false;
        }
        byte appletType = (byte) 0;
        if (this instanceof InternalClient) {
            appletType = (byte) 2;
        }
        if (this instanceof DataRecoveryClient) {
            appletType = (byte) 3;
        }
        if (this instanceof ManagementClient) {
            appletType = (byte) 4;
        }
        try {
            byte[] brilevelPub = signer.getPublic();
            // INS 0x54 steps run in order of P1: 0 init, 1 management AKS, 2 signer public key, 3
            // signature.
            sendAPDU((byte) 0x00, (byte) 0x54,
                    (byte) 2, (byte) 0, brilevelPub);
            byte[] authKey = getAuthPubKey();
            // The signature covers the auth key without its first byte.
            byte[] truncAuthKey = new byte[authKey.length - 1];
            System.arraycopy(authKey, 1, truncAuthKey, 0, truncAuthKey.length);
            byte[] sig = signer.sign(truncAuthKey);
            byte[] resp = sendAPDU((byte) 0x00, (byte) 0x54,
                    (byte) 3, (byte) 0, sig, (byte) 1);
            // Success only when the first response byte is 1.
            return resp[0] == (byte) 1;
        } catch (AppletCommException ace) {
            System.err.println("error sending manu cmds: " +
                    ace.getMessage());
            ace.printStackTrace();
            return false;
        }
    }

    /**
     * Manufactures the card: sends the init command, then any authorization
     * key signatures given.
     */
    public boolean manufacture(byte[] mtknAuthKeySig,
            byte[] cardAuthKeySig, byte whichKey) {
        try {
            // whichKey travels as P2, with EMPTY_DATA as the data.
            sendAPDU((byte) 0x00, (byte) 0x54, (byte) 0, whichKey);
            // Init management
            if (mtknAuthKeySig != null) {
                // A null signature skips its step; a failed step stops the sequence with false.
                if (!sendMtknAks(mtknAuthKeySig)) {
                    return false;
                }
            }
            // Init data recovery
            if (cardAuthKeySig != null) {
                if (!sendCardAks(cardAuthKeySig)) {
                    return false;
                }
            }
        } catch (AppletCommException ace) {
            System.err.println("could not manufacture: " +
                    ace.getMessage());
            ace.printStackTrace();
            return false;
        }
        return true;
    } // end manufacture(byte[], byte[], byte)
} // end Client abstract class

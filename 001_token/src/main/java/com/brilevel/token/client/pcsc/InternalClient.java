/*
 * Builds and sends smart-card command APDUs through the OpenCard Framework for an applet that
 * handles secret sharing, itkn replacement, signing, signature checks and loading of ancestor keys
 * and certificates. The get…Message methods only assemble bytes in the CLA, INS, P1, P2, Lc, data,
 * Le order and do no I/O; some return a byte array and some pass it through the inherited
 * stringify. The send, receive and multi-step methods wrap those bytes in a CommandAPDU, send it
 * through the inherited send (or sendMessage, which swallows exceptions), and treat status word
 * 0x9000 as success. Failures are logged and reported as null, false or GETSTATUS_ERROR instead of
 * being thrown. Several exchanges depend on order: beginReplaceItkn runs three commands,
 * getSignedDRTKN runs one status query and then three fetches, and verifySignature sends the data
 * before the signature.
 */
package com.brilevel.token.client.pcsc;

import com.brilevel.token.client.AppletCommException;
import com.brilevel.token.client.Utility;

import opencard.core.terminal.APDU;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

public abstract class InternalClient extends Client {

    public static final int GETSTATUS_ERROR = -1;

    public static final int BOOT_ERROR = -1;

    public static final int BOOT_OK = 0;

    public static final int BOOT_NOT_INITED = 1;

    public byte param = 0;

    /**
     * generates keys in the replacement itkn, starts the replace with the given
     * threshold and total, and sets the aks load mode to both.
     */
    public boolean beginReplaceItkn(byte thresh, byte total, byte[] createKeysMessage) {
        try {
            CommandAPDU cmd = new CommandAPDU(createKeysMessage); 
            System.out.println("generating itkn keys in replacement...");
            ResponseAPDU resp = send(cmd);

            if (resp.sw() == 0x9000) {
                cmd = new CommandAPDU(getBeginReplaceItknMessage(thresh, total));
                resp = send(cmd);

                if (resp.sw() == 0x9000) {
                    cmd = new CommandAPDU(getReplaceItknSetAKSLoad((byte)0x03));
                    resp = send(cmd);
                    if (resp.sw() == 0x9000) {
                        return true;
                    }
                    System.out.println("could not set aks mode.");
                }

                System.out.println("bad response on creating replace message " + Integer.toHexString(resp.sw()));
            }

            System.out.println("could not generate keys for replace itkn. " + Integer.toHexString(resp.sw()));
        } catch (Exception ex) {
            System.err.println("Exception caught in replace itkn : " + ex.getMessage());
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Sends a fixed seven-byte command: the four bytes of getFinishReplaceItknMessage, then 1,
     * 0xde, 0xf0. It returns true only on 0x9000, and false on any other status or on an
     * exception.
     */
    public boolean finishReplaceItkn() {
        try {
            byte[] buffer = new byte[] {
                0,
                (byte) 0x48,
                2,
                (byte) 0xe6,
                1,
                (byte) 0xde,
                (byte)0xf0
            };
            
            CommandAPDU cmd = new CommandAPDU(buffer);
            ResponseAPDU resp = send(cmd);

            if (resp.sw() == 0x9000) {
                return true;
            }
                
            System.out.println("bad response on creating replace message " + Integer.toHexString(resp.sw()));
        } catch (Exception ex) {
            System.err.println("Exception caught in finish replace itkn : " + ex.getMessage());
            ex.printStackTrace();
        }

        return false;
    }

    public byte[] getAncestorAuthKeyMessage(byte[] ak) {
        byte[] header = new byte[] {
            0,
            (byte) 0x48,
            2,
            (byte) 0xf0,
        };

        // The cert is appended directly after the four header bytes. No length byte and no
        // trailing byte are added. For example, a 10-byte key gives a 14-byte command.
        byte[] buffer = new byte[header.length + ak.length];

        System.arraycopy(header, 0, buffer, 0, header.length);

        System.arraycopy(ak, 0, buffer, header.length, ak.length);

        return buffer;
    }

    public byte[] getAncestorCertMessage(byte[] cert) {
        byte[] header = new byte[] {
            0,
            (byte) 0x48,
            2,
            (byte) 0xf1
        };
        
        // The size adds one slot for the final byte 1 set below. A 20-byte cert gives 4 + 20 + 1 =
        // 25 bytes, and no length byte is inserted.
        byte[] buffer = new byte[header.length + cert.length + 1];
        
        System.arraycopy(header, 0, buffer, 0, header.length);

        System.arraycopy(cert, 0, buffer, header.length, cert.length);

        buffer[buffer.length - 1] = 1;

        return buffer;
    }

    /** returns the applet status byte, or GETSTATUS_ERROR on error */
    public int getAppletStatus() {
        try {
            // Asks for four response bytes and returns only the fourth. Java bytes are signed, so
            // status values 0x80 to 0xFF come back as negative ints.
            byte[] buffer = sendAPDU((byte)0, (byte)0x34, (byte)0x00, (byte)0x00, (byte)0x04);
            return buffer[3];
        } catch (AppletCommException e) {
            System.err.println("get status error: " + e.getMessage());
            e.printStackTrace();
            //indicates error
            return GETSTATUS_ERROR;
        }
    }

    /**
     * return auth message to send
     * @param AUTH_MODE auth mode as defined in the authentication applet
     */
    public byte[] getAuthMessage(byte AUTH_MODE) {
        // AUTH_MODE sits in the P2 position, followed by Lc 1, a single data byte and a trailing
        // Le byte.
        byte[] mesg = new byte[] {
            0, 
            0x12,
            2,
            AUTH_MODE,
            1,
            (byte)0xde,
            (byte)0xf0
        };
        return mesg;
    }

    /**
     * builds the message that starts replacing the itkn with the given threshold and total.
     */
    public byte[] getBeginReplaceItknMessage(byte thresh, byte total) {
        // The data field holds thresh before total, the same order getSetSecretShareParamsMessage
        // uses.
        byte[] buffer = new byte[] {
            0,
            (byte) 0x48,
            2,
            (byte) 0xe3,
            2,
            thresh,
            total,
            4
        }; 
        return buffer;
    }

    public byte[] getBoxInitMessage() {
        // Ends after its single data byte, so no Le byte is sent.
        byte[] mesg = new byte[] { 
                0, 
                0x44, 
                0x00, 
                0x00, 
                0x01, 
                (byte)0xDE };
        return mesg;
    }

    public String getEndSecretShareMessage() {
        // Uses the same INS and P1 as getSecretShareSignatureMessage and
        // getStartAKSecretShareMessage, which use P2 values 1 and 0. This one uses P2 2 and,
        // unlike those two, has no trailing Le byte.
        byte[] msg = new byte[] {
            0,
            0x18,
            (byte)0xff, // shares
            2,
            1,
            (byte)0xde
        };

        return stringify(msg);
    }

    public byte[] getFinishReplaceItknMessage() {
        byte[] buffer = new byte[] {
            0,
            (byte) 0x48,
            2,
            (byte) 0xe6
        };
        return buffer;
    }

    public String getInitSecretShareMessage(String encmk) {
        byte[] msg = new byte[] {
            0,
            0x18,
            (byte)0xff,
            0
        };
        
        // The layout is the four header bytes, then the converted key bytes, then a final byte 4.
        // A 16-byte key gives a 21-byte message. The intermediate arrays are printed after each
        // copy step.
        byte[] mk = stringToByteArray(encmk);
        System.out.println("encmk:" + encmk + ".");

        byte[] retval = new byte[msg.length + mk.length + 1];        
        
        int offset = 0;
        System.arraycopy(msg, 0, retval, offset,  msg.length);
        offset += msg.length;

        Utility.printByteArray("retval:", retval);

        System.arraycopy(mk, 0, retval, offset, mk.length);
        offset += mk.length;
        
        Utility.printByteArray("retval:", retval);
        
        retval[offset]= 4;

        Utility.printByteArray("retval:", retval);

        return stringify(retval);
    }

    public byte[] getLoadDrSignatureMessage(byte[] sigpacket) {
        // Adds 5 header bytes (with the length in byte 4) and one trailing byte 1 around the
        // packet. A 128-byte packet gives a 134-byte command with byte 4 equal to 0x80. The length
        // is cast to a byte, so packets over 255 bytes wrap in that field.
        // getLoadForeignBoxKeyForVerifyMessage builds the identical layout.
        byte[] buffer = new byte[sigpacket.length + 6];

        buffer[0] = 0;
        buffer[1] = 0x36;
        buffer[2] = 0x04;
        buffer[3] = 0x00;
        buffer[4] = (byte)(sigpacket.length);

        System.arraycopy(sigpacket, 0, buffer, 5, sigpacket.length);

        buffer[buffer.length - 1] = 1;

        return buffer;
    }

    public byte[] getLoadForeignBoxKeyForVerifyMessage(byte[] boxkey) {
        // Same layout as getLoadDrSignatureMessage: 5 header bytes, then the key, then a trailing
        // 1. A 64-byte key gives 70 bytes.
        byte[] buffer = new byte[boxkey.length + 6];

        buffer[0] = 0;
        buffer[1] = 0x36;
        buffer[2] = 0x04;
        buffer[3] = 0x00;
        buffer[4] = (byte)(boxkey.length);

        System.arraycopy(boxkey, 0, buffer, 5, boxkey.length);

        buffer[buffer.length - 1] = 1;

        return buffer;
    }

    /**
     * Builds one of four shapes. Without data and with le 0 it gives 6 bytes. Without data and
     * with a nonzero le it gives 7 bytes, ending in le. With data, the data follows the mode byte
     * directly with no length byte added, and le is appended only if it is nonzero. A le of 0
     * therefore always means "omit Le", and a zero Le byte cannot be requested. Null and empty
     * data are handled the same way.
     */
    public byte[] getReplaceITKNDrMessage(byte mode, byte[] data, byte le) {
        byte[] buffer = null;
        
        if (data == null || data.length == 0) {
            if (le == 0) {
                byte[] msg = new byte[] {
                    0, 
                    (byte) 0x48,
                    2,
                    mode,
                    1,
                    (byte)0xde
                };
                buffer = msg;
            } else {

                byte[] msg = new byte[] {
                    0, 
                    (byte) 0x48,
                    2,
                    mode,
                    1,
                    (byte)0xde,
                    le
                };

                buffer = msg;
            }
        } else {
            byte[] header = new byte[] {
                0, 
                (byte) 0x48,
                2,
                mode
            };

            if (le == 0) {
                buffer = new byte[header.length + data.length];
            } else {
                buffer = new byte[header.length + data.length + 1];
            }

            int offset = 0;
            System.arraycopy(header, 0, buffer, offset, header.length);
            offset += header.length;

            System.arraycopy(data, 0, buffer, offset, data.length);
            offset += data.length;

            if (le != 0) {
                buffer[offset] = le;
            }
        }

        return buffer;
    }

    public byte[] getReplaceItknSetAKSLoad(byte mode) {
        // The mode goes in the single data byte and a trailing 1 closes the command. The helpers
        // below pass 3 for "both" and 0 for "none".
        byte[] buffer = new byte[] {
            0,
            (byte) 0x48,
            2,
            (byte) 0xe4,
            1,
            mode,
            1
        };
        return buffer;            
    }

    public byte[] getReplaceItknSetAKSLoadBoth() {
        return getReplaceItknSetAKSLoad((byte)3);
    }

    public byte[] getReplaceItknSetAKSLoadNone() {
        return getReplaceItknSetAKSLoad((byte)0);
    }

    public String getReplaceSecretSignatureMessage(byte[] signature) {
        // The signature length goes in the Lc slot as a byte, so a signature over 255 bytes wraps
        // that field. The three pieces are stringified separately and concatenated, with 0xf0 as
        // the last part.
        byte[] header = new byte[] {
            0, 
            (byte) 0x48,
            2,
            (byte) 0xe5,
            (byte)signature.length
        };

        byte[] le = new byte[] {(byte)0xf0};

        String retval = stringify(header) + stringify(signature) + stringify(le);
        
        return retval;
    }

    public byte[] getSecretParamsMessage(String total, String threshold) {
        byte[] result = null;

        try {
            // parseInt accepts only plain decimal, unlike the Integer.decode calls elsewhere in
            // this class. A bad number returns null instead of a message.
            result = getSetSecretShareParamsMessage( Integer.parseInt(total), Integer.parseInt(threshold));
        } catch (NumberFormatException nfe) {
            System.err.println("could not parse secret share params: " + nfe.getMessage());
            nfe.printStackTrace();
        }

        return result;
    }

    public String getSecretShareMessage(String num, String threshold) {

        int numi = 0;
        int thresh = 0;
        try {
            // Integer.decode accepts prefixes, so "0x10" gives 16 and "010" is read as octal 8.
            numi = Integer.decode(num);
            thresh = Integer.decode(threshold);
        } catch (NumberFormatException nfe) {
            System.out.println("could not format number " + nfe.getMessage());
            nfe.printStackTrace(System.out);
            return null;
        }

        // The last byte is 0x81 + 22 * thresh, truncated to a byte. A thresh of 2 gives 129 + 44 =
        // 173 (0xAD). A thresh of 6 gives 261, which wraps to 5.
        byte[] msg = new byte[] {
            0,
            0x18,
            1,
            (byte)numi, // shares
            1,
            (byte)0xde,
            (byte)(0x81 + (22 * thresh)) // le
        };

        return stringify(msg);
    }

    public String getSecretShareSignatureMessage() {
        byte[] signed = new byte[] {
            0,
            0x18,
            (byte)0xff, // shares
            1,
            1,
            (byte)0xde,
            (byte)0xf0
        };

        return stringify(signed);
    }

    public byte[] getSetSecretShareParamsMessage(int total, int threshold) {
            // The argument order is (total, threshold), but the data field stores threshold first
            // and then total.
            byte[] setSecretParams = new byte[] {
                    0, // cla, 
                    0x16, // ins
                    0, // p1
                    0, // p2
                    2, // lc
                    (byte)threshold, 
                    (byte) total,
                    4 // le  
            };
        return setSecretParams;
    } 

    /** return itkn signatures of the drtkn public data */
    public byte[][] getSignedDRTKN() {
        System.out.println("getting itkn signature of drtkn public key...");
        // This header array is reused and changed in place for every command below. Byte 3 (P2)
        // and the last byte (Le) are overwritten on each loop pass.
        byte[] header = new byte[] {
                0x00,
                0x46,
                0x02,
                0x00, // set pos
                0x01,
                (byte)0xde,
                0x01 /* le = 0x01 */
        };

        try {
            CommandAPDU cmd = new CommandAPDU(header); 
            ResponseAPDU resp = send(cmd);

            APDU resapdu = null;
            byte[] buffer = null;

            if (resp.sw() == 0x9000) {
                resapdu = resp;

                buffer = resapdu.getBuffer();

                // The single byte returned by the P2 = 0 query decides the path. The value 0 goes
                // on to fetch the three signatures, 2 and 1 are logged, and any nonzero value ends
                // with null.
                if (buffer[0] == 0) {
                    byte[][] retval = new byte[3][];
                    byte le_offset = (byte)(header.length - 1);
                    
                    // get sig of pubkeyn, aes key, and iv
                    for (byte i = 1; i <= 3; i++) {
                        // set p2
                        header[3] = i;
                        
                        // Sets the Le for each item: 0x17 for P2 1, 0x86 for P2 2 and 0x81 for P2
                        // 3.
                        switch(i) {
                            // pubkey n
                            case 1: {
                                header[le_offset] = 0x17; 
                                break;
                            } 

                            // drtkn aes key
                            case 2: {
                                header[le_offset] = (byte) 0x86; 
                                break;
                            } 
 
                            // drtkn iv
                            case 3: {
                                header[le_offset] = (byte)0x81; 
                                break;
                            } 
                        } 

                        cmd = new CommandAPDU(header);

                        resp = send(cmd);

                        if (resp.sw() == 0x9000) {
                            // add buffer to retval
                            resapdu = resp;

                            buffer = resapdu.getBuffer();

                            // Each response is taken as length-prefixed. The copy keeps the length
                            // byte plus that many bytes, so a first byte of 0x80 keeps 129 bytes.
                            // A bad status on any of the three fetches discards the earlier
                            // results and returns null.
                            retval[i - 1] = new byte[unsignedByte(buffer[0]) + 1];
                            System.arraycopy(buffer, 0, retval[i-1], 0, retval[i - 1].length);
                        } else {
                            System.out.println("error getting itkn signatures of drtkn key.");
                            return null;
                        }
                    }                    
                    return retval;

                } else if (buffer[0] == 2) {
                    System.out.println("itkn reports drtkn cert did not verify.");
                } else if (buffer[0] == 1) {
                    System.out.println("itkn does not have all drtkn pub data.");
                }
                
            } else {
                System.out.println("bad resp from sign cmd!");
            }
                                                
        } catch (AppletCommException ex) {
            System.out.println("sign cmds failed: " + ex.getMessage());
            ex.printStackTrace();
        }        
        
        return null;
    }

    public String getSignedDRTKNMessages() {
        System.out.println("getting messages to get itkn signature of drtkn.");

        byte[] header = new byte[] {
                0x00,
                0x46,
                0x02,
                0x00, // set pos
                0x01,
                (byte)0xde,
                0x01 /* le = 0x01 */
        };

        byte le_offset = (byte)(header.length - 1);
        // Builds the four commands that getSignedDRTKN sends, but does not send them. P2 runs from
        // 0 to 3 here.
        byte[][] retval = new byte[4][];
        
        // get sig of pubkeyn, aes key, and iv
        for (byte i = 0; i <= 3; i++) {
            // set p2
            header[3] = i;
                        
            // No case matches 0, so the first command keeps the initial Le of 0x01. Later passes
            // overwrite Le in the shared header.
            switch(i) {
                case 1: {
                    header[le_offset] = (byte)0x17; 
                    break;
                } 
                case 2: {
                    header[le_offset] = (byte) 0x86; 
                    break;
                } 
                case 3: {
                    header[le_offset] = (byte)0x81; 
                    break;
                } 
            } 

            // Each command is copied out because the next pass changes header in place. Without
            // the copy, all four entries would be the same array holding only the last command.
            retval[i] = new byte[header.length];

            System.arraycopy(header, 0 , retval[i], 0, header.length);
        }

        return ManagementStationApplet.convertByteArrays2String(retval);
    }
    
    public String getStartAKSecretShareMessage() {
        byte[] signed = new byte[] {
            0,
            0x18,
            (byte)0xff, // shares
            0,
            1,
            (byte)0xde,
            4
        };

        return stringify(signed);
    }

    public byte[] getStartDrSignKeyMessage() {
        byte[] buffer = new byte[] {
            0,
            0x28,
            0x00,
            0x00,
            0x01,
            (byte)0xde,
            (byte)0xf0
        };
        
        return buffer;
    }

    public byte[] receiveAuthorization(byte[] apdu) {
                
        // sendMessage returns null on an exception, and a non-0x9000 status also gives null. Only
        // an accepted command yields the response buffer. receiveReplace and
        // sendReplaceITKNDrMessage follow the same pattern.
        ResponseAPDU r = sendMessage(new CommandAPDU(apdu));
        if (r == null) {
            return null;
        }
        if (r.sw() == 0x9000) {     
            
            APDU resapdu = r;
        
            return resapdu.getBuffer();
        } else {
            System.out.println("authorization not accepted: " + Integer.toHexString(r.sw()));
        }

        return null;
    }

    public byte[] receiveReplace(byte[] apdu) {
        
        ResponseAPDU r = sendMessage(new CommandAPDU(apdu));
        if (r == null) {
            return null;
        }
        if (r.sw() == 0x9000) {
            APDU resapdu = r;
        
            return resapdu.getBuffer();
        } else {
            System.out.println("replace not accepted: " + Integer.toHexString(r.sw()));
        }
        return null;
    }
    
    public byte[] sendAncestorAuthKey(byte[] ak) {
        byte[] buffer = getAncestorAuthKeyMessage(ak); 
        CommandAPDU cmd = new CommandAPDU(buffer);

        // Unlike the receive methods, this does not check the status word. Any response buffer is
        // returned, and null comes back only when sendMessage caught an exception.
        // sendAncestorCert and sendReplaceSecretSignature behave the same way.
        ResponseAPDU resp = sendMessage(cmd);
        
        if (resp != null) {
            APDU resapdu = resp;

            return resapdu.getBuffer();
        }
        
        return null;
    }
    
    public byte[] sendAncestorCert(byte[] cert) {
        byte[] buffer = getAncestorCertMessage(cert);
        
        CommandAPDU cmd = new CommandAPDU(buffer);

        ResponseAPDU resp = sendMessage(cmd);

        if (resp != null) {
            APDU resapdu = resp;

            return resapdu.getBuffer();
        }
        
        return null;
    }
    
    /**
     * Catches every Exception from send, logs it, and returns null. Callers must treat null as a
     * failed exchange.
     */
    public ResponseAPDU sendMessage(CommandAPDU cmd) {
        try {
            return send(cmd);
        } catch (Exception ex) {
            System.err.println("Exception caught in sendMessage : " + ex.getMessage());
            ex.printStackTrace();
        } 

        return null;
    }

    public byte[] sendReplaceITKNDrMessage(byte[] cmd) {
        ResponseAPDU r = sendMessage(new CommandAPDU(cmd));
        if (r == null) {
            return null;
        }
        if (r.sw() == 0x9000) {
            APDU resapdu = r;
        
            return resapdu.getBuffer();
        } else {
            System.out.println("itkn dr message not accepted: " + Integer.toHexString(r.sw()));
        }

        return null;
    }


    public byte[] sendReplaceSecretSignature(byte[] signature) {
        // The string message from getReplaceSecretSignatureMessage is turned back into bytes with
        // stringToByteArray before it is wrapped in a CommandAPDU.
        CommandAPDU cmd = new CommandAPDU(stringToByteArray(getReplaceSecretSignatureMessage(signature)));

        ResponseAPDU resp = sendMessage(cmd);
        
        if (resp != null) {
            return resp.getBuffer();
        }
        
        return null;
    }

    public boolean setSecretShareParams(int total, int threshold) {
        System.out.println("setting secret share parameters to " + threshold + " out of " + total);
        try {
            byte[] setSecretParams = getSetSecretShareParamsMessage(total, threshold);
        
            CommandAPDU cmd = new CommandAPDU(setSecretParams);

            // A non-0x9000 status and an AppletCommException both end in false.
            ResponseAPDU resp = send(cmd);

            if (resp.sw() == 0x9000) {
                return true;
            } else {
                System.out.println("set secret share params failed!");
            } 

        } catch (AppletCommException ace) {
            System.err.println("could not set secret share parms : " + ace.getMessage());
            ace.printStackTrace();
        } 

        return false;
    }

    public byte[] sign(byte[] data) {
        System.out.println("getting itkn to sign...");
        // Byte 4 carries the data length. The command is then sized as header + data + one extra
        // byte, and that extra byte is 0x81. A 20-byte input gives a 26-byte command.
        byte[] header = new byte[] {
            0x04,
            0x10,
            0x00,
            0x00,
            (byte)data.length //le
        };

        try {
            CommandAPDU cmd = new CommandAPDU(header.length + data.length + 1); 

            cmd.append(header);
            cmd.append(data);
            cmd.append((byte)0x81);

            ResponseAPDU resp = send(cmd);

            APDU resapdu = null;
            byte[] buffer = null;

            if (resp.sw() == 0x9000) {
                resapdu = resp;

                buffer = resapdu.getBuffer();

                // The two trailing bytes of the response buffer are dropped. The first kept byte
                // is then checked as a length prefix. A mismatch is only logged, and the array is
                // returned anyway.
                byte[] retval = new byte[buffer.length - 2];

                System.arraycopy(buffer, 0, retval, 0, retval.length);

                if (unsignedByte(retval[0]) + 1 != retval.length) {
                    System.out.println("warning, indicated length != returned length");
                }
                return retval;

            } else {
                System.out.println("bad resp from sign cmd!");
            }
        } catch (AppletCommException ex) {
            System.out.println("sign cmds failed: " + ex.getMessage());
            ex.printStackTrace();
        }        
        return null;
    }

    public String splitSecretShare(String response, String threshold, String secretLen) {

        int thresh = 0;
        int len = 0;
        try {
            thresh = Integer.decode(threshold);
            len = Integer.decode(secretLen);
        } catch (NumberFormatException nfe) {
            System.out.println("could not format number " + nfe.getMessage());
            nfe.printStackTrace(System.out);
            return null;
        }

        byte[] buffer = stringToByteArray(response);
        // Sizes come from the caller's numbers, not the response. With thresh 2 and len 16 the
        // share id is 44 bytes and the secret 16, so the response should be 1 length byte + 60 + 2
        // trailing bytes = 63. A mismatch is logged; a response too short for the copies gives
        // null.
        byte[] shareid = new byte[(22 * thresh)]; 
        byte[] secret = new byte[len];

        // Only a warning is logged here. The copies below still use the sizes computed from the
        // caller's numbers.
        if (unsignedByte(buffer[0]) != shareid.length + secret.length) {
            System.out.println("buffer header len does not match computed length.");
        }
        
        if (buffer.length != shareid.length + secret.length + 1 + 2) {
            System.out.println("actual length does not match computed length.");
            if (buffer.length < 1 + shareid.length + secret.length)
                return null;
        }
     
        // Copying starts at offset 1 to skip the length byte. The secret follows immediately after
        // the share id. The result is the two stringified parts joined by a comma.
        System.arraycopy(buffer, 1, shareid, 0, shareid.length);
        System.arraycopy(buffer, 1 + shareid.length, secret, 0, secret.length);

        System.out.println("secret split for id: " + stringify(shareid));
        return stringify(shareid) + "," + stringify(secret);
    }

    public boolean verifySignature(byte[] data, byte[] sig) {
        System.out.println("verifying itkn signature");
        byte[] header = new byte[] {
            0x04,
            0x10,
            0x01, // verify set
            0x00 // set pos
        };

        try {
            // The first command sends the data with its length byte and a trailing 0, using P2 0.
            // Only if it returns 0x9000 is the signature sent with P2 1. The signature is appended
            // raw, with no length byte.
            CommandAPDU cmd = new CommandAPDU(header.length + 1 + data.length + 1); 

            cmd.append(header);
            cmd.append((byte)data.length);
            cmd.append(data);
            cmd.append((byte)0);

            ResponseAPDU resp = send(cmd);

            if (resp.sw() == 0x9000) {
                // verify sig

                header[3] = 1; // set pos
                cmd = new CommandAPDU(header.length + sig.length + 1);

                cmd.append(header);
                cmd.append(sig);
                cmd.append((byte)0);

                resp = send(cmd);

                if (resp.sw() == 0x9000) {

                    byte[] buffer = resp.getBuffer();

                    // Only a first response byte of 1 on the second command gives true. Any other
                    // value, a bad status or an exception gives false.
                    if (buffer[0] == 1) {
                        return true;
                    }

                }
            } else {
                System.out.println("bad resp from (verify) sign cmd!");
            }
        } catch (AppletCommException ex) {
            System.out.println("verify sign cmds failed: " + ex.getMessage());
            ex.printStackTrace();
        }        

        return false;
    }

    public static byte[] xorArray(byte[] a, byte[] b ) {

        // The output length comes from a. If b is shorter than a, indexing throws
        // ArrayIndexOutOfBoundsException. Extra bytes in b are ignored.
        byte[] retval = new byte[a.length];
        
        for (int i = 0; i < retval.length; i++) {
            retval[i] = (byte)(a[i] ^ b[i]);
        }

        return retval;
    }
}

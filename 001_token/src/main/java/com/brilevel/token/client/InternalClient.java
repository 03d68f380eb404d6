/*
 * Drives a smart-card token applet over ISO 7816 command and response APDUs, using the send,
 * secure-channel and hex helpers it inherits from Client. It boots and initializes the token, has
 * the card encrypt and later return the master key, runs secret sharing of the master key and the
 * auth key into per-share records, and builds or sends the messages of a token replacement and a
 * data-recovery key signing exchange. Many methods only assemble byte arrays for another party to
 * send, while others send them and treat status word 0x9000 as success. The shared state is the
 * master key, its XOR-masked transport form, the card's encrypted master key (encMK) and the
 * current AKS. boxBoot needs encMK set first, by saveMK, simpleBoxInit, boxBootReplace or
 * setEncMK, and each secure step opens its AES channel with currAKS when it is known. Most
 * failures are printed to the console and returned as null, false or an error code rather than
 * thrown.
 */
package com.brilevel.token.client;

import com.gemplus.opencard.service.op.vop.vop211.CardServiceVOP211;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

import javacard.framework.Util;

import opencard.core.terminal.APDU;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * Inherits from Client the plain send, sendSecureAES and establishSecureAES, the receive-side
 * state seqNumber and prevMACAES, and the helpers stringify, stringToByteArray, chopByLength,
 * chopStatusWord, hmac and decryptAES; this subclass adds the applet's commands and the key state
 * below.
 */
public class InternalClient extends Client {
    /**
     * getAppletStatus returns the card's status byte sign-extended, so a status byte of 0xFF also
     * reads as -1 and cannot be told apart from this error value.
     */
    public static final int GETSTATUS_ERROR = -1;
    public static final int BOOT_ERROR = -1;

	/**
	 * Return codes of boxBoot; BOOT_ERROR shares the value -1 with GETSTATUS_ERROR.
	 */
	public static final int BOOT_OK = 0;
	public static final int BOOT_NOT_INITED = 1;

    
    /**
     * Set to a 57-byte array by the constructor and replaced by setMasterKey; boxBootReplace
     * expects the card to return it, and secretShare sends it for sharing.
     */
    byte[] masterKey = null;
    /**
     * Always masterKey XOR mksecret and the same length as masterKey; it is recomputed whenever
     * the master key changes, sent for encryption by saveMK, simpleBoxInit and boxBootReplace, and
     * used as the expected value by the no-argument boxBoot.
     */
    byte[] transMasterKey = null;

    /**
     * Random mask drawn from SecureRandom, held only in memory; it is the only way to turn
     * transMasterKey back into masterKey.
     */
    byte[] mksecret = null;
    
    /**
     * The card's encrypted form of transMasterKey, copied from the length-prefixed response of the
     * save command; saveMK and simpleBoxInit clear it first, so a failed save leaves it null, and
     * boxBoot refuses to run while it is null.
     */
    byte[] encMK = null;
    /**
     * The 81-byte auth key returned by createKeyWithSeed or set by setAKS; while it is null the
     * secure channel is opened with the no-argument establishSecureAES.
     */
    byte[] currAKS = null;

    public static final short MODULUS_LENGTH = 128;
    public static final short PRIV_EXPONENT_LENGTH = 128;

    /**
     * Sixteen bytes copied into BOXKEY right after its length byte.
     */
    public static final byte[] NODEID = {
    	(byte)0x90,(byte)0x45,(byte)0x73,(byte)0xdb,
    	(byte)0xcf,(byte)0x36,(byte)0x86,(byte)0x9,
    	(byte)0x1,(byte)0x54,(byte)0x67,(byte)0x57,
    	(byte)0x17,(byte)0x16,(byte)0x35,(byte)0xff
    };
    /**
     * Parsed into ECC_X in the constructor; ECCY and ECCHASH are handled the same way.
     */
    public static final String ECCX = 
    	"011a01227febde7309faf4fee060ebf4ec0e7c9639986"+
    	"a8542ae032906d23c3e501faa52408b09aa1421d50c42"+
    	"d4bb1fd3097e782e6bc8990279c5b07667141b10e2";
    /**
     * The parsed forms are read only while the constructor builds BOXKEY.
     */
    byte[] ECC_X = null;
    public static final String ECCY =
    	"01188b4ffeb2a09b7478c70386f0ae40b2253558a3733"+
    	"b05311f9638720ac4c4e1f8490c70bf008112221a87b5"+
    	"9eef27c899a0f253f3c6eeb462098ab894f4cc85b6";
    byte[] ECC_Y = null;
    public static final String ECCHASH =
    	"e7801ae3caedfd69a310bebd5652bec7b9326bd7";
    byte[] ECC_HASH = null;
    
    /**
     * Layout: one length byte, NODEID, tag byte 0x04, ECC_X, ECC_Y, ECC_HASH. The length byte
     * counts the bytes after it, so simulateGetBoxKey can send the array whole after a 4-byte
     * header, where that byte sits in the Lc position, while loadForeignBoxKeyTest and
     * testSendForeignKey drop it.
     */
    byte[] BOXKEY = null;

    public byte param = (byte)0;

    /**
     * Leaves the two-argument constructor as the only way to build an instance, so the key state
     * and BOXKEY are always set up.
     */
    private InternalClient() { }
    
    /**
     * Hands Client the applet name, the package, two 16-byte AIDs that differ only in their last
     * byte, the path of the on-card jar, kf and a flag, then builds the key state and BOXKEY.
     */
    public InternalClient(CardServiceVOP211 cs, String kf) {
    	super(cs, "Internal", "com.brilevel.token", 
    			new byte[]{ (byte)0xA0, 0, 0, 1, 0x71,
                    (byte)(0xff), 0, 0, 0, 0, 0, 0, 0, 0, 0x01, 0x01 },
                    new byte[]{ (byte)0xA0, 0, 0, 1, 0x71,
                    (byte)(0xff), 0, 0, 0, 0, 0, 0, 0, 0, 0x01, 0x02 },
                "oncard\\GXPPro-R3\\com\\decru\\token\\itkn\\token.jar", kf, true);
    	
        // placeholder master key value
        byte[] key = new byte[57];

        // The array is kept, not copied, so getMasterKey hands out this same array.
        this.masterKey = key;

        // The mask must match the key length because xorArray sizes its result by its first
        // argument and reads the second at every index.
        mksecret = new byte[masterKey.length];
        Random r = new SecureRandom();
        r.nextBytes(mksecret);
        this.transMasterKey = xorArray(masterKey, mksecret);

        // Parsed before BOXKEY is sized, since the size depends on these lengths.
        ECC_X = Client.stringToByteArray(ECCX);
        ECC_Y = Client.stringToByteArray(ECCY);
        ECC_HASH = Client.stringToByteArray(ECCHASH);
        
        // One byte for the length, 16 for NODEID, one for the tag, plus the three parsed lengths.
        BOXKEY = new byte[
        	1 + // length
        	NODEID.length + // node id
        	1 + // tag
        	ECC_X.length + // x
        	ECC_Y.length + // y
        	ECC_HASH.length]; // hash        
        
        int offset = 0;
        // For parsed lengths nx, ny and nh the array holds 18+nx+ny+nh bytes, so this byte is
        // 17+nx+ny+nh; the cast keeps only the low 8 bits.
        BOXKEY[offset] = (byte)(BOXKEY.length-1);
        offset++;
        // Each copy advances offset by the copied length, so the fields land back to back in the
        // order of the layout.
        System.arraycopy(NODEID, 0, BOXKEY, offset, NODEID.length);
        offset+=NODEID.length;
        BOXKEY[offset] = 0x4;
        offset++;
        System.arraycopy(ECC_X, 0, BOXKEY, offset, ECC_X.length);
        offset+=ECC_X.length;
        System.arraycopy(ECC_Y, 0, BOXKEY, offset, ECC_Y.length);
        offset+=ECC_Y.length;
        System.arraycopy(ECC_HASH, 0, BOXKEY, offset, ECC_HASH.length);
    }

    /**
	 * @param createKeysMessage
     * @return true if it went well.
	 */
    public boolean beginReplaceItkn(byte thresh, byte total, byte[] createKeysMessage) {
    	// Sends three commands in a fixed order: the caller's key generation APDU, the
    	// begin-replace message carrying thresh and total, then AKS load mode 3. Each must return
    	// 0x9000 before the next is sent. A failed step falls through to both messages below, so a
    	// failure of the second or third step prints its own message and the outer one; any
    	// exception also ends in false.
    	try {
        	CommandAPDU cmd = new CommandAPDU(createKeysMessage);
            System.out.println("generating itkn keys in replacement...");
            ResponseAPDU resp = send(cmd);
            if(resp.sw() == 0x9000) {
            	// generated
            	// next do the secret share
            	cmd = new CommandAPDU(
            			getBeginReplaceItknMessage(thresh, total));
            	resp = send(cmd);
            	if(resp.sw() == 0x9000) {
            		// all is still well, set AKS load mode now
            		cmd = new CommandAPDU(getReplaceItknSetAKSLoad((byte)3));
            		resp = send(cmd);
                	if(resp.sw() == 0x9000) {
                		return true;
                	} else {
                		System.out.println("could not set aks mode.");
                	}
            	}
            	System.out.println(
            			"bad response on creating replace message " +
            			Integer.toHexString(resp.sw()));
            }
            System.out.println(
            		"could not generate keys for replace itkn. "+
            		Integer.toHexString(resp.sw()));
    	} catch(Exception ex) {
    		System.err.println(
    				"Exception caught in replace itkn : " + ex.getMessage());
    		ex.printStackTrace();
    	}
		return false;
	}
    
    
    /**
     * Boots with P1 0x06 and expects the card to hand back transMasterKey.
     */
    public int boxBoot() {
    	return boxBoot(transMasterKey, (byte)0x06);
    }
    
    /** 
     * boots the box and checks the returned master key against the supplied one.
     * @param expectedmk
     * @return BOOT_OK if it went well (got mk), BOOT_NOT_INITED or BOOT_ERROR otherwise.
     */
    public int boxBoot(byte[] expectedmk, byte p1) {
        // Status 0, 5 or 6 lets the boot go on; any other status, such as 2, returns
        // BOOT_NOT_INITED. The card then gets encMK under INS 0x38 over a fresh AES channel, and
        // its secured reply is checked and decrypted by receiveSecure before being compared with
        // expectedmk.
        System.out.println("running box boot....");
        int retcode = getAppletStatus();
        if(retcode == GETSTATUS_ERROR) {
            System.out.println("get status returns error, stopping boot.");
            return BOOT_ERROR;
        }
        // 5: the MK is saved but no DRTKN is signed yet, as right after simpleBoxInit
        if(retcode != 0 && retcode != 5 && retcode!=6) {
        	System.out.println("boxBoot - not inited.");
        	return BOOT_NOT_INITED;
        }
        // The boot command carries encMK, so without it there is nothing to send.
        if(encMK == null) {
        	System.out.println("no encMK... stopping.");
        	return BOOT_ERROR;
        }

        // The channel is opened again on every boot, with the known AKS when there is one.
        try {
            if(currAKS == null) {
                // oh well- bootstrap security
            	establishSecureAES();
            } else {
            	// we know the aks and have computed it already
            	establishSecureAES(currAKS);
            }
            
            // CLA 0x04, INS 0x38, P1 from the caller, P2 0, then Lc as one byte, so encMK longer
            // than 255 bytes would not fit.
            byte[] header = new byte[5];
            header[0] = 0x04;
            header[1] = (byte)0x38;
            header[2] = p1;
            header[4] = (byte)(encMK.length);
            int offset = header.length;
            // Capacity is 5 header bytes, the data and one Le byte, the same as what is appended.
            CommandAPDU cmd = new CommandAPDU(offset + encMK.length + 1);
            cmd.append(header);
            cmd.append(encMK);
            cmd.append((byte)0xF0); // le max
            
           	ResponseAPDU resp = send(cmd);
            
           	if(resp.sw() == 0x9000) {
            	byte[] buffer = resp.getBuffer();
                // The reply must echo INS 0x82 and the caller's P1; a bad header, sequence number
                // or MAC gives null, which ends in BOOT_ERROR.
                byte[] decMK = receiveSecure(buffer, (byte)0x82, p1, (byte)0x00);
                if(decMK != null) {
                    // Only expectedmk.length bytes from the start are compared, so extra trailing
                    // bytes in decMK are ignored.
                    if(Utility.arrayCompare(decMK, 0, expectedmk, 0, expectedmk.length) == 0) {
                        System.out.println("masterKey returned!");
                        return BOOT_OK;
                    } else {
                        System.out.println("different master key returned.");
                        System.out.println("master key: ");
                        Utility.printByteArray(expectedmk);
                        System.out.println("dec master key returned: ");
                        Utility.printByteArray(decMK);
                    }
                }
            } else {
                System.err.println("unexpected response from get mk. sw: "+Integer.toHexString(resp.sw()));
            }
    	} catch(Exception ex) {
    		System.err.println(
    				"Exception caught in boxboot : " + ex.getMessage());
    		ex.printStackTrace();
    	}
    	return BOOT_ERROR;
    }
    
    
    /**
     * boots with the master key of the itkn that is going to be replaced,
     * then has the transport master key encrypted and saved.
     * @return the encrypted master key, or null on a failed boot or save.
     */
    public byte[] boxBootReplace() {
    	// Boots with P1 0x02 against the plain masterKey, then has the card encrypt transMasterKey
    	// under INS 0x36 with Le 0x83; a failed boot, status or exception returns null.
    	if(boxBoot(masterKey, (byte)0x02)==BOOT_OK){
    		// TRANS encrypt the master key and save
            try {
            	byte[] header = new byte[5];
            	header[0] = 0x04;
            	header[1] = 0x36;
            	// Sends a copy of transMasterKey rather than the field itself.
            	byte[] data = new byte[transMasterKey.length];
            	System.arraycopy(transMasterKey, 0, data, 0, transMasterKey.length);
            	header[4] = (byte)data.length;
            	CommandAPDU cmd = new CommandAPDU(header.length + data.length + 1);
            	cmd.append(header);
            	cmd.append(data);
            	cmd.append((byte)0x83);

            	ResponseAPDU resp = sendSecureAES(cmd);
            	if(resp.sw() == 0x9000) {
            		byte[] buffer = resp.getBuffer();
            		// The reply is length-prefixed; with buffer[0] = 0x40, 64 bytes from index 1
            		// become encMK, and the mask with 0xFF keeps lengths 0x80 to 0xFF positive.
            		encMK = new byte[((int)buffer[0]) & 0xFF];
            		System.arraycopy(buffer, 1, encMK, 0, encMK.length);
            		System.out.println("succeeded!");
            		System.out.println("encMK ("+masterKey.length+"->"+encMK.length+"):");
            		Utility.printByteArray(encMK);
            	} else {
            		System.err.println("unexpected response from encmk sw: "+Integer.toHexString(resp.sw()));
            		return null;
            	}
            } catch(AppletCommException e) {
            	System.err.println("exception in saving mk into transmk...");
            	e.printStackTrace();
            	return null;
            }
    	} else {
    		return null;
    	}
    	return encMK;
    }
    
    
    
    /**
     * Sends INS 0x24 with 64 bytes of seed data over the secure channel, then reopens the channel
     * and fetches the new 81-byte auth key with P1 1 through a plain send, decrypting the reply
     * with receiveSecure. With force set, a rejected first command is only reported and a failed
     * fetch returns the existing currAKS; without force, a failed fetch ends the process.
     */
    public byte[] createKeyWithSeed(boolean force) {
    	System.out.println("generating L Key Pair");
        try {
            byte[] header = new byte[5];
            header[0] = 0x04;
            header[1] = 0x24;
            // Byte 0 is zero, bytes 1 to 31 hold i%16, giving 1,2,...,15,0,1,...,15, and bytes 32
            // to 63 stay zero.
            byte[] cdata = new byte[64];
            cdata[0] = 0x00;
            for(int i = 1; i < 32; i++) {
                cdata[i] = (byte)(i%16);
            }
            header[4] = (byte)(cdata.length);
            CommandAPDU cmd = new CommandAPDU(header.length + cdata.length + 1);
            cmd.append(header);
            cmd.append(cdata);

            ResponseAPDU resp = sendSecureAES(cmd);
            byte[] buffer = resp.getBuffer();
            // force lets the key fetch go ahead even when the card did not accept the generate
            // command.
            if(resp.sw() == 0x9000 || force) {
                if(resp.sw() != 0x9000) {
                    System.out.println(
                    	"Gen Key command not accepted "+
                    	Integer.toHexString(resp.sw())+", but continuing...");
                }
                // The channel is set up again before the fetch, with the known AKS when there is
                // one.
                if(currAKS == null) {
                    // oh well- bootstrap security
                	establishSecureAES();
                } else {
                	// we know the aks and have computed it already
                	establishSecureAES(currAKS);
                }

                // Reuses the header, so CLA 0x04 and INS 0x24 stay; P1 becomes 1, Lc 1, with data
                // 0xDE and Le 0xF0 appended.
                header[2] = 0x1;
                header[4] = 1;
                cmd = new CommandAPDU(header.length + 2);
                cmd.append(header);
                cmd.append((byte)0xDE);
                cmd.append((byte)0xF0);
                resp = send(cmd);
                if(resp.sw() != 0x9000) {
                    if(force) {
                        // go for it anyway!
                        System.out.println("error in getting new aks...");
                        System.out.println("trying to continue...");
                        return currAKS;
                    } else {
                        System.out.println("get new aks failed: "+Integer.toHexString(resp.sw()));
                        // System.exit ends the whole process, not only this call.
                        System.exit(-1);
                    }
                }
                // The reply must echo INS 0x70 with P1 and P2 zero; the first 81 decrypted bytes
                // are taken as the auth key.
                buffer = receiveSecure(resp.getBuffer(), (byte)0x70, (byte)0, (byte)0);
                byte[] authKey = new byte[81];
                System.arraycopy(buffer, 0, authKey, 0, authKey.length);
                Utility.printByteArray("new auth key: ", authKey);
                return authKey;
            } else {
                // Only prints a local decryption of the command's own buffer from offset 6; the
                // method then falls through and returns null.
                buffer = cmd.getBuffer();
                byte[] decbuf = decryptAES(buffer, 6, (buffer[4] & 0xEA));
                Utility.printByteArray("decrypt own buffer: ", decbuf);
            }
    	} catch(AppletCommException e) {
    		System.err.println("Exception caught in personalize : " + e.getMessage());
    		e.printStackTrace();
    	}
    	
    	System.out.println("itkn gen key failed!");
        return null;
    }

    
    /**
     * @return true if it went ok, false otherwise.
	 */
	public boolean finishReplaceItkn() {
		// Sends the same six bytes that getFinishReplaceItknMessage builds: CLA 0, INS 0x48, P1
		// 0x02, P2 0xE6, Lc 1, data 0xDE, no Le.
		try {
			byte[] buffer = new byte[6];
			buffer[1] = 0x48;
			buffer[2] = 0x02;
			buffer[3] = (byte)0xE6;
			buffer[4] = 0x01;
			buffer[5] = (byte)0xDE;
			CommandAPDU cmd = new CommandAPDU(buffer);
			ResponseAPDU resp = send(cmd);
            if(resp.sw() == 0x9000) {
                return true;
            }
        	System.out.println(
        			"bad response on creating replace message " +
        			Integer.toHexString(resp.sw()));
            
    	} catch(Exception ex) {
    		System.err.println(
    				"Exception caught in finish replace itkn : " + ex.getMessage());
    		ex.printStackTrace();
    	}
		return false;
	}

	/**
	 * Returns the field itself, so a caller that changes the array changes currAKS.
	 */
	public byte[] getAKS() {
		return currAKS;
	}


	/**
	 * The key bytes follow the 4-byte header directly, so byte 4, the Lc position, is ak[0], and
	 * ak must begin with its own length byte to form a valid command.
	 */
	public byte[] getAncestorAuthKeyMessage(byte[] ak) {
		byte[] header = new byte[4];
		header[1] = 0x48;
        header[2] = 0x02;
        header[3] = (byte)0xF0;
        byte[] buffer = new byte[header.length + ak.length];
        System.arraycopy(header, 0, buffer, 0, header.length);
        System.arraycopy(ak, 0, buffer, header.length, ak.length);
        return buffer;
	}

	/**
	 * Same layout as the auth key message but with P2 0xF1 and a trailing Le of 0x01.
	 */
	public byte[] getAncestorCertMessage(byte[] cert) {
    	byte[] header = new byte[4];
		header[1] = 0x48;
        header[2] = 0x02;
        header[3] = (byte)0xF1;
        byte[] buffer = new byte[header.length + cert.length + 1];
        System.arraycopy(header, 0, buffer, 0, header.length);
        System.arraycopy(cert, 0, buffer, header.length, cert.length);
        buffer[buffer.length-1] = (byte)0x01;
        return buffer;
	}

	/**
	 * CLA 0x04, INS 0x34, Lc 1, data 0xDE, Le 4; the fourth byte of the reply is the status, which
	 * boxBoot, simpleBoxInit and secretShare each check against their own allowed values.
	 */
	public int getAppletStatus() {
		byte[] buffer = new byte[7];
        buffer[0] = 0x04;
        buffer[1] = 0x34;
        buffer[4] = 0x01;
        buffer[5] = (byte)0xDE;
        buffer[6] = 0x04;
        ResponseAPDU resp = null;
        try {
        	CommandAPDU cmd = new CommandAPDU(buffer);
        	resp = send(cmd);
        } catch(AppletCommException e) {
        	System.err.println("get status error: "+e.getMessage());
        	e.printStackTrace();
        	return GETSTATUS_ERROR;
        }
        // A rejected status word yields the same -1 as a failed exchange.
        if(resp.sw() != 0x9000) return GETSTATUS_ERROR;
        buffer = resp.getBuffer();
        // The byte is cast to int with its sign, so 0x80 to 0xFF come back negative.
        return (int)buffer[3];
	}

	/**
	 * CLA 0, INS 0x12, P1 0x02, P2 set to the caller's mode, data 0xDE and Le 0xF0;
	 * getStartReSignMessage builds this same message with mode 0x21.
	 */
	public byte[] getAuthMessage(byte AUTH_MODE) {
        byte[] mesg = new byte[7];
        mesg[0] = 0x00;
        mesg[1] = 0x12;
        mesg[2] = 0x02;
        mesg[3] = AUTH_MODE;
        mesg[4] = (byte)0x01;
        mesg[5] = (byte)0xDE;
        mesg[mesg.length-1]=(byte)0xF0;
        return mesg;
    }

	/**
	 * 
	 * @param thresh
	 * @param total
	 * @return the begin replace message
	 */
	public byte[] getBeginReplaceItknMessage(byte thresh, byte total) {
		// CLA 0, INS 0x48, P1 0x02, P2 0xE3, Lc 2, then threshold before total, and Le 4.
		byte[] buffer = new byte[8]; 
        buffer[1] = 0x48;
        buffer[2] = 0x02;
        buffer[3] = (byte)0xE3;
        buffer[4] = (byte)0x02;
        buffer[5] = thresh;
        buffer[6] = total;
        buffer[7] = (byte)0x04;
        return buffer;
	}
	
	/**
	 * CLA 0, INS 0x44, Lc 1 with data 0xDE and no Le byte.
	 */
	public byte[] getBoxInitMessage() {
        byte[] mesg = new byte[6];
        mesg[0] = 0x00;
        mesg[1] = 0x44;
        mesg[2] = 0x00;
        mesg[3] = 0x00;
        mesg[4] = (byte)0x01;
        mesg[5] = (byte)0xDE;
        return mesg;
    }

	public byte[] getEncMK() {
		return encMK;
	}

	/**
	 * Returned in the string form produced by stringify: CLA 0x04, INS 0x18, P1 0xFF, P2 0x01, Lc
	 * 1, data 0xDE, and a final byte left at zero.
	 */
	public String getEndSecretShareMessage() {
		byte[] header = new byte[7];
		header[0] = 0x04;
		header[1] = 0x18;
        header[2] = (byte)0xFF;
        header[3] = 0x01;
        header[4] = 0x01;
        header[5] = (byte)0xDE;
		return stringify(header);
	}

    public byte[] getFinishReplaceItknMessage() {
		byte[] buffer = new byte[6];
		buffer[1] = 0x48;
		buffer[2] = 0x02;
		buffer[3] = (byte)0xE6;
		buffer[4] = 0x01;
		buffer[5] = (byte)0xDE;
		return buffer;
	}

	/**
	 * The parsed encmk bytes follow the 4-byte header directly, so they must start with their own
	 * length byte; a final 0x04 is the Le.
	 */
	public String getInitSecretShareMessage(String encmk) {
		byte[] header = new byte[4];
		header[1] = 0x18;
		byte[] mk = stringToByteArray(encmk);
		header[2] = (byte)0xFF;
		header[3] = 0x00;
		System.out.println("encmk:" +encmk+".");
		// One extra byte beyond header and key holds the Le.
		byte[] retval = new byte[header.length + mk.length + 1];
		int offset = 0;
		System.arraycopy(header, 0, retval, offset, header.length);
		offset += header.length;
		Utility.printByteArray("retval:", retval);
		System.arraycopy(mk, 0, retval, offset, mk.length);
		offset += mk.length;
        Utility.printByteArray("retval:", retval);
		retval[offset] = (byte)0x04;
        Utility.printByteArray("retval:", retval);
		return stringify(retval);
	}

	/**
	 * CLA 0, INS 0x36, P1 0x04, P2 0x01, Lc, the packet and Le 1; the six extra bytes are the 5
	 * header bytes and the Le, and the Lc cast keeps only the low 8 bits of the length.
	 */
	public byte[] getLoadDrSignatureMessage(byte[] sigpacket) {
		byte[] buffer = new byte[sigpacket.length + 6];
		buffer[0] = 0x00;
		buffer[1] = 0x36;
		buffer[2] = 0x04;
		buffer[3] = 0x01; // DRTKN public key
		buffer[4] = (byte)sigpacket.length;
		System.arraycopy(sigpacket, 0, buffer, 5, sigpacket.length);
		buffer[buffer.length-1] = 1;
		return buffer;
	}

	/**
	 * The same command as the signature load but with P2 0x00.
	 */
	public byte[] getLoadForeignBoxKeyForVerifyMessage(byte[] boxkey) {
		byte[] buffer = new byte[boxkey.length + 6];
		buffer[0] = 0x00;
		buffer[1] = 0x36;
		buffer[2] = 0x04;
		buffer[3] = 0x00; // box key
		buffer[4] = (byte)boxkey.length;
		System.arraycopy(boxkey, 0, buffer, 5, boxkey.length);
		buffer[buffer.length-1] = 1;
		return buffer;
	}

	public byte[] getMasterKey() {
		return masterKey;
	}

	/**
	 * gets the re-route message to either send or receive.
	 * with no data only the header, a one byte body and le are sent.
	 */
	public byte[] getReplaceITKNDrMessage(byte mode, byte[] data, byte le) {
		// With no data, a 7-byte command carries the single body byte 0xDE and the caller's Le.
		// Otherwise the data follows the 4-byte header directly, so it must begin with its own
		// length byte.
		if(data == null || data.length==0) {
			// first of send/receive
			byte[] buffer = new byte[7];
			buffer[1] = 0x48;
			buffer[2] = 0x02;
			buffer[3] = mode;
			buffer[4] = 0x01;
			buffer[5] = (byte)0xDE;
			buffer[6] = le;
			return buffer;
		} else {
			byte[] buffer = null;
			byte[] header = new byte[4];
			header[1] = 0x48;
			header[2] = 0x02;
			header[3] = mode;
			// An le of 0 means no Le byte is appended, so the buffer is one byte shorter.
			if(le==0) {
				buffer = new byte[header.length + data.length];
			} else {
				buffer = new byte[header.length + data.length + 1];
			}
			int offset = 0;
			System.arraycopy(header, 0, buffer, 0, header.length);
			offset += header.length;
			System.arraycopy(data, 0, buffer, offset, data.length);
			offset += data.length;
			if(le!=0) buffer[offset] = le;
			return buffer;
		}
	}

	/**
	 * CLA 0, INS 0x48, P1 0x02, P2 0xE4, Lc 1, the mode and Le 1; beginReplaceItkn sends mode 3.
	 */
	public byte[] getReplaceItknSetAKSLoad(byte mode) {
		byte[] buffer = new byte[7];
		buffer[1] = 0x48;
		buffer[2] = 0x02;
		buffer[3] = (byte)0xE4;
		buffer[4] = 0x01;
		buffer[5] = mode;
		buffer[6] = 0x01;
		return buffer;
	}

	
	/**
	 * Mode 3, the same value beginReplaceItkn uses; getReplaceItknSetAKSLoadNone below uses mode
	 * 0.
	 */
	public byte[] getReplaceItknSetAKSLoadBoth() {
		return getReplaceItknSetAKSLoad((byte)3);
	}
	
	public byte[] getReplaceItknSetAKSLoadNone() {
		return getReplaceItknSetAKSLoad((byte)0);
	}
	
	/**
	 * Unlike the other replace messages, the length byte is written here, before the signature,
	 * and Le 0xF0 follows; the capacity matches exactly what is appended.
	 */
	public byte[] getReplaceSecretSignatureMessage(byte[] signature) {
		byte[] header = new byte[4];
		header[1] = 0x48;
		header[2] = 0x02;
		header[3] = (byte)0xE5;
		CommandAPDU cmd = new CommandAPDU(
				header.length + 1 + signature.length + 1);
		cmd.append(header);
		cmd.append((byte)signature.length);
		cmd.append(signature);
		cmd.append((byte)0xF0); // le length
		return cmd.getBuffer();
	}

	/**
	 * Accepts decimal strings only, such as "5" and "3", and passes total before threshold to the
	 * builder, which writes threshold first.
	 */
	public byte[] getSecretParamsMessage(String total, String threshold) {
		int mytotal, mythresh;
		try {
			mytotal = Integer.parseInt(total);
			mythresh = Integer.parseInt(threshold);
		} catch(NumberFormatException nfe) {
			System.err.println("could not parse secret share params: "+
					nfe.getMessage());
			nfe.printStackTrace();
			return null;
		}
		return this.getSetSecretShareParamsMessage(mytotal, mythresh);
	}
	
	
	/**
	 * builds the message that asks the ITKN for one secret share.
	 * @param num share number
	 * @param threshold
	 * @return the message as a string
	 */
	public String getSecretShareMessage(String num, String threshold) {
		// Integer.decode also accepts hex forms such as "0x0A" or "#A". The share number goes into
		// P2, and Le is 129 + 22 * thresh: thresh 3 gives 195 (0xC3), while thresh 6 gives 261, of
		// which the cast keeps 5.
		int numi, thresh;
        try {
            numi = Integer.decode(num).intValue();
            thresh = Integer.decode(threshold).intValue();
        } catch(NumberFormatException nfe) {
            System.out.println("could not format number "+nfe.getMessage());
            nfe.printStackTrace(System.out);
            return null;
        }
        // CLA 0x04, INS 0x18, P1 0x01, Lc 1 with data 0xDE; the same command that saveSecrets
        // sends.
        byte[] header = {0x04, 0x18, 0x01, (byte)numi, 0x01,
                (byte)0xDE, (byte)(129 + 22 * thresh)};
        return stringify(header);

	}

	/**
	 * CLA 0x04, INS 0x16, Lc 2, threshold then total, Le 4.
	 */
	public byte[] getSetSecretShareParamsMessage(int total, int threshold) {
		byte[] setSecretParams = new byte[8];
		setSecretParams[0] = 0x04;
		setSecretParams[1] = 0x16;
		setSecretParams[4] = 0x02;
		setSecretParams[5] = (byte)threshold;
		setSecretParams[6] = (byte)total;
		setSecretParams[setSecretParams.length-1] = (byte)0x04;
		return setSecretParams;
	}

	/**
	 * First asks with P2 0 and Le 1 whether the certificate checked out, then fetches three
	 * signature parts with P2 1, 2 and 3. Every failure, including a rejected status word, returns
	 * null.
	 */
	public byte[][] getSignedDRTKN() {
        System.out.println("getting itkn signature of drtkn public key...");
        // first, ask itkn whether cert checked out.
        byte[] header = new byte[7];
        header[1] = 0x46;
        header[2] = 0x02;
        header[3] = 0x00;
        header[4] = 0x01;
        header[5] = (byte)0xDE;
        header[6] = 0x01; // len
        try {
            CommandAPDU cmd = new CommandAPDU(header);
            ResponseAPDU resp = send(cmd);
            if(resp.sw() == 0x9000) {
                byte[] buffer = resp.getBuffer();

                // Only a zero first byte goes on; 2 and 1 print a reason, and any other nonzero
                // value returns null without a message.
                if(buffer[0] != 0x00) {
                    if(buffer[0] == 0x2) {
                        System.out.println("itkn reports drtkn cert did not verify.");
                    } else if(buffer[0] == 0x1) {
                        System.out.println("itkn does not have all drtkn pub data.");
                    }
                    return null;
                }
                // Holds the three length-prefixed signature parts in P2 order.
                byte[][] retval = new byte[3][];
                // get the signature byte  arrys for each part.
                int le_offset = header.length -1;
                // Each pass changes P2 and the final Le byte, 0x17, 0x86 and 0x81, in the same
                // reused header.
                for(byte i = 1; i <= 3; i++) {
                    header[3] = i;
                    switch(i) {
                    case 1:
                        // position 2 is part I of modulus
                        header[le_offset] = 0x17;
                        break;
                    case 2:
                        // position 2 is part II of modulus
                        header[le_offset] = (byte)0x86;
                        break;
                    case 3:
                        // position 2 is exponenet
                        header[le_offset] = (byte)0x81;
                        break;
                    }
                    cmd = new CommandAPDU(header);
                    resp = send(cmd);
                    if(resp.sw() != 0x9000) {
                        System.out.println("error getting itkn signatures of drtkn key.");
                        return null;
                    }
                    buffer = resp.getBuffer();

                    // The reply's first byte gives the length of what follows, so with buffer[0] =
                    // 0x80 the copy takes 129 bytes, the length byte included.
                    retval[i-1] = new byte[unsignedByte(buffer[0])+1];
                    System.arraycopy(buffer, 0, retval[i-1], 0, retval[i-1].length);
                }
                
                return retval;
            } else {
                System.out.println("bad resp from sign cmd!");
                return null;
            }
        } catch(AppletCommException ex) {
            System.out.println("sign cmds failed: "+ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }
	
	/**
	 * Builds the four commands getSignedDRTKN would send, P2 0 to 3, without sending them, and
	 * joins them into one string with ManagementStationApplet.convertByteArrays2String.
	 */
	public String getSignedDRTKNMessages() {
		System.out.println("getting messages to get itkn signature of drtkn.");
        // first, ask itkn whether cert checked out.
        byte[] header = new byte[7];
        header[1] = 0x46;
        header[2] = 0x02;
        header[3] = 0x00;
        header[4] = 0x01;
        header[5] = (byte)0xDE;
        header[6] = 0x01; // len
        {
        	byte[][] retval = new byte[4][];
        	// get the signature byte  arrys for each part.
        	int le_offset = header.length -1;
        	// For i = 0 no case matches, so the first command keeps the Le of 0x01 set above.
        	for(byte i = 0; i <= 3; i++) {
        		header[3] = i;
        		switch(i) {
        		case 1:
        			// position 2 is part I of modulus
        			header[le_offset] = 0x17;
        			break;
        		case 2:
        			// position 2 is part II of modulus
        			header[le_offset] = (byte)0x86;
        			break;
        		case 3:
        			// position 2 is exponenet
        			header[le_offset] = (byte)0x81;
        			break;
        		}
        		// Copies a snapshot, because the next pass changes the shared header; without the
        		// copy all four entries would show the last values.
        		retval[i] = new byte[header.length];
        		System.arraycopy(header, 0, retval[i], 0, header.length);
        	}
        	return ManagementStationApplet.convertByteArrays2String(retval);
        }
        
    }
	
	/**
	 * CLA 0, INS 0x28, Lc 1 with data 0xDE, Le 0xF0.
	 */
	public byte[] getStartDrSignKeyMessage() {
		byte[] buffer = new byte[7];
        buffer[1] = 0x28;
        buffer[4] = 0x01;
        buffer[5] = (byte)0xDE;
        buffer[6] = (byte)0xF0;
        return buffer;
	}

	
	/**
	 * The same message as getAuthMessage((byte)0x21).
	 */
	public byte[] getStartReSignMessage() {
		byte[] mesg = new byte[7];
        mesg[0] = 0x00;
        mesg[1] = 0x12;
        mesg[2] = 0x02;
        mesg[3] = 0x21;
        mesg[4] = (byte)0x01;
        mesg[5] = (byte)0xDE;
        mesg[mesg.length-1]=(byte)0xF0;
        return mesg;
	}

	
	/**
	 * On success returns the reply with its status word removed by chopStatusWord.
	 */
	public byte[] loadDrSignature(byte[] sigpacket) {
        try {
            CommandAPDU cmd = new CommandAPDU(getLoadDrSignatureMessage(sigpacket));
            ResponseAPDU resp = send(cmd);
            if(resp.sw() == 0x9000) {
                return chopStatusWord(resp.getBuffer());
            } else {
                System.out.println("bad status to load dr sig!");
            }
        } catch(AppletCommException ace) {
            System.out.println("could not load dr signature for verification of box key "+ace.getMessage());
            ace.printStackTrace();
        }
        return null;
    }

	/**
	 * Drops BOXKEY's own length byte, because getLoadForeignBoxKeyForVerifyMessage writes its own
	 * Lc.
	 */
	public boolean loadForeignBoxKeyTest() {
    	byte[] boxkey = new byte[this.BOXKEY.length-1];
    	System.arraycopy(this.BOXKEY, 1, boxkey, 0, boxkey.length);
    	try {
    		byte[] buffer = getLoadForeignBoxKeyForVerifyMessage(boxkey);
    		Utility.printByteArray("load foreign box key for verify",buffer);
            CommandAPDU cmd = new CommandAPDU(buffer);
            ResponseAPDU resp = send(cmd);
            if(resp.sw() == 0x9000) {
                System.out.println("box key data loaded.");
                return true;
            }    		
    	} catch(AppletCommException ace) {
    		System.out.println("could not load foreign box key."+ace.getMessage());
            ace.printStackTrace();
    	}
    	return false;
    }

	/**
	 * Runs the Signer step first and stops there if it reports false, so the AKS is loaded only
	 * after it succeeds.
	 */
	public boolean manufacture(Signer s, byte[] iaks) {
		if(!manufacture(s)) return false;
		return manufacture(iaks);
	}

	/**
	 * A null ccaks is replaced by a default; a non-null value of the wrong length is only reported
	 * and still used. The AKS sent to the card is derived from ccaks and the card's getId2 value
	 * through createDerivedKey.
	 */
	public boolean manufacture(byte[] ccaks) {
		if(ccaks == null) {
			System.out.println("null aks for manufacturing. using default...");
			ccaks = new byte[81];
			// With length 81, indices 0 to 39 get 'F', 40 to 79 get 0xC3, and the loop leaves i at
			// 80 for the final zero byte.
			for(int i = 0; i < ccaks.length/2; i++) {
				ccaks[i] = (byte)'F';
			}
			int i = ccaks.length/2;
			for(; i < ccaks.length - 1; i++) {
				ccaks[i] = (byte)0xC3;
			}
			ccaks[i] = 0x00;
		} else if(ccaks.length!=81) {
			System.out.println("Provided AKS value has unexpected length: "+ccaks.length);
		}
		// ok, now derive aks for application
		byte[] derivKey = null;
		try {
			// Failure to read the id stops before anything is sent.
			byte[] sysid = getId2();
			derivKey = createDerivedKey(ccaks, sysid);
		} catch(AppletCommException e) {
			System.err.println("could not get id for key derivation computation.");
			e.printStackTrace();
			return false;
		}
		return sendAks(derivKey, (byte)0x02); 
	}

	/**
	 * The returned buffer still ends with the two status word bytes, since only sign trims them.
	 */
	public byte[] receiveAuthorization(byte[] apdu) {
		ResponseAPDU r = sendMessage(new CommandAPDU(apdu));
		if(r == null) return null;
		if(r.sw()!=0x9000) {
			System.out.println("authorization not accepted: "+
					Integer.toHexString(r.sw()));
			return null;
		}
		return r.getBuffer();
	}
	
	public byte[] receiveReplace(byte[] apdu) {
		ResponseAPDU r = sendMessage(new CommandAPDU(apdu));
		if(r == null) return null;
		if(r.sw()!=0x9000) {
			System.out.println("replace not accepted: "+
					Integer.toHexString(r.sw()));
			return null;
		}
		return r.getBuffer();
	}
	
	public byte[] receiveSecure(
			byte[] buffer, byte ins, 
			byte p1, byte p2) {
    	// After chopByLength, bytes 0 to 3 must echo CLA 0x04 and the expected INS, P1 and P2;
    	// byte 4 is a length covering the sequence byte, ciphertext and a 20-byte MAC, and byte 5
    	// is the sequence number.
    	buffer = chopByLength(buffer);
        if(buffer[0]==0x04
                && buffer[1]==ins
                && buffer[2] == p1
                && buffer[3] == p2) {
            // The sequence number must match exactly; on a mismatch nothing is decrypted and
            // seqNumber is not advanced.
            if(this.seqNumber != buffer[5]) {
                System.out.println("bad sequence number in secure response.");
                return null;
            }
            // Advances only after a matching number and wraps from 0xFF to 0x00.
            this.seqNumber = (byte)(0xff & (seqNumber+1));
            // The length byte is rewritten to exclude the MAC before the HMAC is taken, so the MAC
            // covers the reduced length. With buffer[4] = 53, len becomes 33, the HMAC covers
            // bytes 0 to 37 and is compared with bytes 38 to 57.
            int len = (0xff & buffer[4]) - 20;
            buffer[4] = (byte)len;
            len = len + 5; // 4 byte header plus length
            Utility.printByteArray("hmac of: "+len, buffer);
            // len now points just past the ciphertext, where the 20-byte MAC starts.
            byte[] computed = hmac(buffer, 0, len);
            if(Utility.arrayCompare(computed, 0, buffer, len, 20) == 0) {
                Utility.printByteArray("buffer to decrypt: ", buffer, 6, len-5-1);
                Utility.printByteArray("icv: ", prevMACAES);
                // The ciphertext starts at 6, after the sequence byte, and has len-6 bytes, 32 in
                // the example; prevMACAES serves as the IV.
                byte[] dec = decryptAES(buffer, 6, len-5-1, prevMACAES);
                // keep last block as icv for the next response
                System.arraycopy(buffer, len-16, prevMACAES, 0, 16);
                return dec;
            } else {
            	Utility.printByteArray("computed mac: ", computed);
            	Utility.printByteArray("on buffer: ", buffer, 0, len);
                System.out.println("secure from ITKN: MAC DID NOT VERIFY!");
                return null;
            }
        } else {
            System.out.println("uc apdu: bad header bytes.");
            Utility.printByteArray(buffer);
        }
		return null;
    }

    /**
     * encrypt master key with AES and save with token.
     * 
     * @return the encrypted master key, or null if it failed.
     */
	public byte[] saveMK() {
		// Encrypts transMasterKey on the card under INS 0x36 with Le 0x83 and keeps the
		// length-prefixed reply as encMK; on any failure encMK stays null.
		System.out.println("save mk...");
		encMK = null;
        try {
            // The channel is opened here, so a caller need not open it first.
            if(currAKS == null) {
                // oh well- bootstrap security
            	establishSecureAES();
            } else {
            	// we know the aks and have computed it already
            	establishSecureAES(currAKS);
            }

            
        	byte[] header = new byte[5];
        	header[0] = 0x04;
        	header[1] = 0x36;
        	byte[] data = new byte[transMasterKey.length];
        	data[0] = (byte)transMasterKey.length;
        	System.arraycopy(transMasterKey, 0, data, 0, transMasterKey.length);
        	header[4] = (byte)data.length;
        	CommandAPDU cmd = new CommandAPDU(header.length + data.length + 1);
        	cmd.append(header);
        	cmd.append(data);
        	cmd.append((byte)0x83);
        	
        	ResponseAPDU resp = sendSecureAES(cmd);
        	if(resp.sw() == 0x9000) {
        		byte[] buffer = resp.getBuffer();
        		encMK = new byte[((int)buffer[0]) & 0xFF];
        		System.arraycopy(buffer, 1, encMK, 0, encMK.length);
        		System.out.println("succeeded!");
        		System.out.println("encMK ("+masterKey.length+"->"+encMK.length+"):");
        		Utility.printByteArray(encMK);
        	} else {
        		System.err.println("unexpected response from encmk sw: "+Integer.toHexString(resp.sw()));
        	}            
    	} catch(AppletCommException e) {
    		System.err.println("Exception caught in boxinit : " + e.getMessage());
    		e.printStackTrace();
    	}
        return encMK;
	}
	/**
	 * Fetches numSecrets * threshold shares, one per P2 value, and stores each in db under prefix
	 * plus the hex of its share id. Each reply is a length byte, a share id of 22 * threshold
	 * bytes and a secret of secretLen bytes. The first rejected status or exception returns false,
	 * and shares stored before it stay in db.
	 */
	boolean saveSecrets(
            HashMap db,
            String prefix,
            int total, int threshold,
            int secretLen, int numSecrets) {
    	byte[] command = new byte[7];
    	command[1] = 0x18;
    	command[2] = 0x01;
    	command[4] =  0x01;
		command[5] =  (byte)0xDE;
		// The same Le formula as getSecretShareMessage; threshold 2 gives 173.
		command[6] = (byte)(129 + 22 * threshold);
		byte[][] secrets = new byte[numSecrets * threshold][secretLen];
    	byte[] shareid = new byte[22 * threshold];
    	// P2 is the index cast to a byte, so index 256 would wrap back to 0.
    	for(int i = 0; i < numSecrets * threshold; i++) {
            command[3] = (byte)i;
            CommandAPDU cmd = new CommandAPDU(command);
        	try {
				ResponseAPDU resp = send(cmd);
				if(resp.sw() == 0x9000) {
				    byte[] buffer = resp.getBuffer();
				    Utility.printByteArray("part "+i, buffer);
				    // shareid is reused across passes, which works because its hex key string is
				    // built before the next pass overwrites it, while every secret has its own
				    // array.
				    System.arraycopy(buffer, 1, shareid, 0, shareid.length);
				    System.arraycopy(buffer, 1 + shareid.length, secrets[i], 0, secrets[i].length);
				    System.out.println("key: "+ prefix +stringify(shareid));
				    Utility.printByteArray(
				    		"secret: ", secrets[i]);
				    // Keys are prefix plus stringify(shareid); the same id fetched twice replaces
				    // the earlier entry.
				    db.put(
				    		(prefix +stringify(shareid)),
				    		secrets[i]);
				} else {
				    System.out.println("share returned unexpected status word.");
				    return false;
				}
			} catch(AppletCommException e) { 
				System.out.println("could not communicate with card: "+e.getMessage());
				e.printStackTrace();
				return false;
			}
    	}
    	return true;
    }
	
	/**
	 * Records the token's id, auth key and certificate, sends the master key for sharing, saves
	 * the master key shares, switches to auth key sharing and saves those shares under the "ak"
	 * prefix. It then stores the share signature and ends share mode. Every failure after the
	 * status check returns null; a status other than 6 only prints a warning.
	 */
	public HashMap secretShare(
			byte[][] publicKeys,
			int total, int threshold,
			ManagementClient mc) {
		System.out.println("secret sharing....");
        int retcode = getAppletStatus();
        HashMap secretsHash = new HashMap();
        // Status 6 is expected here, but the sharing still goes ahead.
        if(retcode != 6) {
        	// continue anyway.
        	System.out.println("applet reporting incorrect state!!! trying anyway...");
        }
        try {
        	// Stored under "crypto.itknid", "crypto.itknauthkey" and "crypto.itkncert";
        	// verifySecretRecoveryAKS later reads the id back from this map.
        	secretsHash.put("crypto.itknid", getId());
        	secretsHash.put("crypto.itknauthkey",getAuthPubKey());
        	secretsHash.put("crypto.itkncert",getBrilevelCert());
        
        	System.out.println("itkn properties: ");
        	System.out.println("crypto.itknid:"+stringify((byte[])secretsHash.get("crypto.itknid")));
        	System.out.println("crypto.itknauthkey:"+stringify((byte[])secretsHash.get("crypto.itknauthkey")));
        	System.out.println("crypto.itkncert:"+stringify((byte[])secretsHash.get("crypto.itkncert")));

        	
            // secret share mode
            establishSecureAES(currAKS);
            
            CommandAPDU cmd = null;
        	ResponseAPDU resp = null;
        	
        	// CLA 0, INS 0x36, P1 0x01, then an explicit length byte, the master key and Le 4.
        	byte[] initHeader = new byte[4];
        	initHeader[1] = 0x36;
        	initHeader[2] = 0x01;
        	byte[] data = new byte[masterKey.length];
        	System.out.println("mk length: "+masterKey.length);
        	System.arraycopy(masterKey, 0, data, 0, masterKey.length);
        	
        	cmd = new CommandAPDU(initHeader.length + 1 + data.length + 1);
        	cmd.append(initHeader);
        	cmd.append((byte)data.length);
        	cmd.append(data);
        	cmd.append((byte)0x04);
        	// This command goes through sendSecureAES over the channel opened above with currAKS.
        	resp = sendSecureAES(cmd);
        	
        	if(resp.sw() == 0x9000) {
        		byte[] buffer = resp.getBuffer();
        		// The card's four reply bytes replace the caller's threshold and total; reply 03
        		// 05 40 01 gives threshold 3, total 5, secretLen 64 and numSecrets 1, so three
        		// shares are fetched per pass.
        		threshold = unsignedByte(buffer[0]);
        		total = unsignedByte(buffer[1]);
        		int secretLen = unsignedByte(buffer[2]);
        		int numSecrets = unsignedByte(buffer[3]);
                secretsHash.put("threshold", new Integer(threshold));
                secretsHash.put("total",new Integer(total));
                secretsHash.put("secretLen",new Integer(secretLen));
                secretsHash.put("numSecrets",new Integer(numSecrets));
                // Master key shares are stored with an empty prefix, so their keys are the bare
                // hex ids.
                if(!saveSecrets(secretsHash, "", total, threshold, secretLen, numSecrets)) {
                    System.out.println("mk secret share failed.");
                    return null;
                }
                System.out.println("finished mk secret share. starting ak secret share...");
                // finished that part, lets do aks
                byte[] header = new byte[7];
                // CLA 0, INS 0x18, P1 0xFF, P2 0, data 0xDE, Le 4, sent plainly to switch from
                // master key shares to auth key shares.
                header[1] = 0x18;
                header[2] = (byte)0xFF;
                header[4] = 0x01;
                header[5] = (byte)0xDE;
                header[6] = 0x04;
                cmd = new CommandAPDU(header);
                resp = send(cmd);
                if(resp.sw()!=0x9000) {
                    System.out.println("could not set up ak share.");
                    return null;
                }
                
                // Same parameters as the first pass, with keys starting with "ak".
                if(!saveSecrets(secretsHash, "ak", total, threshold, secretLen, numSecrets)) {
                    System.out.println("ak secret share failed.");
                    return null;
                }
                // now get signature and end
                byte[] signCmd = new byte[7];
                // P2 0x01 with Le 0xF0 fetches the share signature; the reply is trimmed by
                // chopByLength and stored as "crypto.itknsecretsig".
                signCmd[1] = 0x18;
                signCmd[2] = (byte)0xFF;
                signCmd[3] = 0x01;
                signCmd[4] = 1;
                signCmd[5] = (byte)0xDE;
                signCmd[6] = (byte)0xF0;
                System.out.println("getting share sig...");
                cmd = new CommandAPDU(signCmd);
                resp = send(cmd);
                if(resp.sw()!=0x9000) {
                    System.out.println("could not end secret share mode.");
                    return null;
                }
                buffer = chopByLength(resp.getBuffer());
                secretsHash.put("crypto.itknsecretsig", buffer);
                Utility.printByteArray("crypto.itknsecretsig", buffer);
                
                // end share
                byte[] stopCmd = new byte[6];
                // P2 0x02 ends share mode; the command has no Le byte.
                stopCmd[1] = 0x18;
                stopCmd[2] = (byte)0xFF;
                stopCmd[3] = 0x02;
                stopCmd[4] = 1;
                stopCmd[5] = (byte)0xDE;
                System.out.println("ending sharing.");
                cmd = new CommandAPDU(stopCmd);
                resp = send(cmd);
                if(resp.sw()!=0x9000) {
                    System.out.println("could not end secret share mode.");
                    return null;
                }
        	} else {
        		System.err.println(
        				"unexpected response from secret share setup sw: "+
        				Integer.toHexString(resp.sw()));
        		return null;
        	}
    	} catch(AppletCommException e) {
    		System.err.println("Exception caught in secret share : " + e.getMessage());
    		e.printStackTrace();
    		return null;
    	}
    	return secretsHash;
	}

	/**
	 * Both ancestor senders return the full reply buffer, including status word bytes, whatever
	 * the status, or null if the exchange threw.
	 */
	public byte[] sendAncestorAuthKey(byte[] ak) {
		byte[] buffer = getAncestorAuthKeyMessage(ak);
		CommandAPDU cmd = new CommandAPDU(buffer);
		ResponseAPDU resp = sendMessage(cmd);
		return (resp!=null) ? resp.getBuffer() : null;
	}

	public byte[] sendAncestorCert(byte[] cert) {
		byte[] buffer = getAncestorCertMessage(cert);
		CommandAPDU cmd = new CommandAPDU(buffer);
		ResponseAPDU resp = sendMessage(cmd);
		return (resp!=null) ? resp.getBuffer() : null;
	}

	/**
	 * Catches every Exception, runtime ones included, and turns it into null, which each caller
	 * here checks.
	 */
	public ResponseAPDU sendMessage(CommandAPDU cmd) {
		try {
			return send(cmd);
		} catch(Exception ex) {
			System.err.println(
					"Exception caught in sendMessage : " + ex.getMessage());
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Only a 0x9000 reply is passed back, still with its status word bytes.
	 */
	public byte[] sendReplaceITKNDrMessage(byte[] cmd) {
		ResponseAPDU r = sendMessage(new CommandAPDU(cmd));
		if(r == null) return null;
		if(r.sw()!=0x9000) {
			System.out.println("itkn dr message not accepted: "+
					Integer.toHexString(r.sw()));
			return null;
		}
		return r.getBuffer();
	}
	
	public byte[] sendReplaceSecretSignature(byte[] signature) {
		CommandAPDU cmd = 
			new CommandAPDU(getReplaceSecretSignatureMessage(signature));
		ResponseAPDU resp = sendMessage(cmd);
		// The reply is trimmed by chopByLength whatever its status word.
		return (resp!=null) ? chopByLength(resp.getBuffer()) : null;
	}

	/**
	 * On success returns the reply trimmed by chopByLength; a rejected status prints the raw reply
	 * and returns null.
	 */
	public byte[] sendStartDrSignKey() {
		try {
	        CommandAPDU cmd = new CommandAPDU(getStartDrSignKeyMessage());
	        ResponseAPDU resp = send(cmd);
	        if(resp.sw() != 0x9000) {
	        	Utility.printByteArray(
	        			"could not get message for drtkn.",resp.getBuffer());
	            return null;
	        } else {
	            return chopByLength(resp.getBuffer());
	        }
		} catch(AppletCommException ex) {
	        System.out.println("could not get message for start of drtkn sign: "+ex.getMessage());
	        ex.printStackTrace();
	    }
		return null;
	}

	/** Loads the 32-byte key of the applet's AES debug commands. */
	public void sendDebugKey(byte[] key) {
		// P1 1; the card's reply data is discarded, while decrypt uses P1 3 and encrypt P1 2.
		sendDebug((byte) 1, key);
	}

	/** @return the data encrypted by the card (AES CBC, zero IV), or null on an error. */
	public byte[] sendDebugEncrypt(byte[] data) {
		return sendDebug((byte) 2, data);
	}

	/** @return the data decrypted by the card (AES CBC, zero IV), or null on an error. */
	public byte[] sendDebugDecrypt(byte[] data) {
		return sendDebug((byte) 3, data);
	}

	private byte[] sendDebug(byte p1, byte[] data) {
		try {
			// CLA 0, INS 0x90, P1 from the caller, P2 0; Lc and Le are both the data length, so 32
			// bytes give 0x20 for each.
			CommandAPDU cmd = new CommandAPDU(5 + data.length + 1);
			cmd.append(new byte[] {0x00, (byte) 0x90, p1, 0x00, (byte) data.length});
			cmd.append(data);
			cmd.append((byte) data.length);
			ResponseAPDU resp = send(cmd);
			if (resp.sw() != 0x9000) {
				Utility.printByteArray("bad resp from debug cmd.", resp.getBuffer());
				return null;
			}
			return chopStatusWord(resp.getBuffer());
		} catch (AppletCommException ex) {
			System.out.println("debug cmd failed: " + ex.getMessage());
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Stores the caller's array without copying; later channel setups use it.
	 */
	public void setAKS(byte[] v) {
		currAKS = v;
	}

	public void setEncMK(byte[] v) {
		encMK = v;
	}

	/**
	 * Draws a new mask on every call, so setting the same key twice still gives different
	 * transMasterKey values.
	 */
	public void setMasterKey(byte[] v) {
		this.masterKey = v;
		mksecret = new byte[masterKey.length];
		new SecureRandom().nextBytes(mksecret);
		this.transMasterKey = xorArray(masterKey, mksecret);
	}


	/**
	 * this is a convenience method. the call will not do any consistency
	 * checking on if the itkn is ready to set secret share params. if it's not
	 * then the result will be an error (SW != 0x9000)
	 * @param total - how many DRs to expect
	 * @param threshold - how many of the total to require for recovery
	 * @return true if all went well with no errors, false otherwise.
	 */
	public boolean setSecretShareParams(int total, int threshold) {
		System.out.println(
				"setting secret share parameters to "+threshold+" out of "+total);
		try {
			// The builder receives total first and writes threshold first in the command data.
			byte[] setSecretParams = getSetSecretShareParamsMessage(total, threshold);
			CommandAPDU cmd = new CommandAPDU(setSecretParams);
			ResponseAPDU resp = send(cmd);
			if(resp.sw() == 0x9000) {
				return true;
			} else {
				System.out.println("set secret share params failed!");
			}
		} catch(AppletCommException ace) {
			System.err.println("could not set secret share parms : "+ace.getMessage());
			ace.printStackTrace();
		}
		return false;
	}

	/**
	 * CLA 0x04, INS 0x10, P1 and P2 0, Lc, the data and Le 0x81; the reply comes back without its
	 * two status word bytes.
	 */
	public byte[] sign(byte[] data) {
		System.out.println("getting itkn to sign...");
		byte[] header = new byte[5];
		header[0] = 0x04;
		header[1] = 0x10;
		header[4] = (byte)data.length;
		try {
			CommandAPDU cmd = new CommandAPDU(header.length + data.length + 1);
			cmd.append(header);
			cmd.append(data);
			cmd.append((byte)0x81);

			ResponseAPDU resp = send(cmd);
			if(resp.sw()== 0x9000) {
				byte[] buffer = resp.getBuffer();
				// The last two bytes of the buffer are the status word and are dropped.
				byte[] retval = new byte[buffer.length - 2];
				System.arraycopy(buffer, 0, retval, 0, retval.length);
				// The first byte should count the bytes after it; with 0x80 the result should be
				// 129 bytes long. A mismatch only prints a warning.
				if(unsignedByte(retval[0])+1!=retval.length) {
					System.out.println("warning, indicated length != returned length");
				}
				return retval;
			} else {
				System.out.println("bad resp from sign cmd!");
				return null;
			}
		} catch(AppletCommException ex) {
			System.out.println("sign cmds failed: "+ex.getMessage());
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Runs with the status checks on.
	 */
	public byte[] simpleBoxInit() {
		return simpleBoxInit(false);
	}
	
    /** 
     * replacement for boxInit which just gets aks and saves mk.
     * 
     * @return the encrypted master key, or null if it failed.
     */
    public byte[] simpleBoxInit(boolean force) {
	    // Without force, only status 2 lets the init go on, and 0, 1 or an error each stop it with
	    // null; with force the status is read but not checked. A new AKS is generated, then
	    // transMasterKey is encrypted on the card and kept as encMK.
	    System.out.println("init (simple) box....");
	    encMK = null;
		
		int retcode = getAppletStatus();
        // force skips every status check, including a failed status read.
        if(!force) {
        	if(retcode == GETSTATUS_ERROR) {
        		System.out.println("get status returns error, stopping init.");
        		return null;
        	}
    		if(retcode == 0) {
				System.out.println("!!boxInit - already inited.");
				return null;
			}
			if(retcode == 1) {
				System.out.println("!!boxInit - waiting for start init message.");
				return null;
			}
			if(retcode != 2) {
				System.out.println("!!unexpected itkn state: "+retcode);
				return null;
			}
        }
		try {
            if(currAKS == null) {
                // oh well- bootstrap security
            	establishSecureAES();
            } else {
            	// we know the aks and have computed it already
            	establishSecureAES(currAKS);
            }
            
            // currAKS is replaced by the result even when it is null, so a failed key generation
            // also clears the known AKS.
            if((currAKS = this.createKeyWithSeed(force))==null) return null;
            
            Utility.printByteArray("after personalize aks: ", currAKS);
            // now save the master key!
            establishSecureAES(currAKS);

        	// The channel was reopened just above with the new AKS, so the save is protected with
        	// the key that was just returned.
        	byte[] header = new byte[5];
        	header[0] = 0x04;
        	header[1] = 0x36;
        	// Sized by masterKey but filled from transMasterKey, which has the same length by
        	// construction.
        	byte[] data = new byte[masterKey.length];
        	System.arraycopy(transMasterKey, 0, data, 0, transMasterKey.length);
        	header[4] = (byte)data.length;
			CommandAPDU cmd = new CommandAPDU(header.length + data.length + 1);
			cmd.append(header);
			cmd.append(data);
			cmd.append((byte)0x83);
        	
        	ResponseAPDU resp = sendSecureAES(cmd);
        	if(resp.sw() == 0x9000) {
        		byte[] buffer = resp.getBuffer();
        		// The same length-prefixed parsing as saveMK; a rejected status leaves encMK null.
        		encMK = new byte[((int)buffer[0]) & 0xFF];
        		System.arraycopy(buffer, 1, encMK, 0, encMK.length);
        		System.out.println("succeeded!");
        		System.out.println("encMK ("+masterKey.length+"->"+encMK.length+"):");
        		Utility.printByteArray(encMK);
        	} else {
        		System.err.println("unexpected response from encmk sw: "+Integer.toHexString(resp.sw()));
        	}            
    	} catch(AppletCommException e) {
    		System.err.println("Exception caught in boxinit : " + e.getMessage());
    		e.printStackTrace();
    	}
        return encMK;
    }

	/**
	 * Sends the whole BOXKEY after a 4-byte header (CLA 0, INS 0x36, P1 0x02), so its leading
	 * length byte falls in the Lc position, then Le 0xF0, through sendSecureAES. A rejected status
	 * ends the process; an exception returns null.
	 */
	public byte[] simulateGetBoxKey() {
        byte[] header = new byte[4];
        header[1] = 0x36;
        header[2] = 0x02;
        try {
            byte[] encboxkey = new byte[BOXKEY.length];
            System.arraycopy(BOXKEY, 0, encboxkey, 0, BOXKEY.length);
            Utility.printByteArray("plaintext text boxkey ("+encboxkey.length+"):",encboxkey);
            Utility.printByteArray("encrypted boxkey:",encboxkey);
            // Capacity is the header, the BOXKEY bytes and one Le byte.
            CommandAPDU cmd = new CommandAPDU(header.length + encboxkey.length + 1);
            cmd.append(header);
            cmd.append(encboxkey);
            cmd.append((byte)0xF0);

            Utility.printByteArray("pre secure cmd: ",cmd.getBuffer());
            
            ResponseAPDU resp = sendSecureAES(cmd);
            
            if(resp.sw() == 0x9000) {
            	System.out.println("box key loaded.");
            	return chopByLength(resp.getBuffer());
            	
            } else {
                Utility.printByteArray("ITKN did not accept box key.",resp.getBuffer());
                System.exit(-1);
            }
        } catch(AppletCommException ex) {
        	System.out.println("ITKN did not accept box key.");
            ex.printStackTrace();
        }
        return null;
    }
	

	/**
	 * 
	 * @param response - output from getSecretShareMessage
	 * @return a comma separated list of the id, and encrypted secret portion.
	 */
	public String splitSecretShare(String response, String threshold, String secretLen) {
		// Expects the response to be a hex string of a length byte, the share id, the secret and
		// two status word bytes. With threshold 2 and secretLen 64, the id is 44 bytes, the header
		// byte should be 108 and the whole buffer 111 bytes.
		int thresh, len;
		try {
            thresh = Integer.decode(threshold).intValue();
            len = Integer.decode(secretLen).intValue();
        } catch(NumberFormatException nfe) {
            System.out.println("could not format number "+nfe.getMessage());
            nfe.printStackTrace(System.out);
            return null;
        }
        byte[] buffer = stringToByteArray(response);
        byte[] shareid = new byte[22 * thresh];
        byte[] secret = new byte[len];
        // Mismatches are only printed; the copies below still run and fail only if the buffer is
        // too short.
        if(unsignedByte(buffer[0])!=shareid.length+secret.length) {
        	System.out.println("buffer header len does not match computed length.");
        }
        // The two extra bytes are the status word left in the response.
        if(buffer.length!=1+shareid.length+secret.length+2) {
        	System.out.println("actual length does not match computed length.");
        }
        System.arraycopy(buffer, 1, shareid, 0, shareid.length);
        System.arraycopy(buffer, 1 + shareid.length, secret, 0, secret.length);
        System.out.println("split secret. id: "+stringify(shareid));
        System.out.println("secret: "+stringify(secret));
        return (stringify(shareid)+","+stringify(secret));
	}

	public boolean testSendForeignKey() {
    	// CLA 0, INS 0x36, P1 0x03, Lc 1 with data 0xDE, Le 0xF0.
    	byte[] header = new byte[7];
		header[1] = 0x36;
		header[2] = 0x03;
		header[4] = (byte)(0x01);
		header[5] = (byte)0xDE;
		header[6] = (byte)0xF0;
    	try {
            CommandAPDU cmd = new CommandAPDU(header);
            ResponseAPDU resp = send(cmd);
            if(resp.sw() != 0x9000) {
            	Utility.printByteArray("did not get cc message back for send foreign key",resp.getBuffer());
            	return false;
            }
            // The secured reply must echo INS 0x80 and P1 0x08 with P2 0.
            byte[] buffer = receiveSecure(resp.getBuffer(), (byte)0x80, (byte)0x08, (byte)0x00);
            Utility.printByteArray("original box key data ("+BOXKEY.length+"): ",BOXKEY);
            Utility.printByteArray("received data: ", buffer);
            // Compares against BOXKEY without its length byte, using the javacard
            // Util.arrayCompare, which takes short offsets and length.
            if(Util.arrayCompare(BOXKEY,(short)1,buffer,(short)0,(short)(BOXKEY.length-1)) == 0) {
                return true;
            }
        } catch(AppletCommException ex){
            System.out.println("ITKN did not return cc message for load foreign box key"+ex.getMessage());
            ex.printStackTrace();
        }
        return false;
    }

	public boolean verifySecretRecovery(DataRecoveryClient[] dcs, HashMap secrets, byte[][][] signedDRTKNPubs) {
		// Checks master key shares: empty prefix, with the master key as the expected result.
		return verifySecretRecovery(dcs, secrets, signedDRTKNPubs, "", masterKey);
	}
	
	public boolean verifySecretRecovery(DataRecoveryClient[] dcs, HashMap secrets, byte[][][] signedDRTKNPubs, String secretPrefix, byte[] toBeRecovered) {
		// Both counts come from the map secretShare filled, so they are the card's values, not the
		// caller's.
		int threshold = ((Integer)secrets.get("threshold")).intValue();
		int total = ((Integer)secrets.get("total")).intValue(); 
		byte le = (byte)0xF0;
		boolean recovered = true;
		// With threshold 3 every triple i<j<k of the total is tried; with threshold 2 every pair
		// i<j; any other threshold checks nothing and returns true. A failing set clears recovered
		// but the loops go on.
		for(int i = 0; i < total; i++) {
            for(int j = i+1; j < total; j++) {
                for(int k = j+1; k < total; k++) {
                    String id1, id2, id3;
                    // Each DR's id is the hex of the first part of its signed key with the first
                    // two hex characters, the length byte, removed.
                    if(threshold == 3) {
                    	String dr1 = stringify(signedDRTKNPubs[i][0]);
                    	String dr2 = stringify(signedDRTKNPubs[j][0]);
                    	String dr3 = stringify(signedDRTKNPubs[k][0]);
                    	dr1 = dr1.substring(2, dr1.length());
                    	dr2 = dr2.substring(2, dr2.length());
                    	dr3 = dr3.substring(2, dr3.length());
                        // Each share key lists its own DR first and then the other two in index
                        // order: for ids a, b and c the keys are a+b+c, b+a+c and c+a+b.
                        id1 = secretPrefix + dr1 + dr2 + dr3;
                        id2 = secretPrefix + dr2 + dr1 + dr3;
                        id3 = secretPrefix + dr3 + dr1 + dr2;

                        System.out.println("checking secret: "+id1);
                        System.out.println(id2);
                        System.out.println(id3);

                        Utility.printByteArray(i+":", (byte[])secrets.get(id1));
                        Utility.printByteArray(j+":", (byte[])secrets.get(id2));
                        Utility.printByteArray(k+":", (byte[])secrets.get(id3));
                        
                        byte[] secret1 = (byte[])secrets.get(id1);
                        System.out.println(id1);
                        // Each share is decrypted by the recovery client of the DR it belongs to,
                        // with Le 0xF0.
                        secret1 = dcs[i].recoverSecret(secret1, le);
                        byte[] secret2 = (byte[])secrets.get(id2);
                        System.out.println(id2);
                        secret2 = dcs[j].recoverSecret(secret2, le);
                        byte[] secret3 = (byte[])secrets.get(id3);
                        System.out.println(id3);
                        secret3 = dcs[k].recoverSecret(secret3, le);

                        // XOR of the decrypted shares; xorArray sizes its result by the first
                        // argument and needs the second to be at least as long.
                        byte[] recover = xorArray(xorArray(secret1, secret2),secret3);
                        Utility.printByteArray("raw recovered mk (len: "+recover.length+")", recover);

                        
                        // The first byte of the XOR result is skipped, and the rest must start
                        // with the whole expected value.
                        if(Utility.arrayCompare(recover,1,  toBeRecovered, 0, toBeRecovered.length) != 0) {
                            System.out.println("uh oh - did not recover correctly: "+ i + ", " + j + ", " + k);
                            Utility.printByteArray(i+":", (byte[])secrets.get(id1));                            
                            Utility.printByteArray("decoded: ", secret1);
                            Utility.printByteArray(j+":", (byte[])secrets.get(id2));
                            Utility.printByteArray("decoded: ", secret2);
                            Utility.printByteArray(k+":", (byte[])secrets.get(id3));
                            Utility.printByteArray("decoded: ", secret3);
                            Utility.printByteArray("xor-ed: ", recover);
                            Utility.printByteArray("original data:", toBeRecovered);
                            recovered = false;
                        } else {
                            Utility.printByteArray("xor-ed: ", recover);
                            System.out.println(id1+" ok.");
                        }
                    }
                }
                // test recovery with only 2.
                if(threshold == 2) {
                    // Runs once per pair inside the j loop, with keys dr1+dr2 and dr2+dr1.
                    Utility.printByteArray("a id ", signedDRTKNPubs[i][0]);
                    Utility.printByteArray("b id ", signedDRTKNPubs[j][0]);
                    String dr1 = stringify(signedDRTKNPubs[i][0]);
                    String dr2 = stringify(signedDRTKNPubs[j][0]);
                    dr1 = dr1.substring(2, dr1.length());
                    dr2 = dr2.substring(2, dr2.length());
                    String id1 = secretPrefix + dr1 + dr2;
                    String id2 = secretPrefix + dr2 + dr1;
                    System.out.println("checking secret: "+id1);
                    Utility.printByteArray(i+":"+id1, (byte[])secrets.get(id1));
                    Utility.printByteArray(j+":"+id2, (byte[])secrets.get(id2));
                    System.out.println("le: "+le);
                    byte[] secret1 = (byte[])secrets.get(id1);
                    System.out.println(id1);
                    secret1 = dcs[i].recoverSecret(secret1, le);
                    byte[] secret2 = (byte[])secrets.get(id2);
                    System.out.println(id2);
                    secret2 = dcs[j].recoverSecret(secret2, le);

                    byte[] recover = xorArray(secret1, secret2);


                    // Same check as for triples: the result from index 1 against the whole
                    // expected value.
                    if(Utility.arrayCompare(recover,1,  toBeRecovered, 0, toBeRecovered.length) != 0) {
                        System.out.println("uh oh - did not recover correctly: "+ i + ", " + j);
                        Utility.printByteArray(i+":", (byte[])secrets.get(id1));
                        Utility.printByteArray("decoded: ", secret1);
                        Utility.printByteArray(j+":", (byte[])secrets.get(id2));
                        Utility.printByteArray("decoded: ", secret2);
                        Utility.printByteArray("xor-ed: ", recover);
                        Utility.printByteArray("master key:", toBeRecovered);
                        recovered = false;
                    } else {
                        Utility.printByteArray("xor-ed: ", recover);
                        System.out.println("secret "+id1+" recovered ok.");
                    }
                }
            }
		}
		// The result is true only if every checked set recovered correctly.
		if(recovered) {
			System.out.println("no errors in secret recovery.");
		} else {
			System.out.println("errors in reocvery!");
		}
		return recovered;
	}
	
	

	public boolean verifySecretRecoveryAKS(DataRecoveryClient[] dcs, HashMap secrets, byte[][][] signedDRTKNPubs) {
		// reconstruct the aks
		byte[] itknid = (byte[])secrets.get("crypto.itknid");
		
		if(currAKS == null) System.out.println("curr aks is null.");
		if(currAKS.length != 81) {
			System.out.println("aks length is incorrect? "+currAKS.length);
		}
		// The expected secret is the token id without its first byte, one byte holding the AKS
		// length, then the AKS; a 17-byte id and the 81-byte AKS give 16 + 1 + 81 = 98 bytes.
		int len = itknid.length-1;
		byte[] secret = new byte[len+1+currAKS.length];
		int offset = 0;
		System.arraycopy(itknid, 1, secret, offset, len);
		offset+=len;
		secret[offset] = (byte)currAKS.length;
		offset++;
		System.arraycopy(currAKS, 0, secret, offset, currAKS.length);
		
		// Uses the "ak" prefix that secretShare gave the auth key shares.
		return verifySecretRecovery(dcs, secrets, signedDRTKNPubs, "ak", secret);
	}

	public boolean verifySignature(byte[] data, byte[] sig) {
		System.out.println("verifying itkn signature");
		// Two commands: first P1 0x01, P2 0 with an explicit length byte, the data and Le 0, then
		// the same header with P2 set to 1 carrying the signature.
		byte[] header = new byte[4];
		header[0] = 0x04;
		header[1] = 0x10;
		header[2] = 0x01; // select key
		try {
			CommandAPDU cmd = new CommandAPDU(header.length + 1 + data.length + 1);
			cmd.append(header);
			cmd.append((byte)data.length);
			cmd.append(data);
			cmd.append((byte)0x00);

			ResponseAPDU resp = send(cmd);
			if(resp.sw()== 0x9000) {
				// verify step
				header[3] = 0x00 | 0x01; // verify
				// The signature is appended without a length byte, so it must start with its own,
				// as the length-prefixed result of sign does.
				cmd = new CommandAPDU(header.length + sig.length + 1);
				cmd.append(header);
				cmd.append(sig);
				cmd.append((byte)0x00);
				
				resp = send(cmd);
				// Success needs both status 0x9000 and a first reply byte of 1; anything else
				// falls through to false.
				if(resp.sw()==0x9000 && resp.getBuffer()[0]==(byte)0x1) {
					// we good.
					return true;
				}
			} else {
				System.out.println("bad resp from (verify) sign cmd!");
			}
		} catch(AppletCommException ex) {
			System.out.println("verify sign cmds failed: "+ex.getMessage());
			ex.printStackTrace();
		}
		return false;
	}

	public static byte[] xorArray(byte[] a, byte[] b) {
		// The result has a's length and reads b at every index, so b must be at least as long;
		// extra bytes of b are ignored.
		byte[] retval = new byte[a.length];
		for(int i = 0; i < retval.length; i++) {
			retval[i] = (byte)((int)a[i] ^ (int)b[i]);
		}
		return retval;
	}
}

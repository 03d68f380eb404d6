package com.brilevel.token.client.pcsc;

import com.brilevel.token.client.AppletCommException;
import com.brilevel.token.client.Utility;

public abstract class DataRecoveryClient extends LoginClient {

    public void cmdLineAuthenticate() {
        cmdLineAuthenticate("DRTKN - ");
    }

    /**
     * drid must hold at least 17 bytes: byte 0 is skipped and bytes 1 to 16 are copied. The length
     * byte is not checked against 16. A shorter array makes arraycopy throw. Result layout: 4
     * fixed bytes plus 16 id bytes, 20 bytes in all.
     */
    public static byte[] convertDrIdToCryptoHeaderId(byte[] drid) {
        //pad the drid to a 20-byte id
	byte[] retval = new byte[20];

        //first part is: 0x09, 0x00, 0x00, 0x00
	retval[0] = 0x09;
	retval[1] = 0x00;
	retval[2] = 0;
	retval[3] = 0;

        //next part is the drid (skipping its length byte)
	System.arraycopy(drid, 1, retval, 4, 16);

	return retval;
    }
    
    /**
     * Returns null on a communication error, not an empty string.
     */
    public String getCommentField() {
	try {
		byte[] buffer =  sendAPDU((byte)0x00,
					  (byte)0x34,
					  (byte)0xFF, // register
					  (byte)0x00, 
					  (byte)0xFF);
		// Byte 0 of the response is the text length and the text follows it. The bytes are decoded
		// with the platform default charset.
		return new String(buffer, 1, Client.unsignedByte(buffer[0]));
	}
	catch (AppletCommException ace) {
		System.err.println("get status error: "+ace.getMessage());
		ace.printStackTrace();
	}
	return null;
    }
    
    /**
     * Returns an empty array on failure, never null, so callers cannot tell failure apart by a
     * null check.
     */
    public byte[] getCryptoHeaderId() {
        try {
            return convertDrIdToCryptoHeaderId(chopByLength(getId()));
        }
        catch (AppletCommException ace) {
            System.out.println("could not get id for conversion: "+ace.getMessage());
            ace.printStackTrace();
            return new byte[0];
        }
    }

	/**
	 * Get the card's public key followed by the username.
	 * 
	 * @return the response without its status word, or null on failure
	 */
	public byte[] getPublicKey() {
		System.out.println("get dr public key (+user)...");
		try {
			byte[] buffer = sendAPDU(
					(byte) 0x00,
					(byte) 0x34, // INS
					(byte) 0xFD, // P1
					(byte) 0x00, // P2
					(byte) 0xA6 // Le
			);
			buffer = chopStatusWord(buffer);
			return buffer;
		} catch (Exception ex) {
			System.err.println("Exception caught in get pub key: "
					+ ex.getMessage());
			ex.printStackTrace();
		}
		return null;
	}
	/**
	 * Le 0xF0 asks for up to 240 bytes. Returns the length-prefixed payload, or null on any
	 * exception.
	 */
	public byte[] getShareKey() {
		try {
			byte[] buffer = sendAPDU(
					(byte) 0x00,
					(byte) 0x46, // INS
					(byte) 0x10, // P1
					(byte) 0x00, // P2
					(byte) 0xF0
				);

			buffer = chopByLength(buffer);

			return buffer;

		} catch (Exception ex) {
			System.err.println("Exception caught in getShareKey: "
							   + ex.getMessage());
			ex.printStackTrace();
		}
		return null;
	}

    /**
     * Get the card user's username
     * @return the card username, or null if the public key could not be read
     */
    
    public String getUser() {
	byte buffer[] = getPublicKey();
	if (buffer == null)
		return null;

	// The response holds three length-prefixed fields; the first two are skipped. Example: lengths
	// 0x40 and 0x03 give offset 65, then 69; the name length is read at 69 and the text starts at
	// 70.
	int offset = 1 + Client.unsignedByte(buffer[0]);
	offset += 1 + Client.unsignedByte(buffer[offset]);

	int len = Client.unsignedByte(buffer[offset]);
	offset +=1;
	return new String(buffer,offset, len);

    }

	public void loadUser() {
		loadUser("drcard", "DRTKN");
	}

    /**
     * Tries the current select first and the _OLD form only if that throws. Returns false only
     * when both fail.
     */
    public boolean manualSelect() {
        try {
            sendBytes(BrilevelCardServiceFactory.SELECT_DRTKN);
        }
        catch (AppletCommException ace) {
            System.err.println("manual select failed: "+ace.getMessage());
            try {
                sendBytes(BrilevelCardServiceFactory.SELECT_DRTKN_OLD);
            }
            catch (AppletCommException ace2) {
                System.err.println("both selects failed: "+ace2.getMessage());
                ace.printStackTrace();
		return false;
            }
        }
	return true;
    }

	/**
	 * Ask the card to recover the master key for a channel from the given
	 * encrypted secret.
	 * 
	 * @param encSecret
	 *            - encrypted secret
	 * @return null if failure
	 **/
	public byte[] recoverForChannel(byte[] encSecret)
			 {

		if(encSecret==null) { System.out.println("secret to recover is null"); return null; }

        // A short secret is only dumped; it is still sent to the card.
        if(encSecret.length < 76) {
			Utility.printByteArray("secret appears too small ("+encSecret.length+")", encSecret);
        }

		return recoverMK(encSecret, (byte)1);
	}
	/**
	 * Ask the card to recover the master key from the given encrypted secret.
	 * 
	 * @param encSecret
	 *            - encrypted secret
	 * @return null if failure
	 **/
	public byte[] recoverSecret(byte[] encSecret) {

		if(encSecret==null) { System.out.println("secret to recover is null"); return null; }

        // A short secret is only dumped; it is still sent to the card.
        if(encSecret.length < 76) {
			Utility.printByteArray("secret appears too small ("+encSecret.length+")", encSecret);
		}

		return recoverMK(encSecret);
	}

    /**
     * The default expected response length is 0xF0, 240 bytes.
     */
    public byte[] recoverSecretV103(byte[] encSecret) {
        return recoverSecretV103(encSecret, (byte)0xF0);
    }
    
	/**
	 * Ask the card to recover the master key from the given encrypted secret.
	 * A 130-byte secret is truncated to 128 bytes; any other length than 128
	 * is rejected.
	 * 
	 * @param encSecret
	 *            - encrypted secret
	 * @param mklen
	 *            - expected response length
	 * @return null if failure
	 **/
	public byte[] recoverSecretV103(byte[] encSecret, byte mklen) {

		if(encSecret==null) { System.out.println("uhoh secret to recover is null"); return null; }
		// Only the first 128 bytes of a 130-byte secret are kept. The caller's array is copied,
		// never changed.
		if(encSecret.length==130) {
			byte[] old = encSecret;
			encSecret = new byte[128];
			System.arraycopy(old, 0, encSecret, 0, encSecret.length);
		} else if (encSecret.length!=128) {
			System.out.println("uhoh secret is unexpected length: "+encSecret.length);
			return null;			
		}

		try {
			// Uses the silent path, so the command is not printed in full.
			byte[] retval = sendAPDUSilent((byte) 0x00,
					(byte) 0x38, // INS
					(byte) 0x00, // P1
					(byte) 0x00, // P2
					encSecret, 
					mklen);

			retval = chopByLength(retval);

			return retval;

		} catch (AppletCommException ace) {

			System.err.println("recover mk error: " + ace.getMessage());
			ace.printStackTrace();
		}
		return null;
     }

	public boolean setCommentField(String cf)  {
		// Null is stored as an empty comment.
		if(cf==null)
			cf = "";
		// The limit counts the bytes that getBytes produces, which the one-byte Lc must hold.
		if(cf.getBytes().length > 255)
			throw new ArrayIndexOutOfBoundsException("comment field at most 255 bytes");

		try {
			sendAPDU((byte)0x00,
						  (byte)0x34,
						  (byte)0xFE, // register
						  (byte)0x00,
						  cf.getBytes(),
						  (byte)1);
			// True means only that no communication error occurred.
			return true;
		}
		catch (AppletCommException ace) {
			System.err.println("set comment error: "+ace.getMessage());
			ace.printStackTrace();
		}
		return false;
    }

}

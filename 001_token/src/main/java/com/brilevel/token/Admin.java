package com.brilevel.token;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.KeyPair;
import javacard.security.RSAPrivateKey;
import javacard.security.RSAPublicKey;

import visa.openplatform.OPSystem;

public class Admin extends TokenSessionInitiator {

	public static final byte INS_AUTHENTICATE = (byte) 0x10;

	public static final byte P1_AUTH_USER = (byte) 0x00;
	public static final byte P1_AUTH_CHAL = (byte) 0x01;

	////////////////////////////////////////////
	// Crypto Variables
	////////////////////////////////////////////

	private KeyPair localKeyPair;
	private RSAPrivateKey localPrivKey;
	private RSAPublicKey localPubKey;

	// this is our private authentication key
	private KeyPair authKeyPair;
	private RSAPrivateKey authPrivKey;
	private RSAPublicKey authPubKey;

	// certificate for the local public key (generated during createLKeyPair)
	private byte [] localCert = new byte[129];

	// KeyPair Credentials
	private byte [] pkCredentials = new byte[283];
	// tempSpace for doing intermediate crypto operations
	private byte [] tempSpace = null;

	private byte [] sigspace = new byte[128];


	////////////////////////////////////////////
	// Access Variables
	////////////////////////////////////////////

	private AdminStateMachine appletState;

	// length-prefixed user/password as received in authenticate()
	private byte [] user = null;
	private byte [] password = null;
	private byte [] nonce0; // Token Challenge for authentication
	private byte [] salt = new byte[16]; // For hashing the credentials

	// offsets into the status return buffer
	public static final byte STATUS_OFFSET_APPLET_TYPE = (byte) 0;
	public static final byte STATUS_OFFSET_LOGGEDIN    = (byte) 1;
	public static final byte STATUS_OFFSET_ITKN_SESSION= (byte) 2;
	public static final byte STATUS_OFFSET_APPLET_STATE= (byte) 3;


	private Admin() {
		super((byte) 5);
	}

	// private constructor
	private Admin(byte[] buf, short off, byte blen) {
		super((byte) 5);

		// allocate arrays, init crypto keys, and init state machine
		tempSpace = new byte[256];
		this.aks = null;
		localKeyPair = new KeyPair(KeyPair.ALG_RSA, KeyPair.LENGTH_RSA_1024);
		localPubKey = null;
		localPrivKey = null;
		authKeyPair = new KeyPair(KeyPair.ALG_RSA, KeyPair.LENGTH_RSA_1024);
		authPubKey = null;
		authPrivKey = null;

		appletState = new AdminStateMachine();

		nonce0 = JCSystem.makeTransientByteArray((short) 16, JCSystem.CLEAR_ON_DESELECT);
		user = JCSystem.makeTransientByteArray((short) 33, JCSystem.CLEAR_ON_DESELECT);
		password = JCSystem.makeTransientByteArray((short) 33, JCSystem.CLEAR_ON_DESELECT);

		// register the applet with the token system:
		register(buf, (short) (off + 1), buf[off]);
	} // end private Admin() constructor


	// authenticate
	public void authenticate(APDU apdu) {
		apdu.setIncomingAndReceive();

		byte [] apduBuf = apdu.getBuffer();
		byte mode = apduBuf[2];
		if (mode == P1_AUTH_USER) {
			// length-prefixed user at offset 5,
			// followed by length-prefixed password
			short usize = (short)(0xFF & apduBuf[5]);
			short offset = (short) (5 + 1 + usize);
			short psize = (short)(0xFF & apduBuf[offset]);
			
			if (usize > 32 || usize == 0) {
				// error invalid user length
				super.userAuth.transition((short) 0);
				ISOException.throwIt((short) 0x9002);
			}
			if (psize > 32 || psize== 0) {
				// error invalid password length
				super.userAuth.transition((short) 0);
				ISOException.throwIt((short) 0x9001);				
			}
			usize ++;
			Util.arrayCopyNonAtomic(apduBuf, (short) 5, user, (short) 0, usize);
			psize++;
			Util.arrayCopyNonAtomic(apduBuf, offset, password, (short) 0, psize);			
			super.userAuth.transition((short) 1);
		} else if (mode == P1_AUTH_CHAL) {
			if (super.userAuth.getCurrentState() != 1) {
				// wrong incoming state.  wrong authentication status
				ISOException.throwIt((short) 0x6982);
			}
			if ((short)(0xFF & apduBuf[4]) < 165) {
				// error incoming data size is too small
				ISOException.throwIt((short) 0x6984);
			}

			// 20-byte hash, 1-byte mailbox id, 128-byte encrypted block, 16-byte salt
			short offset = 5;
			Util.arrayCopyNonAtomic(apduBuf, offset, sigspace, (short) 0, (short) 20);
			offset += 20;
			byte bmId = apduBuf[offset];
			offset++;
			short size = rsaDecrypt(apduBuf, offset, (short) 128, localPrivKey, tempSpace, (short)0, (short) tempSpace.length);
			Util.arrayCopyNonAtomic(apduBuf, offset, nonce0, (short) 0, (short) 16);
			byte encBmId = apduBuf[(short) (offset+16)];
			SecureApplet.md.doFinal(apduBuf, offset, (short) 16, apduBuf, offset);
			if (Util.arrayCompare(sigspace, (short) 0, apduBuf, offset, (short) 20) != 0 || bmId != encBmId) {
				zeroVolatile(nonce0,(short)0,(short) 16);
				ISOException.throwIt((short) 0x6982);
			}
			
			offset += 128;	
			Util.arrayCopyNonAtomic(apduBuf, offset, salt, (short) 0, (short) 16);
		
			// lay out user, password and salt, then hash password and salt in place
			offset = 0;
			size = (short)(0xFF & user[0]);
			Util.arrayCopyNonAtomic(user, (short) 1, apduBuf, offset, size);
			offset+=size;
			short hashStart = offset;
			size = (short)(0xFF & password[0]);
			Util.arrayCopyNonAtomic(password, (short) 1, apduBuf, offset, size);
			offset+=size;
			size+=16;
			Util.arrayCopyNonAtomic(salt, (short) 0, apduBuf, offset, (short) 16);
			SecureApplet.md.doFinal(apduBuf, hashStart, size, apduBuf, hashStart);

			// compute the login response over user and hash, written at offset 128
			size = hmac(nonce0, (short) 0, (short) 16, apduBuf, (short) (0), (short) (hashStart + 20), apduBuf, (short) 128, tempSpace, (short) 0, (short) tempSpace.length);

			// send the response
			apdu.setOutgoingAndSend((short) 128, size);
			super.userAuth.reset();

			// clear nonce/user/password from ram for security reasons
			zeroVolatile(nonce0,(short)0,(short) 16);
			zeroVolatile(user,(short)0,(short)33);
			zeroVolatile(password,(short)0,(short)33);
		} else {
			ISOException.throwIt((short) 0x6B00);
		}
	}


	void createLKeyPair(APDU apdu) {
		try {
		byte[] buf = apdu.getBuffer();
		apdu.setIncomingAndReceive(); // ignore possibility of data passed in
		if (localPrivKey == null) {
			// generate a new local key pair
			createKeyPair(localKeyPair,null,null);

			localPubKey = (RSAPublicKey) localKeyPair.getPublic();
			
			// sign the public key credentials into a new certificate
			short offset = 0;
			offset += sendPub(localPubKey, pkCredentials, offset);
			offset += sendCertInfo(pkCredentials,offset);
			asymSign(pkCredentials,(short)0,offset,localCert,(short)1, authPrivKey, tempSpace, (short) 0, (short) tempSpace.length);
			localCert[0] = (byte) 0x80;

			// keep the new local private key
			localPrivKey = (RSAPrivateKey) localKeyPair.getPrivate();

			buf[0] = 1;	// means we created a local key
		} else {
			buf[0] = 0; // means we already have a local key
		}

		// return status
		apdu.setOutgoingAndSend((short) 0, (short) 1);
		} catch (ISOException e) {
			this.appletState.transition((short) 1);
			throw e;
		}
		this.appletState.transition((short) 0);
	}

	void debugReset(APDU apdu) {
		apdu.setIncomingAndReceive(); // ignore data passed in
		if ((localPrivKey != null)) {
			localPrivKey.clearKey();
			localPrivKey = null;
		}
		if ((localPubKey != null)) {
			localPubKey.clearKey();
			localPubKey = null;
		}
		super.debugReset();
		this.appletState.reset();
		ISOException.throwIt((short) 0x9000);
	}

	public void deselect() {
		super.deselect();
	} // end deselect()

	short getStatus(byte[] apduBuf, short start) {
		// P1 selects which status item is returned
		byte mode = apduBuf[2];
		short offset = start;
		if (mode == 1) {
			// return the cert info, prefixed by its length
			apduBuf[0] = (byte) sendCertInfo(apduBuf, (short) 1);
			return (short) (1 + apduBuf[0]);
		} else if (mode == 2) {
			// return the authentication public key and cert info, prefixed by their length
			offset++;
			offset += sendPub(authPubKey,apduBuf,offset);
			offset += sendCertInfo(apduBuf,offset);
			apduBuf[start] = (byte) (offset - start - 1);
			return (short) (offset - start);
		} else if (mode == 3) {
			// return the application certificate
			offset = sendCert(apduBuf,start);
			return offset;
		} else if (mode == 16) {
			// return the local token public key
			if ((localPubKey != null)&&(localPubKey.isInitialized())) {
				offset++;
				offset += sendPub(localPubKey,apduBuf,offset);
				offset += sendCertInfo(apduBuf,offset);
				apduBuf[start] = (byte) (offset - start - 1);
				return (short) (offset - start);
			} else ISOException.throwIt((short) 0x6985);
		} else if (mode == 17) {
			// return the local public key certificate
			if ((localPubKey != null)&&(localPubKey.isInitialized())) {
				Util.arrayCopyNonAtomic(localCert,(short)0,apduBuf,start,(short)129);
				return (short)129;
			} else ISOException.throwIt((short) 0x6985);
		} else if (mode == 48) {
			offset=start;
			Util.arrayCopyNonAtomic(SecureApplet.manuString,(short)0,apduBuf,start,(short)128);
			return (short)(1+(short)(0xFF&SecureApplet.manuString[0]));
		} else {
			offset=start;
			apduBuf[offset] = (byte) 5;
			++offset;
			apduBuf[offset] = userAuth.getCurrentState();
			++offset;
			apduBuf[offset] = (byte)0;
			++offset;
			apduBuf[offset] = appletState.getCurrentState();
			++offset;
			return 4;
		}
		return 0;

	} // end getStatus()

	public static void install(byte[] buf, short off, byte blen) {
		// create a new instance of ourself
		new Admin(buf, off, blen);
	}

	void manufacture(APDU apdu) {
		byte [] apduBuf = apdu.getBuffer();
		apdu.setIncomingAndReceive();
		short status = 0;
		byte mode = apduBuf[2];
		byte p2 = apduBuf[3];
		switch(mode) {	
		
		case 0:
			// check if we already have an authentication key pair
			if (authPrivKey == null) {
				// generate a new authentication keypair
				createKeyPair(authKeyPair, pkCredentials, tempSpace);
				authPubKey = (RSAPublicKey) authKeyPair.getPublic();
				authPrivKey = (RSAPrivateKey) authKeyPair.getPrivate();
			}
			// else we already generated one
			break;
		case 2:
			// receive the public key, allowed only once
			status = 1;
			if (brilevelPubKey.isInitialized()) {
				apduBuf[0] = 0; // not successful, one not allowed
				break; // break early
			}
			receivePub(apduBuf,(short) 5,brilevelPubKey);
			apduBuf[0] = 1; // everything seems to be ok
			break;
		case 3:
			// store the certificate and verify it against our authentication credentials
			Util.arrayCopyNonAtomic(apduBuf,(short)4,brilevelCert,(short)0,(short)129);
			status = sendPub(authPubKey,apduBuf,(short)0);
			status += sendCertInfo(apduBuf,status);
			byte atype = verifyBrilevelCert(apduBuf,(short) 0,status,brilevelCert,(short)1, (short) 128, null, tempSpace, (short) 0, (short) tempSpace.length);
			if (atype != 5) {
				apduBuf[0] = 0;
			} else {
				apduBuf[0] = 1;
			}
			status = 1;
			// ATR historical bytes: vendor name followed by 5 bytes of cert info
			short offset = 1;
			apduBuf[offset] = (byte)'V'; offset++;
			apduBuf[offset] = (byte)'a'; offset++;
			apduBuf[offset] = (byte)'l'; offset++;
			apduBuf[offset] = (byte)'d'; offset++;
			apduBuf[offset] = (byte)'o'; offset++;
			Util.arrayCopyNonAtomic(certInfo,(short)17,apduBuf,offset,(short)5);
			offset += 5;
			OPSystem.setATRHistBytes(apduBuf,(short)(1),(byte)(offset-1));
			break;
		case 4:
			// store the length-prefixed manufacturer string
			status = (short) (0xFF&apduBuf[4]);
			if ((short)(status+1) > 128)
				ISOException.throwIt((short) 0x6700);
			status++;
			Util.arrayCopyNonAtomic(apduBuf,(short)4,SecureApplet.manuString,(short)0,status);
			status = 0;
			break;
		default:
			ISOException.throwIt((short) 0x6B00);
		}
		if (status > 0) {
			apdu.setOutgoingAndSend((short) 0, status);
		}
	}

	// dispatch incoming APDUs
	public void process(APDU apdu) throws ISOException {
		byte [] apduBuf = apdu.getBuffer();
		byte cla = (byte) (apduBuf[0] & ~4);
		byte ins = apduBuf[1];
		// handle class 0 messages (bit 0x04 masked out)
		if (cla == 0) {
			if (ins == 52) {
				getStatus(apdu);
				return;
			}
			byte astate = appletState.getCurrentState();
			if (ins == INS_AUTHENTICATE) {
				if (astate != 1) {
					authenticate(apdu);
				} else {
					// wrong applet state
					ISOException.throwIt((short) 0x6985);
				}
				return;
			}
			if (ins == 4) {
				debugReset(apdu);
				return;
			} 
			if (ins == (byte) 0xA4) {
				processSelect(apdu);
				return;
			} 
			if (ins == 36) {
				// make new key pair
				this.createLKeyPair(apdu);
				return;
			} 
			if ((ins == 84) && (astate == 1)) {
				// manufacture the token (add keys and certs)
				manufacture(apdu);
				return;
			} 
			ISOException.throwIt((short) 0x6D00);
		} else ISOException.throwIt((short) 0x6E00);
	}


	public boolean select() {
		super.select();
		return true;
	}
}

package com.brilevel.token;

import javacard.framework.APDU;
import javacard.framework.JCSystem;
import javacard.framework.Util;

public abstract class TokenSessionReceiver
	extends SecureApplet
{
	protected ReceiverSessionStateMachine drtknSession = new ReceiverSessionStateMachine();

	protected byte[] tokenDerivedData;
	protected byte[] tokenSession;
	protected byte[] tokenMacSessKey;
	protected byte[] tokenPrevMAC;

	// persistent info (between sessions)
	protected byte[] tokenAks = null;
	protected short tokenAksOffset = 0;
	protected byte tokenKeySetVersion;

	protected boolean updatingMTKN;

	protected TokenSessionReceiver(byte type) {
		super(type);

		tokenDerivedData = JCSystem.makeTransientByteArray((short) 32,
				JCSystem.CLEAR_ON_DESELECT);
		tokenSession = JCSystem.makeTransientByteArray((short) 16,
				JCSystem.CLEAR_ON_DESELECT);
		tokenMacSessKey = JCSystem.makeTransientByteArray((short) 16,
				JCSystem.CLEAR_ON_DESELECT);
		tokenPrevMAC = JCSystem.makeTransientByteArray((short) 8,
				JCSystem.CLEAR_ON_DESELECT);

		tokenKeySetVersion = 0;
	}


	void debugReset() {
		resetTokenSession();
		super.debugReset();
	}


	public void deselect() {
		resetTokenSession();
		super.deselect();
	}


	protected void resetTokenSession() {
		drtknSession.reset();
		Util.arrayFillNonAtomic(tokenDerivedData, (short) 0, (short) 16,
				(byte) 0);
		Util.arrayFillNonAtomic(tokenSession, (short)0, (short) 16, (byte) 0);
		Util.arrayFillNonAtomic(tokenMacSessKey, (short)0, (short) 16, (byte) 0);
		Util.arrayFillNonAtomic(tokenPrevMAC, (short)0, (short) 8, (byte) 0);
		// tokenAks is left untouched
	}


	public boolean select() {
		resetTokenSession();
		return super.select();
	}

	// append 16 bytes of AKS and the key version to a buffer, and
	// return the number appended
	short sendAKS(byte[] buffer, short offset,
			byte[] keyhandle, short keyOff, byte keyversion) {
		return sendAKS(buffer, offset, keyhandle, keyOff, keyversion,
				(short) 16);
	}


	// append keylength bytes of AKS and the key version to a buffer, and return the
	// number appended
	short sendAKS(byte[] buffer, short offset,
			byte[] keyhandle, short keyOff, byte keyversion, short keylength) {
		// now copy the key into the response buffer
		Util.arrayCopyNonAtomic(keyhandle, keyOff,
				buffer, offset, keylength);
		offset += keylength;
		buffer[offset] = keyversion;

		return (short)(keylength + 1);
	}

	
	public short sendUserLogin(byte[] userlogin, short offset,
			byte[] outbuffer, short outStart) {

		short len = (short)(0xff & userlogin[offset]); // user length
		offset++;
		short outOffset = (short) (outStart + 1);
		outbuffer[outOffset] = (byte) len;
		outOffset++;
		Util.arrayCopyNonAtomic(userlogin, offset, outbuffer,
				outOffset, len);
		offset += len;
		outOffset += len;
		len = (short)(0xff & userlogin[offset]); // password length
		offset++;
		outbuffer[outOffset] = (byte) len;
		outOffset++;
		Util.arrayCopyNonAtomic(userlogin, offset, outbuffer,
				outOffset, len);
		len += (short)(2 + (0xff & outbuffer[(short)(outStart + 1)])); // with the two length bytes
		outbuffer[outStart] = (byte) len;
		return (short) (len + 1);
	}


	// Verify the mac of an APDU with the token session keys.
	boolean tokenMacVerify(byte[] buffer) {
		return verifyApduMac(buffer, tokenMacSessKey, tokenPrevMAC);
	}


	// Unwraps a mac'ed and/or encrypted APDU with the token session keys.
	byte[] tokenUnwrap(APDU apdu) {
		return unwrap(apdu, tokenSession, tokenMacSessKey,
				tokenPrevMAC);
	}


	// Wraps a message with the token session keys.
	protected short tokenWrap(byte[] buffer, short offset, short len) {
		return wrap(buffer, offset, len, tokenSession,
				tokenMacSessKey, tokenPrevMAC);
	}

}

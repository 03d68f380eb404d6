package com.brilevel.token;

import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.MessageDigest;

public abstract class TokenSessionInitiator extends SecureApplet {
	public final static byte INS_CREATE_INIT = (byte) 0x20;
	public final static byte INS_CREATE_EXTAUTH = (byte) 0x22;

	public final static byte CREATE_INIT_UPDATE_LE = (byte) 0x1e;
	public final static byte CREATE_EXT_AUTH_LE = (byte) 0x00;

	public static final short SW_PASSWORD_INCORRECT = (short)  0x9001;
	public static final short SW_USER_UNKNOWN = (short) 0x9002;

	// user and user-password login support
	public static final byte MAX_USERLENGTH = 32;
	public static final byte DIGEST_LENGTH = 20;

	protected UserAuthorizationStateMachine userAuth = new UserAuthorizationStateMachine();
	protected InitiatorSessionStateMachine tokenSessionState = new InitiatorSessionStateMachine();
	protected byte[] user = new byte[MAX_USERLENGTH];
	protected byte userLength;
	private   byte[] pwdigest = new byte[DIGEST_LENGTH];

	protected static MessageDigest digest;

	// session state
	protected byte[] tokenDerivedData = null;
	protected byte[] tokenSession = null;
	protected byte[] tokenMacSessKey = null;
	protected byte[] tokenPrevMAC = null;

	// persistent information
	protected byte[] tokenAks = null;
	protected short tokenAksOffset = 0;
	protected byte tokenKeySetVersion = 0;

	
	protected TokenSessionInitiator(byte type) {
		super(type);
		digest = MessageDigest.getInstance(MessageDigest.ALG_SHA, false);
	}

	public void authenticate(APDU apdu) {
		byte[] apduBuffer = apdu.getBuffer();
		// data is: <user length><user><password length><password>
		apdu.setIncomingAndReceive();
		short retcode = authenticate(apduBuffer);
		if (retcode != ISO7816.SW_NO_ERROR) {
			userAuth.transition(UserAuthorizationStateMachine.TRANS_AUTH_INCORRECT);
			ISOException.throwIt(retcode);
		} else {
			userAuth.transition(UserAuthorizationStateMachine.TRANS_AUTH_CORRECT);
		}
	}


	protected short authenticate(byte[] apduBuffer) {
		short userLength = (short) (0xff & apduBuffer[5]);
		short offPwd = (short) (6 + userLength);

		// if either the user or the password is too large, fail instantly
		if (userLength > MAX_USERLENGTH ||
				(short)(0xff & apduBuffer[offPwd]) > MAX_USERLENGTH) {
			return ISO7816.SW_WRONG_LENGTH;
		}

		// test the user line for name
		if (userLength != this.userLength) {
			return SW_USER_UNKNOWN;
		}
		if (Util.arrayCompare(apduBuffer, (short) 6, user, (short) 0, userLength) != 0) {
			return SW_USER_UNKNOWN;
		}
		userLength = (short) (0xff & apduBuffer[offPwd]);
		apduBuffer[offPwd] = 0;
		// digest user and password, writing the result over the password
		digest.reset();
		userLength = digest.doFinal(apduBuffer, (short) 6,
				(short)(offPwd + userLength - 5), apduBuffer, offPwd);
		// this really shouldn't happen
		if (userLength != DIGEST_LENGTH) {
			return (short)(ISO7816.SW_WRONG_LENGTH + userLength);
		}
		if (!digestEquals(apduBuffer, offPwd, pwdigest, (short) 0, DIGEST_LENGTH)) {
			return SW_PASSWORD_INCORRECT;
		}
		return ISO7816.SW_NO_ERROR;
	}

	// compares two byte ranges without stopping at the first difference
	private static boolean digestEquals(byte[] a, short aOff, byte[] b, short bOff, short len) {
		byte diff = 0;
		for (short i = 0; i < len; i++) {
			diff |= (byte) (a[(short) (aOff + i)] ^ b[(short) (bOff + i)]);
		}
		return diff == 0;
	}

	// Credentials computed, written into the output buffer. Returns the length written.
	protected short createExtAuth(byte[] apduBuffer, short offset) {

		short offOut = (short)(offset + 12);
		short challengeOff = offOut;

		// create the session from the token's information
		createSession(tokenAks, tokenAksOffset,
				null, (short) 0, apduBuffer, offOut, tokenDerivedData, (short) 0, // NB NOTE NO APP DATA
				tokenSession, (short) 0);
		offOut += 8;

		// move the 8 bytes following the challenge up past the pad
		Util.arrayCopyNonAtomic(apduBuffer, offOut,
				apduBuffer, (short)(offOut + PAD.length), (short) 8);

		offOut = (short)(challengeOff - 4);
		// put the derived data bytes 4-7 and 12-15 in front of the challenge
		Util.arrayCopyNonAtomic(tokenDerivedData, (short) 0x0c,
				apduBuffer, offOut, (short) 0x04);
		offOut -= 4;
		Util.arrayCopyNonAtomic(tokenDerivedData, (short) 0x04,
				apduBuffer, offOut, (short) 0x04);

		// account for the pad, and then verify the received mac
		short bytesToMac = (short) 16;
		bytesToMac += padForMAC(apduBuffer, offOut, bytesToMac);
		if (!macVerify(apduBuffer, offOut, bytesToMac,
				tokenSession, apduBuffer, (short)(offOut + bytesToMac)) ) {
			ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
		}
		offOut = offset;

		Util.arrayCopyNonAtomic(tokenDerivedData, (short) 8,
				apduBuffer, offOut, (short) 4);
		offOut += 4;
		Util.arrayCopyNonAtomic(tokenDerivedData, (short) 0,
				apduBuffer, offOut, (short) 4);
		offOut += 4;
		Util.arrayCopyNonAtomic(tokenDerivedData, (short) 4,
				apduBuffer, offOut, (short) 4);
		offOut += 4;
		Util.arrayCopyNonAtomic(tokenDerivedData, (short) 12,
				apduBuffer, offOut, (short) 4);
		offOut += 4;

		offOut -= offset;
		offOut += padForMAC(apduBuffer, offset, offOut);

		Util.arrayCopyNonAtomic(tokenSession, (short) 0,
				tokenMacSessKey, (short) 0, (short) 16);
		macBuffer(apduBuffer, offset, offOut, null, (short) 0,
				tokenMacSessKey, apduBuffer, offset);

		return 8;
	}

	// Constructs an INIT_UPDATE
	// message. It is assumed that the input buffer provided is big enough for the
	// output.
	protected short createInitMessage(byte[] apduBuffer, short offset) {
		// hard-reset the session
		resetTokenSession();

		if (tokenAks == null) {
			ISOException.throwIt(ISO7816.SW_RECORD_NOT_FOUND);
		}

		// random: bytes 4-7
		getRandom(tokenDerivedData, (short) (4),
				(short) 4);
		// random: bytes 12-15
		getRandom(tokenDerivedData, (short)(4 + 8),
				(short) 4);

		// copy the data to the buffer
		Util.arrayCopyNonAtomic(tokenDerivedData, (short) (4),
				apduBuffer, offset, (short) 4);
		offset += 4;
		Util.arrayCopyNonAtomic(tokenDerivedData, (short) (12),
				apduBuffer, offset, (short) 4);
		offset += 4;
		return (short) 8;
	}

	void debugReset() {
		resetTokenSession();
		super.debugReset();
	}

	public void deselect() {
		resetTokenSession();
		super.deselect();
	}

	protected void macTknBuffer(byte[] buffer, short offset, short macLen,
			byte[] outBuffer, short outOffset) {
		macBuffer(buffer, offset, macLen, null, (short)0,
				tokenMacSessKey, outBuffer, outOffset);
		Util.arrayCopyNonAtomic(outBuffer, outOffset, tokenPrevMAC, (short) 0,
				(short) 8);
	}

	protected void resetTokenSession() {
		tokenSessionState.reset();
		if (tokenDerivedData != null) {
			Util.arrayFillNonAtomic(tokenDerivedData, (short) 0, (short) 16,
					(byte) 0);
			Util.arrayFillNonAtomic(tokenSession, (short)0, (short) 16, (byte) 0);
			Util.arrayFillNonAtomic(tokenMacSessKey, (short)0, (short) 16, (byte) 0);
			Util.arrayFillNonAtomic(tokenPrevMAC, (short) 0, (short) 8, (byte) 0);
		}
		// tokenAks is left untouched
	}

	public boolean select() {
		resetTokenSession();
		userAuth.reset();
		return super.select();
	}


	protected short tokenMacWrap(byte[] buffer, short offWrap, short lenWrap) {
		return macwrap(buffer, offWrap, lenWrap, tokenMacSessKey, tokenPrevMAC);
	}

	// Unwraps an incoming message with the token session keys.
	protected byte[] tokenUnwrap(APDU apdu) {
		return unwrap(apdu, tokenSession, tokenMacSessKey,
				tokenPrevMAC);
	}


	protected short tokenWrap(byte[] buffer, short offset, short len) {
		short msgSize = wrap(buffer, offset, len,
				tokenSession, tokenMacSessKey, tokenPrevMAC);
		return msgSize;
	}

	public void updateUserLogin(APDU apdu) {
	
		byte[] apduBuffer = apdu.getBuffer();
		// data is: <user length><user><password length><password>
		apdu.setIncomingAndReceive();
		JCSystem.beginTransaction();
		short retcode = updateUserLogin(apduBuffer);
		if (retcode != ISO7816.SW_NO_ERROR) {
			ISOException.throwIt(retcode);
			JCSystem.abortTransaction();
		} else {
			JCSystem.commitTransaction();
		}
	}


	protected short updateUserLogin(byte[] apduBuffer) {
		short userLength = (short)(apduBuffer[5] & 0xff); // NB: this happened to work out
		short offPwd = (short) (6 + userLength);

		// part one: read the password length and digest the user and password
		userLength = (short)(0xff & apduBuffer[offPwd]);

		if (userLength > MAX_USERLENGTH) {
			return (short)(ISO7816.SW_WRONG_LENGTH + userLength);
		}

		// Compute the digest, writing the result over the password
		apduBuffer[offPwd] = 0;
		digest.reset();
		userLength = digest.doFinal(apduBuffer, (short) 6,
				(short)(offPwd + userLength - 5), apduBuffer, offPwd);
		// this really shouldn't happen
		if (userLength != DIGEST_LENGTH) {
			return (short)(ISO7816.SW_WRONG_LENGTH + userLength);
		}

		// part two: decode user name and test for legality
		this.userLength = apduBuffer[5];
		if (this.userLength > MAX_USERLENGTH) {
			return ISO7816.SW_WRONG_LENGTH;
		}
		Util.arrayCopy(apduBuffer, (short) 6, user, (short) 0, (short) this.userLength);

		// now copy the digested password into persistent storage
		Util.arrayCopy(apduBuffer, offPwd, pwdigest, (short) 0,
				DIGEST_LENGTH);
		return ISO7816.SW_NO_ERROR;
	}

}

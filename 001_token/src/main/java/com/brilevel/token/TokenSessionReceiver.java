/*
 * Abstract applet base that keeps a token session's transient buffers and state machine, and wipes
 * them on select, deselect and debug reset. tokenUnwrap and tokenWrap pass these buffers and the
 * sequence byte to the superclass unwrapAES and wrapAES. A failed unwrap clears the whole session,
 * so a new session has to be set up before the next wrapped command. The sendAKS helpers write a
 * key followed by its version byte into an output buffer.
 */
package com.brilevel.token;

import javacard.framework.APDU;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;

public abstract class TokenSessionReceiver extends SecureApplet {

	protected ReceiverSessionStateMachine drtknSession = new ReceiverSessionStateMachine();
	
	protected byte tokenDerivedData[];
	protected byte tokenSession[];
	protected byte tokenMacSessKey[];
	protected byte tokenPrevMAC[];
	/**
	 * A plain persistent array, not transient, so neither deselect nor resetTokenSession clears
	 * it.
	 */
	protected byte tokenSeq[] = new byte[1];
	protected byte tokenMotherKey[] = null;
	protected byte tokenKey[] = null;
	protected byte derivingId[] = null;
	
	protected TokenSessionReceiver(byte tokenType) {
		super(tokenType);

		// Cleared by the runtime on deselect; these sizes (32, 32, 20, 16) must match the lengths
		// zeroed in resetTokenSession.
		tokenDerivedData = JCSystem.makeTransientByteArray((short) 32, JCSystem.CLEAR_ON_DESELECT);
		tokenSession = JCSystem.makeTransientByteArray((short) 32, JCSystem.CLEAR_ON_DESELECT);
		tokenMacSessKey = JCSystem.makeTransientByteArray((short) 20, JCSystem.CLEAR_ON_DESELECT);
		tokenPrevMAC = JCSystem.makeTransientByteArray((short) 16, JCSystem.CLEAR_ON_DESELECT);
	}
	
	void debugReset() {
		resetTokenSession();
		super.debugReset();
	}

	public void deselect()
	{
		resetTokenSession();
		super.deselect();
	}
	
	/**
	 * The state machine is always reset, but the buffers are zeroed only when all four exist.
	 */
	protected void resetTokenSession() {
		drtknSession.reset();
		if (tokenDerivedData != null && tokenSession != null && tokenMacSessKey != null && tokenPrevMAC != null) {
			zeroVolatile(tokenDerivedData, (short) 0, (short) 32);
			zeroVolatile(tokenSession, (short) 0, (short) 32);
			zeroVolatile(tokenMacSessKey, (short) 0, (short) 20);
			zeroVolatile(tokenPrevMAC, (short) 0, (short) 16);
		}
	}

	public boolean select()
	{
		resetTokenSession();
		return super.select();	
	}
	

	/**
	 * Writes a 16 byte key followed by its version byte.
	 * @return	number of bytes written.
	 */
	short sendAKS(byte buffer[], short boff, byte []aks, short aksOff, byte version) {
		return sendAKS(buffer, boff, aks, aksOff, version, (short) 16);
	}
	
	
	/**
	 * Writes the key followed by its version byte.
	 * @return	number of bytes written.
	 */
	short sendAKS(byte buffer[], short boff, byte []aks, short aksOff, byte version, short keylength) {
		// E.g. keylength 16 at boff 5 fills offsets 5 to 20, puts the version at 21 and returns
		// 17; the caller must leave keylength+1 bytes free from boff.
		Util.arrayCopyNonAtomic(aks, aksOff, buffer, boff, keylength);
		boff += keylength;
		buffer[boff] = version;
		return (short) (keylength + 1);
	}
	


	/**
	 * Any ISOException from unwrapping wipes the session state and is then rethrown unchanged.
	 */
	byte[] tokenUnwrap(APDU apdu, byte []tempSpace, short tOff, short tLen) {
		try {
			return unwrapAES(apdu, tokenSession, tokenMacSessKey, tokenPrevMAC, tokenSeq, tokenDerivedData, tempSpace, tOff, tLen);
		} catch (ISOException e) {
			resetTokenSession();				// does not assign userLogin stuff.
			throw e;
		}
	}

	protected short tokenWrap(byte[]buffer, short boff, byte[] temp, short tOff, short tLen) {
		// Shares the same key, MAC chain and sequence buffers as tokenUnwrap, plus the session
		// state machine.
		return wrapAES(buffer, boff, tokenSession, tokenMacSessKey, tokenPrevMAC, tokenSeq, drtknSession, temp, tOff, tLen);
	}
}

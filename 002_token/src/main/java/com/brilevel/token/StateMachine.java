package com.brilevel.token;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;

// This is a class for managing a generic state machine
public abstract class StateMachine {
	public short NUM_TRANS;
	public byte[] translist;
	public short errorTrans;

	protected byte currentState;

	public final static byte BAD_STATE = -1;

	public byte getCurrentState() {
		return currentState;
	}

	public abstract void reset();

	// this is how you transition to a new state
	public byte transition(short t) {
		if (t >= NUM_TRANS || t < 0) {
			ISOException.throwIt(ISO7816.SW_DATA_INVALID);
		}
		byte oldstate = currentState;
		currentState = translist[(short)(currentState*NUM_TRANS + t)];
		if (currentState == BAD_STATE) {
			if (JCSystem.getTransactionDepth() != 0) {
				// the exception aborts the open transaction and the state change with it
				currentState = oldstate;
				JCSystem.abortTransaction();
			} else {
				currentState = translist[(short)(oldstate*NUM_TRANS + errorTrans)];
			}
			// thrown an exception
			ISOException.throwIt((short) 0x6F50);
		}
		return currentState;
	}
}

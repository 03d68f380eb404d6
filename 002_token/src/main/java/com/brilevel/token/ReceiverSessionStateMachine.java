/*
 * A three-state session tracker for the receiving side that can be paired with a second instance
 * through setCouple. Its own transition override steps through TRANSITIONS, sends any rejected
 * step back to STATE_CLOSED, and on an accepted step closes the paired session.
 */
package com.brilevel.token;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;

public class ReceiverSessionStateMachine
	extends StateMachine
{
	// state machine definitions for the Receiver
	public static final byte STATE_CLOSED = 0;
	public static final byte STATE_ESTABLISHING = 1;
	public static final byte STATE_OPEN = 2;
	public static final byte BAD_STATE = -1;

	public static final byte TRANS_INIT_UPDATE = 0;
	public static final byte TRANS_EXT_AUTH_BAD = 1;
	public static final byte TRANS_EXT_AUTH_OK = 2;
	public static final byte TRANS_IU_LOADDATA = 3;
	public static final byte TRANS_ERROR = 4;

	public static final byte START_STATE = STATE_CLOSED;
	/**
	 * Each state has five columns; for example, STATE_ESTABLISHING (1) with TRANS_EXT_AUTH_OK (2)
	 * reads index 7, which is STATE_OPEN.
	 */
	public static final byte[] TRANSITIONS = {
	STATE_ESTABLISHING, BAD_STATE, BAD_STATE, STATE_CLOSED, STATE_CLOSED,
	STATE_ESTABLISHING, STATE_ESTABLISHING, STATE_OPEN, STATE_CLOSED, STATE_CLOSED,
	STATE_ESTABLISHING, BAD_STATE, BAD_STATE, STATE_CLOSED, STATE_CLOSED
	};

	protected ReceiverSessionStateMachine twin = null;
	
	public ReceiverSessionStateMachine() {
		NUM_TRANS = 5;
		translist = TRANSITIONS;
		errorTrans = TRANS_ERROR;
		reset();
	}

	public void reset() {
		currentState = START_STATE;
	}

	/**
	 * The link is set both ways, so a transition on either machine resets the other.
	 */
	public void setCouple(ReceiverSessionStateMachine that) {
		twin = that;
		that.twin = this;
	}

	// over-ridden so that a successful transition closes the coupled session
	public byte transition(short t) {
		if (t > NUM_TRANS || t < 0) {
			ISOException.throwIt(ISO7816.SW_DATA_INVALID);
		}
		currentState = TRANSITIONS[(short)(currentState*NUM_TRANS + t)];
		if (currentState == BAD_STATE) {
			// had an error, so abort
			currentState = 0;
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		} else {
			// reset the other session
			if (twin != null) {
				// The twin's field is written directly, bypassing its table and bounds check.
				twin.currentState = 0;
			}
		}
		return currentState;
	}

}

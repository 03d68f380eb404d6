/*
 * Tracks a receiver session through closed, establishing and open states using a flat transition
 * table indexed by current state times the transition count plus the transition. Each call to
 * transition looks up the next state. A transition with no entry for the current state drops the
 * machine back to closed and throws. Any other transition forces the coupled twin back to its
 * start state, so a successful step on one machine of a pair closes the other.
 */
package com.brilevel.token;

import javacard.framework.ISO7816;
import javacard.framework.ISOException;

public class ReceiverSessionStateMachine extends StateMachine {
	public static final byte STATE_CLOSED 		= 0;
	public static final byte STATE_ESTABLISHING = 1;
	public static final byte STATE_OPEN			= 2;
	
	public static final byte TRANS_INIT_UPDATE	= 0;
	public static final byte TRANS_EXT_AUTH_BAD	= 1;
	public static final byte TRANS_EXT_AUTH_OK	= 2;
	public static final byte TRANS_IU_LOADDATA	= 3;
	public static final byte TRANS_ERROR		= 4;
	
	public static final byte START_STATE		= STATE_CLOSED;
	
	/**
	 * Each row is a state and each column a transition, and -1 marks an illegal move; e.g. OPEN
	 * (2) with EXT_AUTH_OK (2) reads entry 2*5+2=12, which is -1.
	 */
	public static final byte TRANSITIONS[] = {
		// INIT_UPDATE			EXTAUTH_BAD			EXTAUTH_OK			INITUPDATE_LOADDATA		ERROR
		STATE_ESTABLISHING,  	-1, 				-1,					START_STATE,			START_STATE, // CLOSED
		STATE_ESTABLISHING,     STATE_ESTABLISHING,	STATE_OPEN, 		START_STATE,			START_STATE, // ESTABLISHING
		STATE_ESTABLISHING, 	-1, 				-1, 				START_STATE,			START_STATE	 // OPEN
	};
	
	protected ReceiverSessionStateMachine twin = null;

	public ReceiverSessionStateMachine() {
		NUM_TRANS = 5;
		translist = TRANSITIONS;
		errorTrans = TRANS_ERROR;
		reset();
	}

	public void reset() {
		currentState = STATE_CLOSED;
	}
	
	/**
	 * Links both machines to each other, so calling it on either side is enough.
	 */
	public void setCouple(ReceiverSessionStateMachine other) {
		twin  = other;
		other.twin = this;
	}
	
	public byte transition(short trans) {
		// Only the transition is range-checked; currentState must already be a valid row.
		if (trans >= NUM_TRANS || trans < 0) ISOException.throwIt(ISO7816.SW_DATA_INVALID);
		
		// E.g. ESTABLISHING (1) with EXT_AUTH_OK (2) reads entry 1*5+2=7, which is STATE_OPEN.
		currentState = TRANSITIONS[currentState * NUM_TRANS + trans];
				
		if (currentState == -1) {
			// Resets before throwing so the machine is never left holding -1.
			currentState = START_STATE;
			ISOException.throwIt(ISO7816.SW_WRONG_DATA);
		} else if (twin != null) {
			// reset friend!
			twin.currentState = START_STATE;
		}
		
		return currentState;
	}
}

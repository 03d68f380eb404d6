/*
 * A five-state machine for manual re-keying, stepped by StateMachine.transition, which reads the
 * row-major TRANSITIONS table at currentState*5 + transition. New instances and reset() both start
 * in STATE_UNINITIALIZED.
 */
package com.brilevel.token;

public class InternalStateMachine
	extends StateMachine
{
	// state machine definitions for the manual re-keying process 
	public static final byte STATE_NORMAL = 0;
	public static final byte STATE_UNINITIALIZED = 1;
	public static final byte STATE_IVERIFY = 2;
	public static final byte STATE_VERIFY = 3;
	public static final byte STATE_SAVING = 4;

	public static final byte TRANS_NEW_KEYS = 0;
	public static final byte TRANS_VERIFY = 1;
	public static final byte TRANS_SAVEMK = 2;
	public static final byte TRANS_CANCEL = 3;
	public static final byte TRANS_ERROR = 4;

	public static final byte START_STATE = STATE_UNINITIALIZED;
	/**
	 * There is one row per STATE_ value and one column per TRANS_ value; for example, from
	 * STATE_UNINITIALIZED (1), TRANS_NEW_KEYS (0) reads index 5, which is STATE_VERIFY.
	 */
	public static final byte[] TRANSITIONS = {
		STATE_VERIFY, BAD_STATE, STATE_NORMAL, BAD_STATE, BAD_STATE,
		STATE_VERIFY, BAD_STATE, BAD_STATE, BAD_STATE, BAD_STATE,
		BAD_STATE, STATE_IVERIFY, BAD_STATE, STATE_IVERIFY, BAD_STATE,
		BAD_STATE, STATE_NORMAL, BAD_STATE, STATE_NORMAL, BAD_STATE,
		BAD_STATE, BAD_STATE, STATE_NORMAL, BAD_STATE, BAD_STATE,
	};


	public InternalStateMachine() {
		// NUM_TRANS must equal the row width of TRANSITIONS, which is five here.
		NUM_TRANS = 5;
		translist = TRANSITIONS;
		errorTrans = TRANS_ERROR;
		reset();
	}

	public void reset() {
		currentState = START_STATE;
	}
}

/*
 * A two-state login flag in which every table entry is a valid state, so transition never fails
 * for an in-range value. TRANS_AUTH_CORRECT authorizes, and the other two transitions drop back to
 * STATE_UNAUTHORIZED.
 */
package com.brilevel.token;

public class UserAuthorizationStateMachine
	extends StateMachine
{
	// state machine definitions for the user's authorization
	public static final byte STATE_UNAUTHORIZED = 0;
	public static final byte STATE_AUTHORIZED = 1;
	public static final byte BAD_STATE = -1;

	public static final byte TRANS_AUTH_INCORRECT = 0;
	public static final byte TRANS_AUTH_CORRECT = 1;
	public static final byte TRANS_ERROR = 2;

	public static final byte START_STATE = STATE_UNAUTHORIZED;
	public static final byte[] TRANSITIONS = {
		STATE_UNAUTHORIZED, STATE_AUTHORIZED, STATE_UNAUTHORIZED,
		STATE_UNAUTHORIZED, STATE_AUTHORIZED, STATE_UNAUTHORIZED,
	};


	public UserAuthorizationStateMachine() {
		NUM_TRANS = 3;
		translist = TRANSITIONS;
		errorTrans = TRANS_ERROR;
		reset();
	}

	/**
	 * Returns true only while the latest step since reset was TRANS_AUTH_CORRECT.
	 */
	public boolean isLoggedIn() {
		return currentState == STATE_AUTHORIZED;
	}

	public void reset() {
		currentState = START_STATE;
	}
}

/*
 * Two-state login tracker: a correct authentication leads to authorized from either state, while a
 * wrong one or an error always falls back to unauthorized.
 */
package com.brilevel.token;

public class UserAuthorizationStateMachine extends StateMachine {
	public static final byte STATE_UNAUTHORIZED = 0;
	public static final byte STATE_AUTHORIZED	= 1;
	
	public static final byte TRANS_AUTH_INCORRECT	= 0;
	public static final byte TRANS_AUTH_CORRECT		= 1;
	public static final byte TRANS_ERROR			= 2;
	
	public static final byte START_STATE		= STATE_UNAUTHORIZED;
	
	/**
	 * Indexed as state*3+transition; e.g. AUTHORIZED (1) with AUTH_INCORRECT (0) reads entry 3,
	 * which is unauthorized.
	 */
	public static final byte TRANSITIONS[] = {
		// AUTH_WRONG	AUTH_CORRECT	ERROR
		START_STATE,    STATE_AUTHORIZED,	START_STATE, // UNAUTHORIZED
		START_STATE,    STATE_AUTHORIZED,	START_STATE // AUTHORIZED
	};

	
	public UserAuthorizationStateMachine() {
		NUM_TRANS = 3;
		translist = TRANSITIONS;
		errorTrans = TRANS_ERROR;
		reset();
	}

	public boolean isLoggedIn() {
		return currentState == STATE_AUTHORIZED;
	}
	
	public void reset() {
		currentState = STATE_UNAUTHORIZED;
	}
}

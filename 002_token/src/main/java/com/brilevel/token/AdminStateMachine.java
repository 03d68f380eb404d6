package com.brilevel.token;

/** Admin StateMachine
 * 
 *  This state machine doesn't do much other than account for a simple "uninitialized"
 *  state until that state changes upon receipt of first key generation request. 
 */

public class AdminStateMachine extends StateMachine {

	public static final byte STATE_NORMAL = 0;
	public static final byte STATE_UNINITIALIZED = 1;
	
	public static final byte TRANS_GENKEY = 0;
	public static final byte TRANS_ERROR = 1;
	
	public static final byte START_STATE = STATE_UNINITIALIZED;
	public static final byte TRANSITIONS[] = {
		-1, STATE_NORMAL,
		STATE_NORMAL, STATE_UNINITIALIZED
	};
	
	public AdminStateMachine() {
		NUM_TRANS = 2;
		translist = TRANSITIONS;
		errorTrans = TRANS_ERROR;
		reset();
	}
	
	public void reset() { currentState = START_STATE; }
}

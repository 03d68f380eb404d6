/*
 * A five-state machine with eight transitions, stepped by StateMachine.transition through the
 * row-major TRANSITIONS table at currentState*8 + transition. It starts and resets in
 * STATE_UNINITIALIZED, and from there only TRANS_GENKEY and TRANS_ERROR lead to a valid state.
 */
package com.brilevel.token;

public class ManagementStateMachine
	extends StateMachine
{
	public static final byte STATE_NORMAL = 0;
	public static final byte STATE_UNINITIALIZED = 1;
	public static final byte STATE_GENKEYS = 2;
	public static final byte STATE_INIT_BOX = 3;
	public static final byte STATE_REPLACING = 4;

	public static final byte TRANS_GENKEY = 0;
	public static final byte TRANS_SEND_INIT = 1;
	public static final byte TRANS_UPDATE_AKS = 2;
	public static final byte TRANS_CHALLENGE_OK = 3;
	public static final byte TRANS_CHALLENGE_BAD = 4;
	public static final byte TRANS_REPLACE = 5;
	public static final byte TRANS_FINISH_REPLACE = 6;
	public static final byte TRANS_ERROR = 7;

	public static final byte START_STATE = STATE_UNINITIALIZED;
	/**
	 * Rows follow the STATE_ values and columns the TRANS_ values; for example, STATE_GENKEYS (2)
	 * with TRANS_SEND_INIT (1) reads index 17, which is STATE_INIT_BOX. STATE_REPLACING leaves
	 * only through TRANS_FINISH_REPLACE or TRANS_ERROR, and both go to STATE_NORMAL.
	 */
	public static final byte[] TRANSITIONS = {
        	BAD_STATE, BAD_STATE, STATE_NORMAL, STATE_NORMAL,
        	BAD_STATE, STATE_REPLACING, BAD_STATE, STATE_NORMAL,
        	STATE_GENKEYS, BAD_STATE, BAD_STATE, BAD_STATE,
        	BAD_STATE, BAD_STATE, BAD_STATE, STATE_UNINITIALIZED,
        	STATE_GENKEYS, STATE_INIT_BOX, STATE_NORMAL, BAD_STATE,
        	BAD_STATE, BAD_STATE, BAD_STATE, BAD_STATE,
        	BAD_STATE, STATE_INIT_BOX, STATE_NORMAL, BAD_STATE,
        	BAD_STATE, BAD_STATE, BAD_STATE, STATE_INIT_BOX,
        	BAD_STATE, BAD_STATE, BAD_STATE, BAD_STATE,
        	BAD_STATE, STATE_REPLACING, STATE_NORMAL, STATE_NORMAL,
        };


	public ManagementStateMachine() {
		NUM_TRANS = 8;
		translist = TRANSITIONS;
		errorTrans = TRANS_ERROR;
		reset();
	}

	public void reset() {
		currentState = START_STATE;
	}
}

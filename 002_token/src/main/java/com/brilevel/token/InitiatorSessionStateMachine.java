package com.brilevel.token;

public class InitiatorSessionStateMachine extends StateMachine
{
	public static final byte STATE_CLOSED     					= 0;
	public static final byte STATE_WAITING_INITUPDATE_RESP		= 1;
	public static final byte STATE_OPEN  	                    = 2;
  	public static final byte TRANS_SEND_IU						= 0;
	public static final byte TRANS_IU_RESP_BAD					= 1;
	public static final byte TRANS_IU_RESP_OK					= 2;
	public static final byte TRANS_IU_LOADDATA                  = 3;
	public static final byte TRANS_ERROR    					= 4;
	public static final byte START_STATE= STATE_CLOSED;	

	/* This is the complete list of transitions for this applet,
	*  one row per state, one column per transition, -1 for an illegal transition
	*/
	public static final byte[] TRANSITIONS = {
	//	0			1 			2				3 				4
		//  State ------
	/*  0 	*/	STATE_WAITING_INITUPDATE_RESP, (byte) -1, (byte) -1, STATE_CLOSED, STATE_CLOSED,
	/*  1 	*/	STATE_WAITING_INITUPDATE_RESP, STATE_WAITING_INITUPDATE_RESP, STATE_OPEN, STATE_CLOSED, STATE_CLOSED,
    /*	2 	*/	STATE_WAITING_INITUPDATE_RESP, (byte) -1, (byte) -1, STATE_CLOSED, STATE_CLOSED
	}; 	

	public InitiatorSessionStateMachine()
	{
		super();
		this.NUM_TRANS       = 5;
		this.translist		 = TRANSITIONS;
		this.errorTrans      = TRANS_ERROR;
		reset();
	}


	/**  Reset the state machine.
	**/
	public void reset()
	{
		currentState = START_STATE;
	}
}

package com.brilevel.token;

public class DataRecoveryStateMachine extends StateMachine {
  /**
   * State machine for the data recovery applet.
   */

  // states
  public static final byte STATE_NORMAL = 0; // keys created, the applet is ready for use
  public static final byte STATE_UNINITIALIZED = 1; // This is the state of the applet when it is initially installed.
  public static final byte STATE_PERSONALIZED = 2; // first user set up, the keys still need to be created

  // transitions
  public static final byte TRANS_PERSONALIZE = 0;
  public static final byte TRANS_NEW_KEYS = 1;
  public static final byte TRANS_ERROR = 2;

  public static final byte START_STATE = STATE_UNINITIALIZED;

  // next state per state (rows) and transition (columns), -1 for an illegal transition
  public static final byte[] TRANSITIONS =
      {
          STATE_NORMAL,
          (byte) -1,
          STATE_NORMAL,

          STATE_PERSONALIZED,
          (byte) -1,
          STATE_UNINITIALIZED,

          STATE_PERSONALIZED,
          STATE_NORMAL,
          STATE_PERSONALIZED
      };


  /**
   * Create a users token state machine
   */
  public DataRecoveryStateMachine() {
    super();
    this.NUM_TRANS = 3;
    this.translist = TRANSITIONS;
    this.errorTrans = TRANS_ERROR;
    reset();

  }


  /**
   * Reset the state machine.
   */
  public void reset() {
    currentState = START_STATE;
  }
}

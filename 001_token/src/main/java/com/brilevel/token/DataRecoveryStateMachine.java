package com.brilevel.token;

public class DataRecoveryStateMachine extends StateMachine {

    public static final byte STATE_NORMAL = 0;
    public static final byte STATE_UNINITIALIZED = 1;
    public static final byte STATE_PERSONALIZED = 2;

    public static final byte TRANS_PERSONALIZE = 0;
    public static final byte TRANS_UPDATE_AKS = 1;
    public static final byte TRANS_CHALLENGE_OK = 2;
    public static final byte TRANS_CHALLENGE_BAD = 3;
    public static final byte TRANS_ERROR = 4;

    /** Starting state for this machine. */
    public static final byte START_STATE = STATE_UNINITIALIZED;

    /** The state machine transition table. */
    public static final byte TRANSITIONS[] = {
    /*
     * This table is encoded with one byte per value. Both entry indices and
     * values use the constant identifiers above. The table is arranged such
     * that:
     *
     * entry[N] lists what the new state will be for <state> when
     * <transition> is requested, where
     *
     * N = ((<state> * NUM_TRANS) + <transition>)
     *
     * The entries in this table are a one-byte encoding of the new state for
     * each entry. There are NUM_TRANS entries in the table for each state.
     */
        /* STATE_NORMAL: */
            (byte)0xFF,
            STATE_NORMAL,
            STATE_NORMAL,
            (byte)0xFF,
            STATE_NORMAL,
        /* STATE_UNINITIALIZED: */
            STATE_PERSONALIZED,
            STATE_NORMAL,
            (byte)0xFF,
            (byte)0xFF,
            STATE_UNINITIALIZED,
        /* STATE_PERSONALIZED: */
            STATE_PERSONALIZED,
            STATE_NORMAL,
            (byte)0xFF,
            (byte)0xFF,
            STATE_PERSONALIZED,
        };

    public DataRecoveryStateMachine() {
        NUM_TRANS = 5;
        translist = TRANSITIONS;
        errorTrans = TRANS_ERROR;
        reset();
    }

    public void reset() {
        currentState = START_STATE;
    }
}

package com.brilevel.token;

/*
 * Holds an internal state machine that is used to track
 * the status of the passports in a passport box over the
 * course of time.
 */
public class InternalStateMachine extends StateMachine {

    public static final byte STATE_NORMAL = 0x00;             // inactive/initialized
    public static final byte STATE_UNINITIALIZED = 0x01;      // pp box uninitialized
    public static final byte STATE_GENKEYS = 0x02;            // personalizing: waiting for re-signs
    public static final byte STATE_IVERIFY = 0x03;            // waiting for sync-to-verify
    public static final byte STATE_SYNCING = 0x04;            // syncing
    public static final byte STATE_SIGNING = 0x05;            // waiting for reshare
    public static final byte STATE_SHARING = 0x06;            // reshare in progress
    public static final byte STATE_VERIFY = 0x07;             // waiting for load-to-verify
    public static final byte STATE_RESIGN_OK = 0x08;          // resign key only for backup
    public static final byte STATE_RESIGN = 0x09;             // waiting for reshare or failover
    public static final byte STATE_RESHARE = 0x0A;            // reshare passports for backup
    public static final byte STATE_GENKEYS_RE = 0x0B;         // reshare key set in backup
    public static final byte STATE_RESIGN_PREV = 0x0C;        // prev gen resign unauthenticated key

    public static final byte TRANS_INITBOX = 0;
    public static final byte TRANS_VERIFY = 1;
    public static final byte TRANS_VERIFY_FAIL = 2;
    public static final byte TRANS_SAVEMK = 3;
    public static final byte TRANS_SYNC_COMPLETE = 4;
    public static final byte TRANS_SIGN_COMPLETE = 5;
    public static final byte TRANS_SHARE_COMPLETE = 6;
    public static final byte TRANS_RESIGN = 7;
    public static final byte TRANS_RESHARE = 8;
    public static final byte TRANS_CANCEL = 9;
    public static final byte TRANS_REPLACE = 10;
    public static final byte TRANS_ERROR = 11;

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
    // STATE_NORMAL
            (byte)0xFF, (byte)0xFF, (byte)0xFF, STATE_NORMAL,
            (byte)0xFF, (byte)0xFF, STATE_NORMAL, STATE_RESIGN_OK,
            STATE_RESHARE, STATE_NORMAL, STATE_VERIFY, STATE_NORMAL,
    // STATE_UNINITIALIZED
            STATE_GENKEYS, (byte)0xFF, (byte)0xFF, (byte)0xFF,
            (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
            (byte)0xFF, (byte)0xFF, STATE_GENKEYS_RE, STATE_UNINITIALIZED,
    // STATE_GENKEYS
            STATE_GENKEYS, STATE_IVERIFY, (byte)0xFF, (byte)0xFF,
            (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
            (byte)0xFF, (byte)0xFF, (byte)0xFF, STATE_GENKEYS,
    // STATE_IVERIFY
            (byte)0xFF, STATE_SIGNING, STATE_GENKEYS, STATE_SIGNING,
            (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
            (byte)0xFF, (byte)0xFF, STATE_RESIGN_PREV, STATE_IVERIFY,
    // STATE_SYNCING
            (byte)0xFF, (byte)0xFF, (byte)0xFF, STATE_SYNCING,
            STATE_SIGNING, (byte)0xFF, (byte)0xFF, (byte)0xFF,
            (byte)0xFF, (byte)0xFF, STATE_RESIGN_PREV, STATE_SYNCING,
    // STATE_SIGNING
            (byte)0xFF, (byte)0xFF, (byte)0xFF, STATE_SIGNING,
            STATE_SIGNING, STATE_SHARING, (byte)0xFF, (byte)0xFF,
            (byte)0xFF, (byte)0xFF, STATE_RESIGN_PREV, STATE_SIGNING,
    // STATE_SHARING
            (byte)0xFF, (byte)0xFF, (byte)0xFF, STATE_SHARING,
            (byte)0xFF, STATE_SHARING, STATE_NORMAL, (byte)0xFF,
            STATE_SHARING, STATE_NORMAL, (byte)0xFF, STATE_SHARING,
    // STATE_VERIFY
            (byte)0xFF, STATE_NORMAL, STATE_NORMAL, (byte)0xFF,
            (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
            STATE_SHARING, (byte)0xFF, (byte)0xFF, STATE_VERIFY,
    // STATE_RESIGN_OK
            (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
            (byte)0xFF, (byte)0xFF, (byte)0xFF, STATE_RESIGN,
            (byte)0xFF, STATE_NORMAL, (byte)0xFF, STATE_NORMAL,
    // STATE_RESIGN
            (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
            (byte)0xFF, STATE_SHARING, (byte)0xFF, STATE_RESIGN,
            (byte)0xFF, STATE_NORMAL, (byte)0xFF, STATE_RESIGN,
    // STATE_RESHARE
            (byte)0xFF, (byte)0xFF, (byte)0xFF, STATE_RESHARE,
            (byte)0xFF, (byte)0xFF, STATE_NORMAL, (byte)0xFF,
            STATE_RESHARE, STATE_NORMAL, (byte)0xFF, STATE_SHARING,
    // STATE_GENKEYS_RE
            (byte)0xFF, (byte)0xFF, (byte)0xFF, STATE_GENKEYS_RE,
            (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
            STATE_RESHARE, (byte)0xFF, STATE_RESIGN_PREV, STATE_GENKEYS_RE,
    // STATE_RESIGN_PREV
            (byte)0xFF, (byte)0xFF, (byte)0xFF, STATE_RESIGN_PREV,
            (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
            (byte)0xFF, (byte)0xFF, STATE_SHARING, STATE_RESIGN_PREV,
     };

    public InternalStateMachine() {
        NUM_TRANS = 12;
        translist = TRANSITIONS;
        errorTrans = TRANS_ERROR;
        reset();
    }

    /** Reset a machine to it's start state */
    public void reset() {
        currentState = START_STATE;
    }
}

package com.brilevel.token.client;

/**
 * this exception should be thrown any time there is an error communicating with
 * the card
 * 
 **/
public class AppletCommException extends Exception {
    /**
     * Set by no constructor shown; getMessage() returns the text passed to super.
     */
    String message;

    /**
     * Stays 0 when built from a message only, so getSW() returns 0 then.
     */
    int returnCode = 0;

    /**
     * makes an exception for an unexpected status word
     * 
     * @param statusWord
     *        the status word from the card
     */
    public AppletCommException(int statusWord) {
        // Status word is shown in hex without leading zeros: 0x9000 gives "9000", 0x0100 gives
        // "100".
        super("unexpected status word: " + Integer.toHexString(statusWord));
        returnCode = statusWord;
    }

    /**
     * makes an AppletCommException with the message as the message to return
     * 
     * @param m
     *        the message to put with the AppletCommException
     * @see AppletCommException#getMessage()
     */
    public AppletCommException(final java.lang.String m) {
        super(m);
    }

    /**
     * makes an AppletCommException with the message as the message to return
     * and sw is the status word retrieved from the card, appended to the
     * message in hex.
     * 
     * @param m
     *        the message to put with the AppletCommException
     * @param sw
     *        the value of the status word as it was returned from the card.
     * @see AppletCommException#getMessage()
     */
    public AppletCommException(final java.lang.String m, int sw) {
        super(m + " status word: " + Integer.toHexString(sw));
        returnCode = sw;
    }

    /**
     * gets the integer status word returned from the card
     * 
     * @return the int value of the status word
     */
    public int getSW() {
        // 0 when no status word was supplied to the constructor.
        return returnCode;
    }

    /**
     * gets the status word as a string in hex form
     * 
     * @return the status word
     */
    public String getStatusWord() {
        return Integer.toHexString(returnCode);
    }
}

/*
 * Admin-token client built on the shared Client APDU helpers. It selects the applet, asks it to
 * generate a keypair and sends challenges, all through sendAPDU and sendBytes, which reach the
 * card through the subclass's send. Failures are caught and reported as false or an empty array
 * rather than as exceptions; the one exception that escapes is the NullPointerException from a
 * null challenge array.
 */
package com.brilevel.token.client.pcsc;

import com.brilevel.token.client.AppletCommException;

public abstract class AdminClient extends LoginClient {

    /**
     * The two AIDs differ only in their final byte, 0x05 versus 0x01.
     */
    public static final byte[] ATKN_AID  = { (byte)0xa0, 0x00, 0x00, 0x01, 0x71, (byte)0xff, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte)0x01, 0x05 };
    public static final byte[] PKG_AID = { (byte)0xa0, 0x00, 0x00, 0x01, 0x71, (byte)0xff, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte)0x01, 0x01 };

    /**
     * @see LoginClient#cmdLineAuthenticate()
     */
    public void cmdLineAuthenticate() {
        cmdLineAuthenticate("ATKN - ");
    }

    /**
     * Instructs the Admin Token to generate a keypair. <code>true</code> will be
     * returned if the Token replied with a valid response; <code>false</code> will
     * be returned otherwise.
     */
    public boolean genKey() {
        System.out.println("generating ATKN Key Pair....");

        try {
            // With no data argument, sendAPDU inserts the one-byte placeholder, so the card
            // receives 00 24 01 00 01 FF 87. Success only means the status was 0x9000; the
            // response data is discarded.
            sendAPDU(
                    (byte)0,
                    (byte)0x24,
                    (byte)0x01,
                    (byte)0,
                    (byte)0x87
            );
        } catch (AppletCommException ex) {
            System.err.println("in createInitMessage : "+ex.getMessage());
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * @see Client#manualSelect()
     */
    public boolean manualSelect() {
        try {
            /*
             * First try with new AID.
             */
            sendBytes(BrilevelCardServiceFactory.SELECT_ATKN);
        } catch (AppletCommException e) {
            System.err.println("manual select failed: " + e.getMessage());

            // Reached only when the first select throws; false comes back only if this second
            // select also throws.
            try {
                /*
                 * Older ATKN? Try old AID.
                 */
                sendBytes(BrilevelCardServiceFactory.SELECT_ATKN_OLD);
            } catch (AppletCommException e2) {
                System.err.println("both selects failed: " + e2.getMessage());

                e.printStackTrace();

                return false;
            }
        }

        return true;
    }

    public byte[] sendChallenge(byte[] data) {
        byte retval[] = null;

        try {
            retval = sendAPDU(
                    (byte)0,
                    (byte)0x10,
                    (byte)0x01,
                    (byte)0,
                    data,
                    (byte)0x14
            );
        } catch (AppletCommException e) {
            System.out.println("could not send challenge: "+e.getMessage());
            e.printStackTrace();
            // Failure is marked by an empty array, not null. This includes an empty data argument,
            // which sendAPDU rejects with an AppletCommException.
            retval = new byte[0];
        }

        return retval;
    }
}

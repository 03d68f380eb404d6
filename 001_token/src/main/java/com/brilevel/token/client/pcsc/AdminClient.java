/*
 * Abstract client for the ATKN applet that adds key-pair generation and a challenge command on top
 * of LoginClient, both sent through Client's sendAPDU overloads. Each one catches
 * AppletCommException, prints it, and reports failure through its return value instead of
 * throwing.
 */
package com.brilevel.token.client.pcsc;

import com.brilevel.token.client.AppletCommException;

/** Abstract client for the ATKN applet. */
public abstract class AdminClient extends LoginClient {

    public static final byte[] ATKN_AID = new byte[] {
        (byte) 0xA0, 0x00, 0x00, 0x01, 0x71, (byte) 0xFF, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x05
    };

    public static final byte[] PKG_AID = new byte[] {
        (byte) 0xA0, 0x00, 0x00, 0x01, 0x71, (byte) 0xFF, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x01
    };

    /** Generate the public/private key pair. */
    public boolean genKey() {
        System.out.println("generating ATKN Key Pair....");
        try {
            // With no data given, Client supplies its one-byte EMPTY_DATA, so the card sees Lc 1
            // and may return up to 0x87 bytes.
            sendAPDU((byte) 0, (byte) 0x24, (byte) 1, (byte) 0, (byte) 0x87);
        } catch (AppletCommException ace) {
            System.err.println("in createInitMessage : " + ace.getMessage());
            ace.printStackTrace();
            return false;
        }
        return true;
    } // end genKey

    public void cmdLineAuthenticate() {
        cmdLineAuthenticate("ATKN - ");
    }

    public byte[] sendChallenge(byte[] randomBytes) {
        byte[] retval = null;
        try {
             retval = sendAPDU((byte) 0, (byte) 0x10, (byte) 1, (byte) 0, randomBytes, (byte) 20);
        } catch (AppletCommException ace) {
            System.out.println("could not send challenge: " + ace.getMessage());
            ace.printStackTrace();
            // An empty array, not null, marks failure here; a null randomBytes is not caught and
            // throws NullPointerException.
            retval = new byte[0];
        }
        return retval;
    }
} // end AdminClient abstract class

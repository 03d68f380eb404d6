package com.brilevel.token;

import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.MessageDigest;

/**
 * Initiator side of a secure messaging session with a token, together
 * with the login of the single user of the applet.
 */

public abstract class TokenSessionInitiator extends SecureApplet {

    public static final byte INS_CREATE_INIT = 0x20; 
    public static final byte INS_CREATE_EXTAUTH = 0x22; 
    public static final byte INS_GET_TKN_DATA = 0x46; 
    
    public static final byte CREATE_INIT_UPDATE_LE = 0x1E;
    public static final byte CREATE_EXT_AUTH_LE = 0x00; 

    public static final short SW_PASSWORD_INCORRECT = (short)0x9001;
    public static final short SW_USER_UNKNOWN = (short)0x9002;
    
    public static final byte MAX_USERLENGTH = (byte)32;
    public static final byte DIGEST_LENGTH = (byte) 20;

    protected UserAuthorizationStateMachine userAuth =
            new UserAuthorizationStateMachine();
    protected InitiatorSessionStateMachine tokenSessionState =
            new InitiatorSessionStateMachine();
    protected byte user[] = new byte[MAX_USERLENGTH];
    protected byte userLength;
    private byte pwdigest[] = new byte[DIGEST_LENGTH];
    protected static MessageDigest digest; 

    protected byte  tokenDerivedData[] = null;
    protected byte  tokenSession[] = null;
    protected byte  tokenMacSessKey[] = null;
    protected byte  tokenPrevMAC[] = null;
    protected byte  tokenAks[] = null;
    protected short tokenAksOffset = 0;
    protected byte  tokenKeySetVersion = 0x00;
    
    protected TokenSessionInitiator(byte tokenType) {
       super(tokenType);
       digest = MessageDigest.getInstance(MessageDigest.ALG_SHA, false);
    }

    /** Authenticates user. */
    public void authenticate(APDU apdu) {
        byte[] buffer = apdu.getBuffer();
        // Data sent by the user.
        apdu.setIncomingAndReceive();

        short retcode = authenticate(buffer);
        if (retcode != ISO7816.SW_NO_ERROR) {
            // failed login
            userAuth.transition((short) 0);
            ISOException.throwIt(retcode);
        }
        // successful login
        userAuth.transition((short) 1);
    }

    protected short authenticate(byte [] buffer) {
        short passlength, password_offset;
        
        // buffer[5] holds the user name length, the name starts at offset 6
        // and is followed by the password length and the password.
        passlength = (short)(buffer[5] & (short)0x00FF);
        password_offset = (short)(6 + passlength);
        if ((passlength > MAX_USERLENGTH) || 
            ((short)(buffer[password_offset] & 0xFF) > MAX_USERLENGTH)) {
            return ISO7816.SW_WRONG_LENGTH;
        }
        if (passlength != userLength) {
            return SW_USER_UNKNOWN;
        }
        if (0 != Util.arrayCompare(buffer, (short)6,
                user, (short)0, passlength)) {
            return SW_USER_UNKNOWN;
        }

        passlength = (short)((buffer[password_offset]) & (short)0x00FF);
        buffer[password_offset] = (byte)0x00;
        digest.reset();
        passlength = 
           digest.doFinal(buffer, (short)6, 
                           (short)(password_offset + passlength - 5), 
                           buffer, password_offset);
        if (passlength != DIGEST_LENGTH) {
            return(short)(ISO7816.SW_WRONG_LENGTH + passlength);
        }
        if (0 != Util.arrayCompare(buffer, password_offset, pwdigest, (short)0,
                DIGEST_LENGTH)) {
            return SW_PASSWORD_INCORRECT;
        }
        return ISO7816.SW_NO_ERROR;
    }

    /**
     * Write the data request command at boff, using the given P1 and P2.
     *
     * Returns the length of the written request.
     */
    short createDataRequest(byte[] buffer, short boff, byte p1, byte p2) {
        Util.arrayCopyNonAtomic(SYNC_HEADER, (short) 0, buffer, boff,
                (short) SYNC_HEADER.length);
        boff++; // the command header follows the length byte
        buffer[(short)(boff + ISO7816.OFFSET_P1)] = p1;
        buffer[(short)(boff + ISO7816.OFFSET_P2)] = p2;
        return (short) SYNC_HEADER.length;
    }

    /**
     * Verify the token's response to the session challenge and construct
     * the MACed External Authenticate data at boff.
     * Returns the length of the MAC.
     */
    protected short createExtAuth(byte[] buffer, short boff) {
        short offset;
        short challengeOff, smLen;
        
        offset = (short) (boff + 12); // skip the SM header
        challengeOff = offset;

        createSession(tokenAks, tokenAksOffset, null, (short) 0,
                buffer, offset,
                tokenDerivedData, (short) 0,
                tokenSession, (short) 0);
        offset += 8;
        
        // save the plaintext for verification later
        Util.arrayCopyNonAtomic(buffer, offset, buffer,
                (short) (offset + PAD.length), (short)8);

        offset = (short) (challengeOff - 4);
        Util.arrayCopyNonAtomic(tokenDerivedData, (short)12, buffer, offset, (short) 4);
        offset -= 4;
        Util.arrayCopyNonAtomic(tokenDerivedData, (short)4, buffer, offset, (short) 4);
       
        smLen = 16; // returned token response length 
        smLen += padForMAC(buffer, offset, smLen);

        /* verify the challenge response is as expected  */
        if(!macVerify(buffer, offset, smLen, 
                tokenSession, buffer, 
                (short)(offset + smLen))) {
            ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
        }
        
        /* build the authentication data to be MACed */
        offset = boff; // beginning of the command message
        Util.arrayCopyNonAtomic(tokenDerivedData, (short)8, buffer, offset, (short)4);
        offset += 4;
        Util.arrayCopyNonAtomic(tokenDerivedData, (short)0, buffer, offset, (short)4);
        offset += 4;
        Util.arrayCopyNonAtomic(tokenDerivedData, (short)4, buffer, offset, (short)4);
        offset += 4;
        Util.arrayCopyNonAtomic(tokenDerivedData, (short)12, buffer, offset, (short)4);
        offset += 4;

        smLen = (short)(offset - boff);
        smLen += padForMAC(buffer, boff, smLen);

        // Set the challenge response MAC key.
        Util.arrayCopyNonAtomic(tokenSession, (short)0, 
                tokenMacSessKey, (short)0, (short)16);

        macBuffer(buffer, boff, smLen,
                null, (short)0, 
                tokenMacSessKey, 
                buffer, boff);
        return 8;
    }
    
    /**
     * Create an Initialization message for the secure session.
     */
    protected short createInitMessage(byte[] buffer, short boff) {
        
        resetTokenSession();

        if (tokenAks == null) {
            ISOException.throwIt(ISO7816.SW_RECORD_NOT_FOUND);
        }
        // Pick random values for key derivation and store them.
        getRandom(tokenDerivedData, (short)4, (short)4);
        getRandom(tokenDerivedData, (short)12, (short)4);       

        Util.arrayCopyNonAtomic(tokenDerivedData, (short)4, buffer, boff, (short)4);
        boff += 4;
        Util.arrayCopyNonAtomic(tokenDerivedData, (short)12, buffer, boff, (short)4);
        boff += 4;

        // The number of bytes in the data request.
        return (short)8;
    }

    /*
     * @see com.brilevel.token.SecureApplet#debugReset()
     */
    void debugReset() {
        resetTokenSession();
        super.debugReset();
    }

    public void deselect() {
        // Reset the SM protocol on the client.
        resetTokenSession();
        super.deselect();
    }

    /**
     * MAC the indicated buffer with the token session MAC key and keep
     * the MAC as the previous MAC of the session.
     */
    protected void macTknBuffer(byte[] buffer, short offset, short len,
            byte[] outBuffer, short outOff)
    {
        macBuffer(buffer, offset, len,
                null, (short)0,
                tokenMacSessKey,
                outBuffer, outOff);
        Util.arrayCopyNonAtomic(outBuffer, outOff, tokenPrevMAC, (short) 0,
                (short) 8);
    }

    protected void resetTokenSession() {
        tokenSessionState.reset();
        if (tokenDerivedData != null) {
            Util.arrayFillNonAtomic(tokenDerivedData, (short) 0, (short)16, (byte)0x00);
            Util.arrayFillNonAtomic(tokenSession, (short) 0, (short)16, (byte)0x00);
            Util.arrayFillNonAtomic(tokenMacSessKey, (short) 0, (short)16, (byte)0x00);
            Util.arrayFillNonAtomic(tokenPrevMAC, (short) 0, (short)8, (byte)0x00);
        }
    }

    /**
     * Resets the token session and the user authorization.
     */
    public boolean select() {
        // Reset the SM protocol on the client.
        resetTokenSession();
        // Revoke user password.
        userAuth.reset();
        return super.select();
    }

    /**
     * Mac then wrap the indicated buffer in whatever envelope the protocol
     * specifies.
     *
     * @return the length of the MACed data
     */
    protected short tokenMacWrap(byte[] buffer, short boff, short blen) {
        return macwrap(buffer, boff, blen, tokenMacSessKey, tokenPrevMAC);
    }

    /**
     * Unwrap and verify the input APDU received in whatever envelope the
     * protocol specifies.
     */
    protected byte[] tokenUnwrap(APDU apdu) {
        return unwrap(apdu, tokenSession, tokenMacSessKey,
                tokenPrevMAC);
    }

    /** 
     * Return a wrapped and MACed buffer of the protected data using the 
     * current session.
     */
    protected short tokenWrap(byte[] buffer, short boff, short blen) {        
        return wrap(buffer, boff, blen, tokenSession, 
                tokenMacSessKey, tokenPrevMAC);
    }
    
    /** Sets the user name and password. */
    public void updateUserLogin(APDU apdu) {
        byte[] buffer = apdu.getBuffer();
        // Data sent by the user.
        apdu.setIncomingAndReceive();

        JCSystem.beginTransaction();
        short retcode = updateUserLogin(buffer);
        if (retcode != ISO7816.SW_NO_ERROR) {
            JCSystem.abortTransaction();
            ISOException.throwIt(retcode);
        }
        JCSystem.commitTransaction();
    }

    protected short updateUserLogin(byte[] buffer) {
        short passwordlength, password_offset;

        if ((short)(0xFF & buffer[5]) > MAX_USERLENGTH) {
            return ISO7816.SW_WRONG_LENGTH;
        }
        password_offset = (short)(6 + (short)(0xFF & buffer[5]));
        passwordlength = (short)(0xFF & buffer[password_offset]);
        if (passwordlength > MAX_USERLENGTH) {
            return (short)(ISO7816.SW_WRONG_LENGTH + passwordlength);
        }
        buffer[password_offset] = (byte)0x00;
        digest.reset();
        passwordlength = 
           digest.doFinal(buffer, (short)6, 
                           (short)(password_offset + passwordlength - 5), 
                           buffer, password_offset);
        if (passwordlength != DIGEST_LENGTH) {
            return(short)(ISO7816.SW_WRONG_LENGTH + passwordlength);
        }

        userLength  = buffer[5];
        // Set the user and password to the applet.
        Util.arrayCopy(buffer, (short)6, user, (short)0, (short)userLength);
        Util.arrayCopy(buffer, password_offset, pwdigest, (short)0, DIGEST_LENGTH);
        return ISO7816.SW_NO_ERROR;
    }
    
    /** Template of the data request command. */
    static final byte[] SYNC_HEADER = { (byte)0x05, (byte)0x04, INS_GET_TKN_DATA, 
        (byte)0x03, (byte)0xFF, (byte)0x00 };
  
}

/*
 * Java Card applet that dispatches APDUs by CLA and INS and gates most commands on three state
 * machines: user authentication (userAuth), the token session (tokenSessionState) and the applet's
 * own state (appletState). A caller first authenticates, then loads a 283-byte peer credential in
 * two chunks through INS 56, verifies it and gets an init-update reply, then completes INS 52 to
 * reach session state 2. Only in session state 2 do the token-data steps, authorization, ITKN and
 * box-key signing commands run. Persistent buffers pkCredentials and tempSpace are shared scratch
 * space across these handlers, so each handler may overwrite what another left there.
 */
package com.brilevel.token;

import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.KeyBuilder;
import javacard.security.KeyPair;
import javacard.security.RSAPrivateKey;
import javacard.security.RSAPublicKey;

import visa.openplatform.OPSystem;

/**
 * Implements data recovery applet functionality.
 */
public class DataRecovery
  extends TokenSessionInitiator
{
  /**
   * Authenticate token to identify the user
   * CLA 00 INS 10 P1 P2 LC
   */
  public final static byte INS_AUTHENTICATE = 0x10;
  
  /**
   * Inform token of change of user login or password.
   * CLA 00 INS 14 P1 P2 LC
   */
  public final static byte INS_INITIALUSER = 0x14;

  /**
   * Sixteen-byte token identifier, filled only by receiveTknId from APDU data.
   */
  private byte[] tknId = new byte[16];// tknAuth: token identifier

  /**
   * Secret share parameters.
   */
  private byte[] ssParams = new byte[4];

  public static final short COMMENT_MAX_SIZE = -1;
  /**
   * Holds up to 255 comment bytes; commentLen is a signed byte, so every reader masks it with
   * 0xff, making lengths 0x80 to 0xff mean 128 to 255.
   */
  private byte[] commentField = new byte[255];
  private byte commentLen = 0x00;

  /**
   * Stays true until the first successful updateUserLogin; debugReset sets it back to true, so the
   * next successful update again only clears the flag.
   */
  private boolean firstUser = true;

  /**
   * Track number of failed logins so applet can "hang" if a
   * threshold is crossed.
   */
  private short loginTries = 0;
  /**
   * The lockout test in authenticate uses >, so it rejects only after 10001 consecutive failures;
   * loginTries is an instance field and therefore persists across selections and resets.
   */
  public final static short MAX_FAILED_LOGINS = 10000;

  /**
   * Local key pair; its private key decrypts and signs incoming data.
   */
  private KeyPair localKeyPair;
  /**
   * Stays null until getTknData step 1 generates the local key pair, and debugReset sets it back
   * to null; recoverMK, sendAuthorization, sendReplaceITKN and signBoxKey decrypt or sign with it.
   */
  private RSAPrivateKey localPrivKey;
  private RSAPublicKey localPubKey;

  /**
   * Generated once by manufacture with P1 0; its public half is reported by getStatus and
   * getTknData, and its private half signs in createPkExtAuth and getTknData step 4.
   */
  private KeyPair authKeyPair;
  private RSAPrivateKey authPrivKey;
  private RSAPublicKey authPubKey;
	/**
   * Peer authentication public key; cleared on select and deselect.
   */
  private RSAPublicKey iAuthPubKey;
  /**
   * Buffer for credentials passed between INIT UPDATE and EXT AUTH
   */
  private byte[] pkCredentials = new byte[283];

  /**
   * Scratch memory for cryptographic operations.
   */
  private byte[] tempSpace = null;

  /**
   * Nonce generated during INIT UPDATE and used during EXT AUTH.
   */
  private byte[] nonce1 = new byte[16];

  /**
   * Value 1 is set by getTknData step 5; in that state process allows manufacture and INS 14 but
   * refuses getTknData, and updateUserLogin can move it back to 0.
   */
  private DataRecoveryStateMachine appletState;

  static final byte[] HEADER_INIT = {
    (byte) 0x0e, (byte) 0x04,
    (byte) 0x40, (byte) 0x03,
    (byte) 0x00,
    (byte) 0x08
  };

  static final byte[] HEADER_EXTAUTH = {
    (byte) 0x15, (byte) 0x04,
    (byte) 0x42, (byte) 0x03,
    (byte) 0x00,
    (byte) 0x10
  };

  /**
   * Offsets of the four bytes written by the default branch of getStatus, relative to startOffset.
   */
  public final static byte STATUS_OFFSET_APPLET_TYPE = 0x0;
  public final static byte STATUS_OFFSET_LOGGEDIN = 0x01;
  public final static byte STATUS_OFFSET_ITKN_SESSION = 0x02;
  public final static byte STATUS_OFFSET_APPLET_STATE = 0x03;

  /**
   * P1 values that getStatus uses to choose reading the comment, writing the comment, or reading
   * the authentication public key plus user name.
   */
  public final static byte P1_GETCOMMENT = (byte) 0xff;
  public final static byte P1_SETCOMMENT = (byte) 0xfe;
  public final static byte P1_GETDRPUB = (byte) 0xfd;

  /**
   * Passes only the applet type 3 to the superclass and allocates no buffers or keys; install uses
   * the other constructor.
   */
  private DataRecovery() {
    super((byte) 3);
  }

  /**
   * Install applet.
   */
  private DataRecovery(byte[] bArray, short bOffset, byte bLength) {
    super((byte) 3);
    // These session buffers are CLEAR_ON_DESELECT transient arrays, so derived data, session key
    // and previous MAC are lost whenever the applet is deselected.
    tokenDerivedData = JCSystem.makeTransientByteArray((short) 16, JCSystem.CLEAR_ON_DESELECT);
    tokenSession = JCSystem.makeTransientByteArray((short) 16, JCSystem.CLEAR_ON_DESELECT);
    tokenMacSessKey = JCSystem.makeTransientByteArray((short) 16, JCSystem.CLEAR_ON_DESELECT);
    tokenPrevMAC = JCSystem.makeTransientByteArray((short) 8, JCSystem.CLEAR_ON_DESELECT);

    // Persistent 256-byte scratch area; every crypto call receives it as offset 0 and its full
    // length.
    this.tempSpace = new byte[256];
    aks = null;
    tokenAks = null;
    // Only key pair containers are built here; no keys are generated, which is why the public and
    // private references start as null.
    localKeyPair = new KeyPair(KeyPair.ALG_RSA, (short) 1024);
    localPubKey = null;
    localPrivKey = null;
    authKeyPair = new KeyPair(KeyPair.ALG_RSA, (short) 1024);
    authPubKey = null;
    authPrivKey = null;
    // Built once at install and reused for every session; select, deselect and a failed
    // certificate check clear it.
    iAuthPubKey = (RSAPublicKey) KeyBuilder.buildKey(KeyBuilder.TYPE_RSA_PUBLIC,
                                                     (short) 1024,
                                                     false);//false: no key encryption
    appletState = new DataRecoveryStateMachine();

    // The install parameters hold the AID as a length byte followed by the AID bytes.
    register(
      bArray, (short) (bOffset + 1) /* AID follows its length byte */, bArray[bOffset]);
  }

  /**
   * Authenticates user.
   * <p>
   * <code>CLA 00 INS 10 P1 P2 LC</code>
   */
  public void authenticate(APDU apdu) {
    byte[] APDUBuffer = apdu.getBuffer();
    apdu.setIncomingAndReceive();
    // The lockout check runs before any credential check, so a locked applet rejects every attempt
    // with 0x6F51, including correct ones.
    if (loginTries > MAX_FAILED_LOGINS) {
      ISOException.throwIt((short) 0x6F51);
    }
    // On failure the auth state drops to 0 and the counter increments before the status word is
    // thrown; on success the counter resets to 0.
    short retcode = super.authenticate(APDUBuffer);
    if (retcode != ISO7816.SW_NO_ERROR) {
      userAuth.transition( (short) 0);
      loginTries++;
      ISOException.throwIt(retcode);
    }
    else {
      loginTries = 0;
      userAuth.transition( (short) 1);
    }
  }

  /**
   * <code>CLA 00 INS 52 P1 P2 LC</code>
   */
  public void createPkExtAuth(APDU apdu) {
    try {
      byte[] APDUBuffer = apdu.getBuffer();
      apdu.setIncomingAndReceive();
      // P1 must be 2; the 0x6300 thrown here is caught below, which moves the session to error
      // state 4 before rethrowing.
      if (APDUBuffer[ISO7816.OFFSET_P1] != 2) {
        ISOException.throwIt((short) 0x6300);
      }
      // The superclass builds the reply at offset 0 of the APDU buffer from pkCredentials starting
      // at offset 133, nonce1 and the session buffers, and returns its length.
      short len = super.createPkExtAuth(APDUBuffer,
                                        authPrivKey,
                                        (byte) 3,
                                        iAuthPubKey,
                                        pkCredentials,
                                        (short) 133,
                                        nonce1,
                                        (short) 0,
                                        tokenDerivedData,
                                        tokenSession,
                                        tokenMacSessKey,
                                        tokenPrevMAC,
                                        tempSpace, (short) 0, (short) tempSpace.length);
      // Session state 2 is the state process requires before authorization, ITKN, box-key and
      // token-data commands.
      tokenSessionState.transition( (short) 2);
      apdu.setOutgoingAndSend((short) 0, len);
    }
    catch (ISOException e) {
      // Make sure we transition to the error state.
      tokenSessionState.transition( (short) 4);
      // Make sure the proper encoded error code gets sent out.
      throw e;
    }
  }

  /**
   * <code>CLA 00 INS 56 P1 P2 LC</code>
   */
  public void createPkInitUpdate(APDU apdu) {
    try {
      byte[] APDUBuffer = apdu.getBuffer();
      apdu.setIncomingAndReceive();

      short cLen, dLen, cOff;
      cOff = 0;
      // Lc masked to 0..255; it is the chunk length for P1 0xff and the reply length for P1 0.
      dLen = (short) (0x00ff & APDUBuffer[ISO7816.OFFSET_LC]);
      // P1 0xff loads credential chunks and P1 0 verifies them; any other P1 is rejected and,
      // through the catch, sets the error state.
      switch (APDUBuffer[ISO7816.OFFSET_P1]) {
        case (byte) 0xff:
          // The state is set to 3 before the chunk is checked, so a bad length or P2 still ends in
          // state 4 through the catch.
          tokenSessionState.transition( (short) 3);
          switch (APDUBuffer[ISO7816.OFFSET_P2]) {
            // P2 1 takes exactly 155 bytes at offset 0 and P2 2 exactly 128 bytes at offset 155,
            // together filling the 283-byte pkCredentials.
            case 1:
              cLen = 155;
              cOff = 0;
              if (dLen != cLen) {
                ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
              }
              break;
            case 2:
              cLen = 128;
              cOff = 155;
              if (dLen != cLen) {
                ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
              }
              break;
            default:
              ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
              break;
          }
          Util.arrayCopyNonAtomic(APDUBuffer, ISO7816.OFFSET_CDATA,
                                  pkCredentials, cOff, dLen);
          // A chunk load returns only a status word, because dLen 0 skips the send below.
          dLen = 0;
          break;

        case 0 :
          cOff = 155;
          // Checks the 155-byte block at offset 0 against the 128 bytes at offset 155, with
          // iAuthPubKey passed as the key argument; any result other than 2 is a failure.
          if (super.verifyBrilevelCert(pkCredentials, (short) 0, cOff,
                                    pkCredentials, cOff,
                                    (short) 128,
                                    iAuthPubKey, tempSpace,
                                    (short) 0, (short) tempSpace.length)
              != 2) {
            // Clears the peer key before failing, so a key from an unverified credential is never
            // left loaded.
            iAuthPubKey.clearKey();
            ISOException.throwIt((short) 0x6300);
          }
          // The session is reset before a new init update is built, so values from an earlier
          // session are not reused.
          super.resetTokenSession();
          dLen = super.createPkInitUpdate(iAuthPubKey,
                                          (byte) 3,
                                          APDUBuffer,
                                          tokenDerivedData,
                                          nonce1,
                                          (short) 0,
                                          tempSpace, (short) 0, (short) tempSpace.length);
          tokenSessionState.transition( (short) 0);
          break;
        default:
          ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
          break;
      }

      // Only the P1 0 path produces reply data.
      if (dLen > 0) {
        apdu.setOutgoingAndSend((short) 0, dLen);
      }
    }
    catch (ISOException e) {
      // Make sure we transition to the error state.
      tokenSessionState.transition( (short) 4);
      // Make sure the proper encoded error code gets sent out.
      throw e;
    }
  }

  /**
   * Used to reset applet for debugging.
   * <code>CLA 00 INS 04 P1 P2 LC</code>
   */
  void debugReset(APDU apdu) {
    apdu.setIncomingAndReceive();
    // The auth key pair is not cleared here, so manufacturing does not have to create it again.
    super.debugReset();
    appletState.reset();
    // Only the length is reset; the old comment bytes remain in commentField but become
    // unreadable.
    commentLen = 0x0;
    // The local keys exist only after getTknData step 1, hence the null checks before clearing.
    if (localPrivKey != null) {
      localPrivKey.clearKey();
      localPrivKey = null;
    }
    if (localPubKey != null) {
      localPubKey.clearKey();
      localPubKey = null;
    }
    firstUser = true;
    // Throwing SW_NO_ERROR ends processing with status 9000 and no data.
    ISOException.throwIt(ISO7816.SW_NO_ERROR);
  }

  public void deselect() {
    // Clears the peer key so it cannot carry over into the next selection.
    iAuthPubKey.clearKey();
    super.deselect();
  }

  /**
   * <code>CLA 00 INS 34 P1 P2</code>
   */
  short getStatus(byte[] buffer,
                          short startOffset) {
    short off = startOffset;
    // P1 1 writes the length byte at offset 0 and the certificate info from offset 1, ignoring
    // startOffset, and returns 1 plus that length.
    if (buffer[ISO7816.OFFSET_P1] == 1) {
      buffer[0] = (byte) sendCertInfo(buffer, (short) 1);
      return (short) (1 + buffer[0]);
    }
    if (buffer[ISO7816.OFFSET_P1] == 2) {
      // P1 2 reserves one length byte at startOffset and then writes the auth public key and
      // certificate info; for example, if they take 132 and 20 bytes from offset 0, off ends at
      // 153, buffer[0] is 152 and 153 is returned.
      off++;
      off += sendPub(authPubKey,
                     buffer,
                     off);
      off += sendCertInfo(buffer, off);
      buffer[startOffset] = (byte) (off - startOffset - 1);
      return (short) (off - startOffset);
    }
    if (buffer[ISO7816.OFFSET_P1] == 3) {
      off = sendCert(buffer, off);
      return off;
    }
    // Writing the comment requires a logged-in user; the transaction keeps the length and the
    // content consistent if power is lost mid-copy.
    if (buffer[ISO7816.OFFSET_P1] == P1_SETCOMMENT) {
      if (userAuth.getCurrentState() == 1) {
        JCSystem.beginTransaction();
        commentLen = buffer[ISO7816.OFFSET_LC];
        Util.arrayCopy(buffer, ISO7816.OFFSET_CDATA, commentField, (short) 0,
                       (short) (0xff & commentLen));
        JCSystem.commitTransaction();
        // Echoes the stored length as the one-byte reply.
        buffer[0] = commentLen;
        return (short) 1;
      }
      else {
        ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
      }
    }
    // Reply is the length byte followed by the comment; for example, commentLen 0xC8 sends 200
    // comment bytes and returns 201.
    if (buffer[ISO7816.OFFSET_P1] == P1_GETCOMMENT) {
      // Comment field can be read independent of user authentication.
      buffer[startOffset] = commentLen;
      startOffset++;
      Util.arrayCopyNonAtomic(commentField, (short) 0,
                              buffer, startOffset, (short) (0xff & commentLen));
      return (short) (((short) (0xff & commentLen)) + 1);
    }
    // manufacturing string
    if (buffer[ISO7816.OFFSET_P1] == 0x30) {
      // All 128 bytes are copied, but the returned length is 1 plus the stored length byte, so
      // manuString[0] decides how much is sent.
      Util.arrayCopyNonAtomic(SecureApplet.manuString, (short) 0, buffer, startOffset, (short) 128);
      return (short) (1 + (0xff & SecureApplet.manuString[0]));
    }
    if (buffer[ISO7816.OFFSET_P1] == P1_GETDRPUB) {
      // Writes from offset 0 regardless of startOffset: the auth public key, then the user name
      // length, then the user name bytes.
      short len = sendPub(authPubKey, buffer, (short) 0);
      buffer[len] = super.userLength;
      len++;
      Util.arrayCopyNonAtomic(super.user, (short) 0, buffer, len, super.userLength);
      len += super.userLength;

      return len;
    }

    // Applet Type
    off = startOffset;
    // Default reply: applet type 3, then the auth, token-session and applet states.
    buffer[off] = 3;
    off = (short) (startOffset + 1);
    // Authentication State
    buffer[off] = userAuth.getCurrentState();
    off = (short) (startOffset + 2);
    // Token Session State
    buffer[off] = tokenSessionState.getCurrentState();
    off = (short) (startOffset + 3);
    // Applet State
    buffer[off] = appletState.getCurrentState();
    return 4;
  }

  /**
   * Takes query from I2C device and needs to build a single APDU to send back.
   * <p>
   * P1 must be 3; P2 selects the step:
   * 0: start;
   * 1: create the local key pair if needed, send public key and certificate info;
   * 2: send certificate;
   * 3: send local public key;
   * 4: receive peer public key and sign the local public key;
   * 5: finish and mark the applet done.
   * The answer is a wrapped data request for the next step.
   */
   public void getTknData(APDU apdu) {
     byte[] buffer = apdu.getBuffer();
     // Every step requires P1 3, even step 0, whose data is not unwrapped.
     if (buffer[ISO7816.OFFSET_P1] != 3) {
       ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
     }

     byte p2 = buffer[ISO7816.OFFSET_P2];
     // Trailing byte appended after the wrapped request: 0x19 for steps 1 to 4, 0x37 for step 0
     // and 1 after step 5.
     byte resultLen = 0x19;
     short dataLen = 0;

     // Steps 1 to 5 arrive wrapped and are unwrapped first; step 0 is only received.
     if (p2 != 0) {
         buffer = tokenUnwrap(apdu);
         // Step data is staged at SYNC_HEADER.length; the request header is written later at
         // offset 0, and its last byte is overwritten with dataLen.
         short dataStartOffset = (short) SYNC_HEADER.length;

         switch (p2) {
           case 1:
             short offset = (short) (ISO7816.OFFSET_CDATA);
             // Step 1 requires exactly 32 data bytes, which are passed to setRandom before the key
             // pair is generated.
             if (buffer[ISO7816.OFFSET_LC] != 32)
               ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
             // The local key pair is generated only once; a repeated step 1 reuses it and only
             // resends the auth key and certificate info.
             if (localPrivKey == null) {
               setRandom(buffer, offset, (short) 32);
               createKeyPair(localKeyPair,
                             pkCredentials,
                             tempSpace);
               localPubKey = (RSAPublicKey) localKeyPair.getPublic();
               localPrivKey = (RSAPrivateKey) localKeyPair.getPrivate();
             }
             dataLen += sendPub(authPubKey,
                                buffer,
                                dataStartOffset);
             dataLen += sendCertInfo(buffer,
                                     (short) (dataStartOffset + dataLen));
             resultLen = 0x19;
             break;
           case 2:
             dataLen = sendCert(buffer, dataStartOffset);
             break;
           case 3:
             dataLen = sendPub(localPubKey, buffer, dataStartOffset);
             break;
           // Step 4 serializes the local public key, signs it in place with authPrivKey so that
           // dataLen becomes the signature length, and also stores the serialized key at
           // pkCredentials offset 0.
           case 4:
             sendPub(authPubKey,
                     buffer,
                     dataStartOffset);
             receivePub(buffer, dataStartOffset, iAuthPubKey);
             short len = sendPub(localPubKey, buffer, dataStartOffset);
             dataLen = asymSign(buffer, dataStartOffset, len,
                                buffer,  dataStartOffset,
                                authPrivKey,
                                tempSpace, (short) 0, (short) tempSpace.length);
             sendPub(localPubKey, pkCredentials, (short) 0);
             break;
           case 5:
             break;
           default:
             ISOException.throwIt(ISO7816.SW_INCORRECT_P1P2);
         }
     }
     else {
       apdu.setIncomingAndReceive();
       resultLen = 0x37;
     }

         short len = 0x0;
         // Finishing step 5 sets the applet state to 1, after which process refuses getTknData; P2
         // -1 puts 0xff into the next request, while any other step asks for P2 plus one.
         if (p2 == 5) {
           appletState.transition( (short) 1);
           p2 = -1;
           resultLen = 1;
         }
         else {
           p2++;
         }
         // Set header and P2 of the next request
         len = createDataRequest(buffer, (short) 0, (byte) 3, p2);
         // All cases include an indefinite amount of data.
         buffer[(short) (len - 1)] = (byte) dataLen;
         // dataLen occupies the final header byte, and len then moves past the data that is
         // already in place.
         len += dataLen;

         // Wrapping starts at offset 1 because byte 0 is kept for the overall length; tokenWrap
         // returns how many bytes it appended.
         len += tokenWrap(buffer, (short) 1 /* Account for length */,
                           (short) (len - 1));
         buffer[len] = resultLen;
         len++;
         // The leading length byte does not count itself.
         buffer[0] = (byte) (len - 1);

         apdu.setOutgoingAndSend((short) 0, len);
   }


  /**
   * Platform entry point; the constructor registers the new instance.
   */
  public static void install(byte[] bArray, short bOffset, byte bLength) {
    new DataRecovery(bArray, bOffset, bLength);
  }

  /**
   * Perform manufacturing server localization functions.
   * <p>
   * SEND: CLA INS P1 P2 LC <DATA>
   * <p>
   * <code>CLA 00 INS 54 P1 P2 LC</code>
   */
  void manufacture(APDU apdu) {
    byte[] buffer = apdu.getBuffer();
    apdu.setIncomingAndReceive();
    short len = 0;
    byte p1 = buffer[ISO7816.OFFSET_P1];

    // P1 0 creates the auth key pair, 2 loads the server public key, 3 stores and checks the
    // certificate and sets the historical bytes, and 4 stores the manufacturing string.
    switch (p1) {
      case 0 :
        // Create authentication key pair
        if (authPrivKey == null) {
          // Generated only if missing, so repeating P1 0 keeps the existing key pair.
          createKeyPair(authKeyPair, pkCredentials, tempSpace);
          authPubKey = (RSAPublicKey) authKeyPair.getPublic();
          authPrivKey = (RSAPrivateKey) authKeyPair.getPrivate();
        }
        break;
      case 2:
        len = 1;
        // The server key can be loaded once; the reply byte is 0 if a key was already present and
        // 1 if it was just loaded.
        if (brilevelPubKey.isInitialized()) {
          buffer[0] = 0;
        }
        else {
          receivePub(buffer, (short) ISO7816.OFFSET_CDATA, brilevelPubKey);
          buffer[0] = 1;
        }
        break;
      case 3:
        // Copies 129 bytes starting at the Lc byte, so element 0 of the certificate array holds Lc
        // and the 128 certificate bytes start at 1.
        Util.arrayCopyNonAtomic(buffer, (short) (ISO7816.OFFSET_CDATA - 1),
                                  brilevelCert, (short) 0, (short) 129);
        // Rebuilds the signed content, the auth public key followed by certificate info, at offset
        // 0; verification must return 3 to count as passed.
        len = super.sendPub(authPubKey, buffer, (short) 0);
        len += super.sendCertInfo(buffer, len);
        // Report whether the certificate verified.
        if (super.verifyBrilevelCert(buffer, (short) 0, len,
                                  brilevelCert, (short) 1,
                                  (short) 128, null,
                                  tempSpace, (short) 0, (short) tempSpace.length)
            != 3) {
          buffer[0] = 0;
        }
        else {
          buffer[0] = 1;
        }

        // The reply is only the result byte at offset 0; the historical bytes are built from
        // offset 1.
        len = 1;
        // Historical bytes: "Brilevel" followed by five bytes of certificate info.
        short off = 1;
        // Five fixed ASCII bytes plus certInfo bytes 17 to 21: off goes from 1 to 6 to 11, so 10
        // historical bytes are set.
        buffer[off++] = (byte)'D';
        buffer[off++] = 'e'; buffer[off++] = 'c';
        buffer[off++] = 'r'; buffer[off++] = 'u';
        Util.arrayCopyNonAtomic(certInfo, (short) 17,
                                buffer, off, (short) 5);
        off += 5;
        OPSystem.setATRHistBytes(buffer, (short) 1, (byte) (off - 1));
        break;
      case 4:
        // Lc plus one, because the copy includes the Lc byte as the string's length prefix; Lc 127
        // gives 128 and is accepted, while Lc 128 gives 129 and fails with 0x6700.
        len = (short) (0xff & buffer[4]);
        ++len;
        if (len > 128) {
          ISOException.throwIt((short) 0x6700);
        }
        // load the manufacturing string, including its length byte
        Util.arrayCopyNonAtomic(buffer, (short) 4, SecureApplet.manuString, (short) 0, len);
        // Storing the string returns status only.
        len = 0;
        break;
      default:
        ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
    }
    if (len > 0) {
      apdu.setOutgoingAndSend((short) 0, len);
    }
  }

  public void process(APDU apdu) throws ISOException {
    byte[] apdubuf = apdu.getBuffer();
    // Bit 0x04 of CLA is masked off, so both CLA 00 and 04 are handled as class 0.
    byte cla = (byte) (apdubuf[ISO7816.OFFSET_CLA] & (byte) 0xfb);
    byte ins = apdubuf[ISO7816.OFFSET_INS];
    if (cla == 0) {
      // Check if in proper state to handle requests.
      if (ins == 0x34) {
        // Status, authentication, debug reset and SELECT are handled before any state check.
        getStatus(apdu);
        return;
      }
      if (ins == INS_AUTHENTICATE) { //16
        authenticate(apdu);
        return;
      }
      if (ins == 0x04) { //4
        debugReset(apdu);
        return;
      }
      if (ins == ISO7816.INS_SELECT) {
        processSelect(apdu);
        return;
      }
      byte astate = appletState.getCurrentState();
      if ( (astate == 1) &&
          (ins == INS_INITIALUSER)) { //20
        updateUserLogin(apdu);
        return;
      }
      // Proceed only if manufacturing
      if ( (ins == 0x54)
          && (astate == 1)) { //84
        // With P1 0xff the reply is a single zero byte and manufacture is not called.
        if (apdubuf[ISO7816.OFFSET_P1] == (byte) 0xff) {
          apdu.setIncomingAndReceive();
          apdubuf[0] = 0;
          apdu.setOutgoingAndSend((short) 0, (short) 1);
        }
        else {
          manufacture(apdu);
        }
        return;
      }
      // No operations allowed until user is logged in.
      byte ustate = userAuth.getCurrentState();
      // Everything below requires a logged-in user.
      if (ustate == 1) {
        // Init update is allowed in any session state, since it starts a new session.
        if (ins == 0x56) {
          createPkInitUpdate(apdu);
          return;
        }
        // State check occurs within function.
        byte tstate = tokenSessionState.getCurrentState();
        // Ext auth runs only in session state 1; any other state fails with conditions not
        // satisfied.
        if (ins == 0x52) {
          // PK_INITUPDATE must have previously been run.
          if (tstate == 1) {
            createPkExtAuth(apdu);
          }
          else {
            ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
          }
          return;
        }
        // Login changes are also accepted here, in any applet state, once the user is logged in.
        if (ins == INS_INITIALUSER) { //20
          updateUserLogin(apdu);
          return;
        }
        // Master key recovery needs only a logged-in user, not an established session.
        if (ins == 0x38) {
          recoverMK(apdu);
          return;
        }
        // Check if applet is ready for proper operation.
        if (tstate == 2) {
          // Authorization and ITKN commands also require applet state 0.
          if ( (astate == 0) && (ins == 0x12)) {
            sendAuthorization(apdu);
            return;
          }
          if ( (astate == 0) && (ins == 0x48)) {
            if (apdubuf[ISO7816.OFFSET_P1] == 0x2) {
              if (apdubuf[ISO7816.OFFSET_P2] == (byte) 0xe0 ||
                  apdubuf[ISO7816.OFFSET_P2] == (byte) 0xe2 ) {
                sendReplaceITKN(apdu);
              }
              else if (apdubuf[ISO7816.OFFSET_P2] == (byte) 0xe1) {
                sendITKNGenKey(apdu);
              }
              else {
                ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
              }
            }
            else {
              ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
            }
            return;
          }
          if (ins == 0x28) {
            signBoxKey(apdu);
            return;
          }

          // Once the applet state is 1, getTknData and any other unmatched instruction fail here
          // with conditions not satisfied.
          if (appletState.getCurrentState()
              == 1)
            ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
          if (ins == INS_GET_TKN_DATA) {
            getTknData(apdu);
            return;
          }
        }
        else ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
      }
      else {
        ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
      }
      // Reached only for a class-0 instruction that no branch above handled.
      ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
    }
    else ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
  }

  /**
   * Parses the token identifier and secret share parameters from
   * the data section of an APDU.
   */

  short receiveSecretShareParams(byte[] apduBuffer, short off) {
    // Copies exactly 4 bytes and returns 4 so the caller can advance its offset.
    Util.arrayCopy(apduBuffer, off, ssParams, (short) 0, (short) ssParams.length);
    return (short) ssParams.length;
  }


  void receiveTknId(byte[] apduBuffer, short off) {
    // Copies exactly 16 bytes from the given offset; the length is not checked against Lc.
    Util.arrayCopy(apduBuffer, off, tknId, (short) 0, (short) 16);
  }

  public void recoverMK(APDU apdu) {
    byte[] apduBuf = apdu.getBuffer();
    apdu.setIncomingAndReceive();

    // Decrypts the Lc data bytes in place with the local private key.
    rsaDecrypt(apduBuf, (short) (ISO7816.OFFSET_CDATA), (short) (0xff & apduBuf[ISO7816.OFFSET_LC]),
               localPrivKey, tempSpace, (short) 0, (short) tempSpace.length);

    // The first plaintext byte is taken as a length; that byte and its data are moved to offset 0,
    // so a first byte of 0x20 copies 33 bytes.
    short datalen = (short) ((apduBuf[ISO7816.OFFSET_CDATA] & 0xff) + 1);
    Util.arrayCopyNonAtomic(apduBuf, ISO7816.OFFSET_CDATA,
                            apduBuf, (short) 0, datalen);
    apdu.setOutgoingAndSend((short) 0, (short) 240);
  }

  public boolean select() {
    // Clears any leftover peer key before the superclass select runs.
    iAuthPubKey.clearKey();
    super.select();
    return true;
  }

  void sendAuthorization(APDU apdu) {
    apdu.setIncomingAndReceive();
    byte[] apduBuf = apdu.getBuffer();
    // Requires P1 3 and P2 0x23; the P2 value is copied into the outgoing command.
    if (apduBuf[ISO7816.OFFSET_P1] != 3) {
      ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
    }
    byte le = 1;
    byte banks = apduBuf[ISO7816.OFFSET_P2];
    switch (banks) {
      // Authorize both banks
      case 0x23:
      break;
      default:
        ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
        break;
    }

    // rsaDecrypt replaces len with the plaintext length.
    short len = (short) (apduBuf[ISO7816.OFFSET_LC] & 0xff);
    len = rsaDecrypt(apduBuf, (short) (ISO7816.OFFSET_CDATA), len,
                     localPrivKey, tempSpace, (short) 0, (short) tempSpace.length);

    // Reformat buffer
    Util.arrayCopyNonAtomic(apduBuf, ISO7816.OFFSET_LC,
                            apduBuf, (short) (ISO7816.OFFSET_CDATA), (short) (len + 1));
    // The previous copy shifted the plaintext one byte right so that it starts at offset 6; this
    // copy then lays the header over the front, and the next lines set CLA, P1, P2 and Lc.
    Util.arrayCopyNonAtomic(HEADER_AUTH, (short) 0, apduBuf, (short) 0,
                            (short) HEADER_AUTH.length);
    // Set P1
    apduBuf[3] = 2;
    // Set banks
    apduBuf[4] = banks;
    // Set CLA
    apduBuf[1] = 4;

    // Set lc
    apduBuf[5] = (byte) 0x80;
    // Zero-pads the data to 128 bytes; for example, 100 plaintext bytes occupy 6 to 105 and 28
    // zeros fill 106 to 133.
    Util.arrayFillNonAtomic(apduBuf, (short) (6 + len),
                            (short) (128 - len),
                            (byte) 0);

    // set offset to last byte of data
    len = (short) (HEADER_AUTH.length +
                   128 - 1);

    // len points at the last data byte when wrapping starts at offset 1, and tokenWrap returns the
    // number of bytes it appended.
    len += tokenWrap(apduBuf, (short) 1, len);

    // set le
    len++;
    // Le 1 follows the wrapped command, and byte 0 holds the count of bytes after itself.
    apduBuf[len] = le;
    apduBuf[0] = (byte) len;
    len++;
    apdu.setOutgoingAndSend((short) 0, (short) 240);
  }

  void sendITKNGenKey(APDU apdu) {
    apdu.setIncomingAndReceive();
    byte[] apduBuf = apdu.getBuffer();
    // set CLA
    apduBuf[1] = 4; //4
    // Set INS
    apduBuf[2] = (byte) 0x48;
    // Set P1
    apduBuf[3] = 2;
    // Set P2 to indicate which bank.
    apduBuf[4] = (byte) 0xe1;

    // Set lc
    apduBuf[5] = (byte) 0x00;

    short len = (short) 5;
    len += tokenWrap(apduBuf, (short) 1, len);

    // set le
    len++;
    // Le 2 follows the wrapped command, and byte 0 holds the count of bytes after itself.
    apduBuf[len] = (byte) 0x02;
    apduBuf[0] = (byte) len;
    apdu.setOutgoingAndSend((short) 0, (short) 240);
  }

  void sendReplaceITKN(APDU apdu) {
    apdu.setIncomingAndReceive();
    byte[] apduBuf = apdu.getBuffer();
    // process only forwards P2 values E0 and E2 here, and the value is copied into the outgoing
    // command.
    byte banks = apduBuf[ISO7816.OFFSET_P2]; //P2 is 0xe0 or 0xe2
    short len = (short) (apduBuf[ISO7816.OFFSET_LC] & 0xff);
    // Same decrypt, shift, pad and wrap sequence as sendAuthorization, with INS forced to 48 and
    // Le F0.
    len = rsaDecrypt(apduBuf, (short) (ISO7816.OFFSET_CDATA), len,
                     localPrivKey, tempSpace, (short) 0, (short) tempSpace.length);

    // Reformat buffer
    Util.arrayCopyNonAtomic(apduBuf, ISO7816.OFFSET_LC,
                            apduBuf, (short) (ISO7816.OFFSET_CDATA), (short) (len + 1));
    Util.arrayCopyNonAtomic(HEADER_AUTH, (short) 0, apduBuf, (short) 0,
                            (short) HEADER_AUTH.length);
    // Set P1
    apduBuf[3] = 2;
    // Set banks
    apduBuf[4] = banks;
    // Set INS
    apduBuf[2] = (byte) 0x48;
    // Set CLA
    apduBuf[1] = 4;

    // Set lc
    apduBuf[5] = (byte) 0x80;
    Util.arrayFillNonAtomic(apduBuf, (short) (6 + len),
                            (short) (128 - len),
                            (byte) 0);

    // set offset to last byte of data
    len = (short) (HEADER_AUTH.length +
                   128 - 1);

    len += tokenWrap(apduBuf, (short) 1, len);

    // set le
    len++;
    apduBuf[len] = (byte) 0xF0;
    apduBuf[0] = (byte) len;
    len++;
    apdu.setOutgoingAndSend((short) 0, (short) 240);
  }

  public void signBoxKey(APDU apdu) {
    // Unwraps the session-protected command before signing its data.
    byte[] apduBuf = tokenUnwrap(apdu);

    short dataLen = (short) (0xff & apduBuf[ISO7816.OFFSET_LC]);
    // Signs the Lc data bytes with the local private key into pkCredentials, and dataLen becomes
    // the signature length.
    dataLen = asymSign(apduBuf, (short) (ISO7816.OFFSET_CDATA), dataLen,
                       pkCredentials, (short) 0,
                       localPrivKey,
                       tempSpace, (short) 0, (short) tempSpace.length);
    // datalen, the certificate info length, differs only in case from dataLen, the signature
    // length.
    short datalen = sendCertInfo(apduBuf, (short)1);

    // The signature follows the certificate info; for example, 20 info bytes and a 128-byte
    // signature put the signature at 21 to 148 and set byte 0 to 148.
    Util.arrayCopyNonAtomic(pkCredentials, (short) (0),
                            apduBuf, (short) (datalen+1), dataLen);
    apduBuf[0] = (byte) (datalen + dataLen);
    apdu.setOutgoingAndSend((short) 0, (short) 240);
  }

  /**
   * Updates the user login. The first successful update only clears the
   * first-user flag; later successful updates while the applet state is 1
   * move the applet state machine back.
   * <p>
   * <code>
   * CLA 00 INS 14 P1 P2 Lc* Data*
   * </code>
   */
  public void updateUserLogin(APDU apdu) {
    apdu.setIncomingAndReceive();
    // The transaction covers the superclass update and the change to firstUser or appletState, so
    // either all of these commit or none do.
    JCSystem.beginTransaction();
    short retcode = updateUserLogin(apdu.getBuffer());
    if (retcode == ISO7816.SW_NO_ERROR) {
      // The first successful update after install or debugReset only clears firstUser; later ones
      // move applet state 1 back to 0.
      if (appletState.getCurrentState() == 1 && !firstUser)
        appletState.transition( (short) 0);
      else
        firstUser = false;
      JCSystem.commitTransaction();
    }
    else {
      // Aborting rolls back persistent writes made inside the transaction before the error status
      // is thrown.
      JCSystem.abortTransaction();
      ISOException.throwIt(retcode);
    }
  }
}

package com.brilevel.token;

import javacard.framework.APDU;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.KeyBuilder;
import javacard.security.KeyPair;
import javacard.security.RSAPrivateKey;
import javacard.security.RSAPublicKey;

import visa.openplatform.OPSystem;

public class DataRecovery extends TokenSessionInitiator {

  // INS codes
  public static final byte INS_AUTHENTICATE = (byte) 0x10;
  public static final byte INS_INITIALUSER = (byte) 0x14;

  // variables that describe the token user
  private byte[] tknId = new byte[16];

  // text set on a token to help the user identify the token owner
  public static final short COMMENT_MAX_SIZE = -1;
  private byte[] commentField = new byte[255];
  private byte commentLen = 0;

  // set until the first user login has been stored
  private boolean firstUser = true;


  private short loginTries = 0;
  public static final short MAX_FAILED_LOGINS = 10000;

  // long term RSA key used by the token to authenticate
  private KeyPair authKeyPair;
  private RSAPrivateKey authPrivKey;
  private RSAPublicKey authPubKey;
  private RSAPublicKey iAuthPubKey;

  private byte[] pkCredentials = new byte[283];
  private byte[] tempSpace = null;
  private byte[] nonce1 = new byte[16];
  private byte[] shareKey = new byte[52];
  private boolean shareInit = false;


  // state Machine and partner objects
  private DataRecoveryStateMachine appletState;
  static final byte HEADER_INIT[] =
      {(byte) 0x0E,
          (byte) 0x04,
          (byte) 0x40,
          (byte) 0x03,
          (byte) 0x00,
          (byte) 0x08
      };
  static final byte HEADER_EXTAUTH[] =
      {(byte) 0x15,
          (byte) 0x04,
          (byte) 0x42,
          (byte) 0x03,
          (byte) 0x00,
          (byte) 0x10
      };


  // STATUS codes
  public static final byte STATUS_OFFSET_APPLET_TYPE = 0;
  public static final byte STATUS_OFFSET_LOGGEDIN = 1;
  public static final byte STATUS_OFFSET_ITKN_SESSION = 2;
  public static final byte STATUS_OFFSET_APPLET_STATE = 3;
  public static final byte P1_GETCOMMENT = (byte) 0xFF;
  public static final byte P1_SETCOMMENT = (byte) 0xFE;
  public static final byte P1_GETDRPUB = (byte) 0xFD;

  private DataRecovery() {
    super((byte) 3);
  }

  /**
   * Only this class's install method should create the applet object.
   */
  private DataRecovery(byte[] buffer, short offset, byte length) {
    super((byte) 3);
    // session data is cleared on deselect
    tokenDerivedData = JCSystem.makeTransientByteArray((short) 16, JCSystem.CLEAR_ON_DESELECT);
    tokenSession = JCSystem.makeTransientByteArray((short) 16, JCSystem.CLEAR_ON_DESELECT);
    tokenMacSessKey = JCSystem.makeTransientByteArray((short) 16, JCSystem.CLEAR_ON_DESELECT);
    tokenPrevMAC = JCSystem.makeTransientByteArray((short) 8, JCSystem.CLEAR_ON_DESELECT);
    tempSpace = new byte[256];
    aks = null;
    tokenAks = null;

    authKeyPair = new KeyPair(KeyPair.ALG_RSA, (short) 1024);
    authPubKey = null;
    authPrivKey = null;
    iAuthPubKey = (RSAPublicKey) KeyBuilder.buildKey(KeyBuilder.TYPE_RSA_PUBLIC, (short) 1024, false);

    appletState = new DataRecoveryStateMachine();
    register(buffer, (short) (offset + 1), buffer[offset]);
  }

  /**
   * Authenticate local user
   */
  public void authenticate(APDU apdu) {
    byte[] buffer = apdu.getBuffer();
    apdu.setIncomingAndReceive();

    // check for too many failed logins
    if (loginTries > MAX_FAILED_LOGINS) {
      ISOException.throwIt((short) 0x6F51);
    }
    short retcode = super.authenticate(buffer);
    if (retcode != (short) 0x9000) {
      userAuth.transition((short) 0);
      loginTries++;
      ISOException.throwIt(retcode);
    } else {
      loginTries = 0;
      userAuth.transition((short) 1);
    }
  }


  void createKeys(APDU apdu) {
    byte[] buffer = null;
    short validMsgLen = 0;
    buffer = tokenUnwrap(apdu);

    // validate message is correct length
    validMsgLen = (short) (0xff & buffer[4]);
    if (validMsgLen < 32) {
      ISOException.throwIt((short) 0x6700);
    }
    if (!shareInit) {
      this.setRandom(buffer, (short) 5, (short) 32);
      this.getRandom(shareKey, (short) 0, (short) shareKey.length);
      shareInit = true;
      appletState.transition(DataRecoveryStateMachine.TRANS_NEW_KEYS);
      buffer[0] = (byte) 1;
    } else {
      buffer[0] = (byte) 0;
    }

    // clear the seed data from the buffer
    Util.arrayFillNonAtomic(buffer, (short) 5, (short) 32, (byte) 0x00);

    apdu.setOutgoingAndSend((short) 0, (short) 1);
  }

  /**
   * Builds the external authenticate message for the remote token.
   */
  public void createPkExtAuth(APDU apdu) {
    try {
      byte[] buffer = apdu.getBuffer();
      apdu.setIncomingAndReceive();

      // check P1
      if (buffer[2] != 2) {
        ISOException.throwIt((short) 0x6300);
      }
      // pass off the message to the SecureApplet method for generating a public key authenticate.
      short len = createPkExtAuth(buffer, authPrivKey, (byte) 3,
          iAuthPubKey, pkCredentials, (short) 133,
          nonce1, (short) 0, tokenDerivedData, tokenSession, tokenMacSessKey,
          tokenPrevMAC, tempSpace, (short) 0, (short) tempSpace.length);
      tokenSessionState.transition(InitiatorSessionStateMachine.TRANS_IU_RESP_OK);
      apdu.setOutgoingAndSend((short) 0, len);
    } catch (ISOException e) {
      tokenSessionState.transition(InitiatorSessionStateMachine.TRANS_ERROR);
      throw e;
    }
  }

  /**
   * Loads the remote token's credentials (P1 0xFF) and, with P1 0x00,
   * verifies them and builds the initialize update message.
   */
  public void createPkInitUpdate(APDU apdu) {
    try {
      byte[] buffer = apdu.getBuffer();
      apdu.setIncomingAndReceive();
      short offset = 0;

      short len = (short) (0xff & (buffer[4]));
      byte mode = buffer[2];
      switch (mode) {
        case (byte) 0xFF:
          tokenSessionState.transition(InitiatorSessionStateMachine.TRANS_IU_LOADDATA);
          byte p2 = buffer[3];
          switch (p2) {
            case 1:
              offset = 0;
              if (len != 155) {
                ISOException.throwIt((short) 0x6700);
              }
              break;
            case 2:
              offset = 155;
              if (len != (pkCredentials.length - 155)) {
                ISOException.throwIt((short) 0x6700);
              }
              break;
            default:
              ISOException.throwIt((short) 0x6B00);
          }
          Util.arrayCopyNonAtomic(buffer, (short) 5, pkCredentials, offset, len);
          len = 0;
          break;
        case 0: // once all the authentication credentials have been loaded,
          // verify the signature, create the initUpdate message and return it
          offset = 155;
          // verify the credentials and load them into iAuthPubKey
          if (this.verifyBrilevelCert(pkCredentials, (short) 0, offset, pkCredentials, offset, (short) (pkCredentials.length - offset), iAuthPubKey, tempSpace, (short) 0, (short) tempSpace.length) != 2) {
            iAuthPubKey.clearKey();
            ISOException.throwIt((short) 0x6300);
          }
          resetTokenSession();
          len = createPkInitUpdate(iAuthPubKey, (byte) 3, buffer,
              tokenDerivedData, nonce1, (short) 0,
              tempSpace, (short) 0, (short) tempSpace.length);
          tokenSessionState.transition(InitiatorSessionStateMachine.TRANS_SEND_IU);
          break;
        default:
          ISOException.throwIt((short) 0x6b00);
      }
      if (len > 0) {
        apdu.setOutgoingAndSend((short) 0, len);
      }
    } catch (ISOException e) {
      tokenSessionState.transition(InitiatorSessionStateMachine.TRANS_ERROR);
      throw e;
    }
  }

  /**
   * Reset all values to the power-on state, including the recovery keys.
   */
  void debugReset(APDU apdu) {
    apdu.setIncomingAndReceive();
    super.debugReset();
    appletState.reset();
    commentLen = 0;
    shareInit = false;
    Util.arrayFillNonAtomic(shareKey, (short) 0, (short) shareKey.length, (byte) 0x00);
    Util.arrayFillNonAtomic(shareKey, (short) 0, (short) shareKey.length, (byte) 0xff);
    Util.arrayFillNonAtomic(shareKey, (short) 0, (short) shareKey.length, (byte) 0x00);
    firstUser = true;

    ISOException.throwIt((short) 0x9000);
  }

  public void deselect() {
    iAuthPubKey.clearKey();
    super.deselect();
  }

  /**
   * getStatus() is sent with the P1 value set to:
   * 0x01, cert info
   * 0x02, authPubKey and cert info
   * 0x03, cert packet
   * 0xFD, authPubKey and user identifier
   * 0xFE, set the comment
   * 0xFF, get the comment
   * 0x30, manufacturing string
   * anything else returns the applet and state bytes
   */
  short getStatus(byte[] buffer, short statusOffset) {
    short len = statusOffset;
    byte statusType = buffer[2];
    if (statusType == 1) {
      buffer[0] = (byte) sendCertInfo(buffer, (short) 1);
      return (short) (1 + buffer[0]);
    } else if (statusType == 2) {
      len = (short) (statusOffset + 1);
      len += sendPub(authPubKey, buffer, len);
      len += sendCertInfo(buffer, len);
      buffer[statusOffset] = (byte) (len - statusOffset - 1);

    } else if (statusType == P1_GETDRPUB) {
      // return the Public Key modulus and exponent of the data recovery keys
      len = sendPub(authPubKey, buffer, (short) 0);
      // return the user identifier
      buffer[len++] = userLength;
      Util.arrayCopyNonAtomic(user, (short) 0, buffer, len, (short) userLength);
      len += 32;
      return len;
    } else if (statusType == 0x03) {
      return sendCert(buffer, statusOffset);
    } else if (statusType == P1_SETCOMMENT) {
      if (userAuth.getCurrentState() == 1) {
        JCSystem.beginTransaction();
        commentLen = buffer[4];
        Util.arrayCopy(buffer, (short) 5, commentField, (short) 0, (short) (0xff & commentLen));
        JCSystem.commitTransaction();

        buffer[0] = commentLen;
        return 1;
      } else {
        ISOException.throwIt((short) 0x6982);
      }
    } else if (statusType == P1_GETCOMMENT) {
      buffer[len++] = commentLen;
      Util.arrayCopyNonAtomic(commentField, (short) 0, buffer, len, (short) (0xff & commentLen));
      len += (short) (0xff & commentLen);
    }
    // manufacturing string
    else if (statusType == 0x30) {
      Util.arrayCopyNonAtomic(SecureApplet.manuString, (short) 0, buffer, len, (short) 128);
      len += (short) (1 + (0xff & SecureApplet.manuString[0]));
    } else {
      buffer[len++] = 3;
      buffer[len++] = userAuth.getCurrentState(); //user Auth State
      buffer[len++] = tokenSessionState.getCurrentState(); // token Session State
      buffer[len++] = appletState.getCurrentState(); // applet State
    }
    return (short) (len - statusOffset);
  }

  /**
   * Return the share key wrapped in the token session.
   */
  public void getTknData(APDU apdu) {
    byte[] buffer = apdu.getBuffer();
    apdu.setIncomingAndReceive();

    // check P1
    if (buffer[2] != 0x10) {
      ISOException.throwIt((short) 0x6A86);
    }
    short len = 0;
    short offset = 6;
    buffer[1] = 0;
    buffer[2] = (byte) 0x46;
    buffer[3] = 16;
    buffer[4] = (byte) 0x00;
    if (!shareInit) {
      ISOException.throwIt((short) 0x6A83);
    }
    Util.arrayCopyNonAtomic(shareKey, (short) 0, buffer, offset, (short) 52);
    len += 52;
    buffer[5] = (byte) len;
    // plus 5 header
    len += 5;
    // wrap the message
    len += tokenWrap(buffer, (short) 1, len);
    buffer[(short) (1 + len)] = (byte) 0xf0;
    ++len;
    // total length in the first byte
    buffer[0] = (byte) len;

    len++;
    apdu.setOutgoingAndSend((short) 0, (short) 240);
  }

  public static void install(byte[] bArray, short bOffset, byte bLength) {
    // instantiate applet and register with JCRE
    new DataRecovery(bArray, bOffset, bLength);
  }

  /**
   * Manufacturing commands, only allowed while the applet is uninitialized.
   */
  void manufacture(APDU apdu) {
    byte[] buffer = apdu.getBuffer();
    apdu.setIncomingAndReceive();
    short len = 0;
    byte mode = buffer[2];
    byte p2 = buffer[3];

    switch (mode) {
      case 0:
        if (authPrivKey == null) {
          createKeyPair(authKeyPair, pkCredentials, tempSpace);
          authPubKey = (RSAPublicKey) authKeyPair.getPublic();
          authPrivKey = (RSAPrivateKey) authKeyPair.getPrivate();
        }
        break;
      case 2: // load the issuer public key once
        len = 1;
        if (brilevelPubKey.isInitialized()) {
          buffer[0] = 0x0; // key already loaded
          break;
        }
        receivePub(buffer, (short) 5, brilevelPubKey);
        buffer[0] = (byte) 1;
        break;
      case 3:
        Util.arrayCopyNonAtomic(buffer, (short) 4, brilevelCert, (short) 0, (short) 129);
        len = sendPub(authPubKey, buffer, (short) 0);
        len += sendCertInfo(buffer, len);

        if (verifyBrilevelCert(buffer, (short) 0, len, brilevelCert, (short) 1, (short) 128,
            null, tempSpace, (short) 0, (short) tempSpace.length) != 3) {
          buffer[0] = (byte) 0x0; // return 0 if the certificate is bad.
        } else {
          buffer[0] = (byte) 1; // return 1 if the certificate is verified as good.
        }
        len = 1;
        // ATR historical bytes
        short offset = 1;
        buffer[offset++] = 'D';
        buffer[offset++] = 'e';
        buffer[offset++] = 'c';
        buffer[offset++] = 'r';
        buffer[offset++] = 'u';
        Util.arrayCopyNonAtomic(certInfo, (short) 17, buffer, offset, (short) 5);
        offset += 5;
        OPSystem.setATRHistBytes(buffer, (short) 1, (byte) (offset - 1));
        break;
      case 4:
        if (aescipher == null) {
          this.aescipher = new AESCipherImpl();
        }
        len = (short) (0xff & buffer[4]);
        ++len;
        if (len > 128) {
          ISOException.throwIt((short) 0x6700);
        }
        // load the manufacturing string, including its length byte
        Util.arrayCopyNonAtomic(buffer, (short) 4, SecureApplet.manuString, (short) 0, len);
        len = 0;
        break;
      default:
        ISOException.throwIt((short) 0x6b00);
    }
    if (len > 0) {
      apdu.setOutgoingAndSend((short) 0, len);
    }
  }


  // this method acts as the dispatcher for the INS codes
  public void process(APDU apdu)
      throws ISOException {
    byte[] buffer = apdu.getBuffer();
    byte cla = (byte) (buffer[0] & ~0x04);
    byte ins = buffer[1];
    if (cla != 0) {
      ISOException.throwIt((short) 0x6E00);
    } else if (ins == 0x34) {
      this.getStatus(apdu);
    } else if (ins == INS_AUTHENTICATE) // take care of authenticate first
    {
      this.authenticate(apdu);
    } else if (ins == 0x04) {
      this.debugReset(apdu);
    } else if (ins == (byte) 0xA4) {
      this.processSelect(apdu);
    } else {
      byte astate = appletState.getCurrentState();
      if ((ins == INS_INITIALUSER) && (astate == DataRecoveryStateMachine.STATE_UNINITIALIZED) && firstUser) {
        updateUserLogin(apdu);
      } else if ((ins == 0x54) && (astate == DataRecoveryStateMachine.STATE_UNINITIALIZED)) {
        manufacture(apdu);
      } else {
        byte ustate = userAuth.getCurrentState();
        if (ustate == 1) {
          if (ins == 0x56) {
            createPkInitUpdate(apdu);
          } else {

            // check the token session state machine before processing the following commands
            byte tstate = tokenSessionState.getCurrentState();

            if (ins == 0x52) {
              if (tstate == InitiatorSessionStateMachine.STATE_WAITING_INITUPDATE_RESP) {
                createPkExtAuth(apdu);
              } else {
                ISOException.throwIt((short) 0x6985);
              }
            } else if (ins == INS_INITIALUSER) {
              updateUserLogin(apdu);
            } else if (ins == 0x38) {
              recoverShare(apdu);
            } else if (tstate == InitiatorSessionStateMachine.STATE_OPEN) {
              byte p1 = buffer[2];
              byte p2 = buffer[3];
              if ((ins == 0x46) && (astate == DataRecoveryStateMachine.STATE_NORMAL)) {
                getTknData(apdu);
              } else if ((ins == 0x24) && (astate == DataRecoveryStateMachine.STATE_PERSONALIZED)) {
                createKeys(apdu);
              } else {
                ISOException.throwIt((short) 0x6D00);
              }
            } else {
              ISOException.throwIt((short) 0x6D00);
            }
          }
        } else {
          ISOException.throwIt((short) 0x6D00);
        }
      }
    }
  }

  void receiveTknId(byte[] buffer, short offset) {
    Util.arrayCopy(buffer, offset, tknId, (short) 0, (short) 16);
  }

  public void recoverShare(APDU apdu) {
    byte[] buffer = apdu.getBuffer();
    apdu.setIncomingAndReceive();

    // verify that there is data.
    short len = (short) (buffer[4] & 0xFF);
    if (len < 76) {
      ISOException.throwIt((short) 0x6700);
    }

    byte mode = buffer[2];
    short offset = 5;
    short sharetype = Util.getShort(buffer, offset);
    byte shareflags = buffer[(short) (offset + 2)];
    short tOffset = (short) (offset + 20);
    byte keyflags = buffer[(short) (tOffset + 2)];
    // the keytype bytes are sent back in reverse order
    byte keytype_low = buffer[tOffset];
    ++tOffset;
    byte keytype_hi = buffer[tOffset];
    boolean isChannel = true;

    if (sharetype != 0x0300) {
      ISOException.throwIt((short) 0x6A80);
    }
    if (mode == 0) {
      if ((byte) (keyflags & 0x04) != 0x04) {
        ISOException.throwIt((short) 0x6B00);
      }
      isChannel = false;
    } else if (mode == 1) {
      if (tokenSessionState.getCurrentState() != InitiatorSessionStateMachine.STATE_OPEN) {
        ISOException.throwIt((short) 0x6982);
      }
    } else {
      ISOException.throwIt((short) 0x6B00);
    }

    // the last 20 bytes are the HMAC
    len -= 20;
    this.hmac(shareKey, (short) 32, (short) 20, buffer, offset, len, tempSpace, (short) 0, tempSpace, (short) 20, (short) 236);
    // compare received HMAC with the computed one
    if (Util.arrayCompare(buffer, (short) (offset + len), tempSpace, (short) 0, (short) 20) != 0) {
      addDbg(buffer, offset, len, (byte) 0xd2);
      addDbg(buffer, (short) (offset + len), (short) 20, (byte) 0xd1);
      ISOException.throwIt((short) 0x6982);
    }
    // copy the encrypted data to a temporary holding area to decipher
    Util.arrayCopyNonAtomic(buffer, offset, tempSpace, (short) 0, len);

    // the encrypted data follows a 40 byte header
    tOffset = 40;
    offset = (short) (6 + tOffset);
    len = (short) (len - tOffset);

    this.decryptAES(tempSpace, tOffset, len, shareKey, null, buffer, offset);
    offset += len;
    --offset;
    byte i = buffer[offset];
    if (i < 0 || i >= 16) {
      ISOException.throwIt((short) 0x6982);
    }

    // make sure the padding is correct.
    --offset;
    while (i != 0) {
      if (buffer[offset] != i) {
        ISOException.throwIt((short) 0x6982);
      }
      --offset;
      --i;
    }
    // restore the plain header in front of the decrypted data
    Util.arrayCopyNonAtomic(tempSpace, (short) 0, buffer, (short) 6, (short) (40));

    ++offset;
    len = (short) (offset - 6);
    // set the packet size to the internal len
    buffer[5] = (byte) len;

    // zeroize remaining data
    Util.arrayFillNonAtomic(buffer, offset, (short) (buffer.length - offset), (byte) 0x00);

    if (!isChannel) {
      ++len;
      apdu.setOutgoingAndSend((short) 5, (short) 240);
    } else {
      buffer[1] = (byte) 0x00;
      buffer[2] = (byte) 0x58;
      // resend the appropriate keyType again
      buffer[3] = keytype_hi;
      buffer[4] = keytype_low;
      len += 5;

      // wrap the share message
      len += tokenWrap(buffer, (short) 1, len);
      buffer[(short) (1 + len)] = (byte) 0xf0;
      ++len;
      // total length in the first byte
      buffer[0] = (byte) len;
      ++len;
      apdu.setOutgoingAndSend((short) 0, (short) 240);
    }
  }

  /**
   * Clears the remote token's public key on select.
   */
  public boolean select() {
    iAuthPubKey.clearKey();
    super.select();
    return true;
  }

  public void updateUserLogin(APDU apdu) {
    apdu.setIncomingAndReceive();
    addDbg((byte) 0, (byte) 0xFF);
    if (firstUser) {
      addDbg((byte) 1, (byte) 0xFF);
    }
    JCSystem.beginTransaction();

    short retcode = super.updateUserLogin(apdu.getBuffer());

    if (retcode == (short) 0x9000) {
      if (!firstUser) {
        addDbg(appletState.getCurrentState(), (byte) 0xFE);
        appletState.transition(DataRecoveryStateMachine.TRANS_PERSONALIZE);
        addDbg(appletState.getCurrentState(), (byte) 0xFE);
      } else {
        addDbg((byte) 2, (byte) 0xFF);
        firstUser = false;
      }
      JCSystem.commitTransaction();
    } else {
      JCSystem.abortTransaction();
      ISOException.throwIt(retcode);
    }
  }
}

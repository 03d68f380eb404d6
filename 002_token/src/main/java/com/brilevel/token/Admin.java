package com.brilevel.token;

import javacard.framework.APDU;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.KeyPair;
import javacard.security.RSAPrivateKey;
import javacard.security.RSAPublicKey;

import visa.openplatform.OPSystem;

/** Implementation of Admin Applet
 * 
 *  Subclasses TokenSessionInitiator.  Also provides additional
 *  APDUs for administering the token: generating the auth and local
 *  key pairs, installing the public key used to verify certificates,
 *  loading the manufacturing string and authenticating a user.
 */
public class Admin extends TokenSessionInitiator {

  /*-----------------------------------------------------------------------
   * Local Constants 
   */

  public static final byte INS_AUTHENTICATE = (byte)0x10;
  public static final byte P1_AUTH_USER = 0x00;
  public static final byte P1_AUTH_CHAL = 0x01;

  /*-----------------------------------------------------------------------
   * Instance Variables
   */

  /* Local key pair; its private key decrypts the authentication challenge. */

  private KeyPair localKeyPair;

  /* Halves of localKeyPair, set once it has been generated. */

  private RSAPrivateKey localPrivKey;
  private RSAPublicKey localPubKey;

  /* Key pair generated during manufacture; its private key signs
   * the local public key.
   */

  private KeyPair authKeyPair;
  private RSAPrivateKey authPrivKey;
  private RSAPublicKey authPubKey;

  /* Certificate over the local public key: a length byte followed by the signature. */

  private byte[] localCert = new byte[129];

  /* Intermediate buffer for sending public keys and cert fields. */

  private byte[] pkCredentials = new byte[283];
  
  // shared scratch space for various functions.
  private byte[] tempSpace = null;

  // holds the hash received with the challenge
  private byte[] sigspace = new byte[128];

  /** State machine for the Admin Applet. */

  private AdminStateMachine appletState;

  /** User name and password sent by the client, each a length byte
   *  followed by the data.
   */

  private byte[] user = null;
  private byte[] password = null;

  /** Nonce decrypted from the challenge; used as the HMAC key
   *  for the response.
   */

  private byte[] nonce0 = null;

  /** Sixteen-byte salt, sent from client in the challenge message. */

  private byte[] salt = new byte[16];

  /*---------------------------------------------------------------------
   * Getstatus Constants
   */
  
  public static final byte STATUS_OFFSET_APPLET_TYPE = (byte)0x00;
  public static final byte STATUS_OFFSET_LOGGEDIN = (byte)0x01;
  public static final byte STATUS_OFFSET_ITKN_SESSION = (byte)0x02;
  
  public static final byte STATUS_OFFSET_APPLET_STATE = (byte)0x03;
  
  /*-----------------------------------------------------------------------
   * Constructor
   */

  private Admin() {
    super((byte)5);
  }

  /** Creates a new instance of Admin applet. */

  private Admin(byte[] buffer, short offset, byte len) {

    super((byte)5);

    tempSpace = JCSystem.makeTransientByteArray((short)256,JCSystem.CLEAR_ON_DESELECT);

    localKeyPair = new KeyPair(KeyPair.ALG_RSA,(short)1024);
    localPubKey = null;
    localPrivKey = null;
    authKeyPair = new KeyPair(KeyPair.ALG_RSA,(short)1024);
    authPubKey = null;
    authPrivKey = null;

    appletState = new AdminStateMachine();

    nonce0 = JCSystem.makeTransientByteArray((short)16,
        JCSystem.CLEAR_ON_DESELECT);
    user = JCSystem.makeTransientByteArray((short)33,
        JCSystem.CLEAR_ON_DESELECT);
    password = JCSystem.makeTransientByteArray((short)33,
        JCSystem.CLEAR_ON_DESELECT);

    register(buffer,(short)(offset + 1),buffer[offset]);
  }

  /*---------------------------------------------------------------------
   * Installer
   */

  /** Installs an instance of this applet.  Invoked by the Java Card runtime system. */

  public static void install(byte[] buffer,short offset,byte len) {
    new Admin(buffer,offset,len);
  }


  /*---------------------------------------------------------------------
   * Applet method overrides and implementations
   */

  /* Select */

  public boolean select() {
    super.select();
    return true;
  }

  /* Deselect */

  public void deselect() {
    super.deselect();
  }

  /* Process */

  public void process(APDU apdu) throws ISOException {

    byte buffer[] = apdu.getBuffer();

    byte cla = (byte)(buffer[ISO7816.OFFSET_CLA] & ~0x04);
    byte ins = buffer[ISO7816.OFFSET_INS];

    /* The secure messaging bit is ignored. */

    if (cla != ISO7816.CLA_ISO7816) {
      ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);
    }

    if (ins == (byte)0x34) {
      getStatus(apdu);
      return;
    }

    byte astate = appletState.getCurrentState();

    if (ins == INS_AUTHENTICATE) {
      if (astate != AdminStateMachine.STATE_UNINITIALIZED)
        authenticate(apdu);
      else
        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
      return;
    } else if (ins == (byte)0x04) {
      debugReset(apdu);
      return;
    } else if (ins == ISO7816.INS_SELECT) {
      processSelect(apdu);
      return;
    } else if (ins == (byte)0x24) {
      createLKeyPair(apdu);
      return;
    } else if (ins == (byte)0x54) {
      if (astate == AdminStateMachine.STATE_UNINITIALIZED) {
        manufacture(apdu);
        return;
      }
    }
    
    ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
  }

  /*---------------------------------------------------------------------
   * Applet "Methods" 
   */

  /** GetStatus *
   *
   * Writes the status data selected by P1 into the buffer and returns
   * its length.  Without a matching P1 mode, writes the applet type,
   * user state, a zero byte and the applet state.
   *
   * @param buffer APDU buffer, P1 selects the mode
   * @param offset where the output starts
   */

  short getStatus(byte[] buffer,short offset) {

    byte mode = buffer[ISO7816.OFFSET_P1];
    short len = offset;

    if (mode == (byte)0x01) {
      buffer[0] = (byte)sendCertInfo(buffer,(short)1);
      return (short)(1 + buffer[0]);
    }

    if (mode == (byte)0x02) {
      len += 1;
      len += sendPub(authPubKey,buffer,len);
      len += sendCertInfo(buffer,len);
      buffer[offset] = (byte)(len - offset - 1);
      return (short)(len - offset);
    }

    if (mode == (byte)0x03) {
      len = sendCert(buffer,offset);
      return len;
    }

    if (mode == (byte)0x10) {
      if ( (localPubKey != null) && localPubKey.isInitialized()) {
        len += 1;
        len += sendPub(localPubKey,buffer,len);
        len += sendCertInfo(buffer,len);
        buffer[offset] = (byte)(len - offset - 1);
        return (short)(len - offset);
      } else {
        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
      }
    }

    if (mode == (byte)0x11) {
      if ( (localPubKey != null) && localPubKey.isInitialized()) {
        Util.arrayCopyNonAtomic(localCert,(short)0,buffer,offset,
            (short)129);
        return (short)129;
      } else {
        ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
      }
    }

    /* These possibilities are used in manufacture. */

    if (mode == (byte)0x30) {
      len = offset;
      Util.arrayCopyNonAtomic(manuString,(short)0,buffer,offset,(short)128);
      return (short)(1 + (short)(0xff & (short)manuString[0]));
    }

    len = (short)(offset + 0);
    buffer[len] = (byte)5;
    len = (short)(offset + 1);
    buffer[len] = userAuth.getCurrentState();
    len = (short)(offset + 2);
    buffer[len] = 0;
    len = (short)(offset + 3);
    buffer[len] = appletState.getCurrentState();
    return (short)4;
  }

  /** Authenticate User
   *
   * With P1_AUTH_USER, loads the user name and password.  With P1_AUTH_CHAL,
   * decrypts the challenge, checks it, and returns an HMAC keyed with the
   * decrypted nonce over the user name and the salted hash of the password.
   */

  public void authenticate(APDU apdu)  {

    apdu.setIncomingAndReceive();
    byte[] buffer = apdu.getBuffer();
    byte p1Mode = buffer[ISO7816.OFFSET_P1];
    short offset = 0;
    short size = 0;

    if (p1Mode == P1_AUTH_USER) {
      
      size = (short)(0xff & (short)buffer[ISO7816.OFFSET_CDATA]);
      offset = (short)(ISO7816.OFFSET_CDATA + 1 + size);
      short psize = (short)(0xff & (short)buffer[offset]);

      if ( (size > 32) || (size == 0) ) {
        userAuth.transition((short)0);
        ISOException.throwIt((short)0x9002);
      }
      
      if ( (psize > 32) || (psize == 0) ) {
        userAuth.transition((short)0);
        ISOException.throwIt((short)0x9001);
      }
      
      size = (short)(size + 1);
      Util.arrayCopyNonAtomic(buffer,ISO7816.OFFSET_CDATA,user,(short)0,size);
      size = (short)(psize + 1);
      Util.arrayCopyNonAtomic(buffer,offset,password,(short)0,size);
      userAuth.transition((short)1);
      return;
      
    } else if (p1Mode == P1_AUTH_CHAL) {
      
      if (userAuth.getCurrentState() != (byte)1) {
        ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
      }
      
      /* Ensure the challenge is long enough. */
      
      if ( (short)(0xff & (short)buffer[ISO7816.OFFSET_LC]) < (short)165 ) {
        ISOException.throwIt(ISO7816.SW_DATA_INVALID);
      }
      
      /* Get the hash sent by the client. */
      
      offset = (short)ISO7816.OFFSET_CDATA;
      
      Util.arrayCopyNonAtomic(buffer,offset,sigspace,(short)0,(short)20);
      offset += 20;
      
      byte bm_id = buffer[offset];
      offset += 1;
      
      /* Decrypt the RSA block; it starts with nonce0 followed by the bm id. */
      
      size = rsaDecrypt(buffer,offset,(short)128,localPrivKey,
          tempSpace,(short)0,(short)tempSpace.length);
      
      /* Place nonce0 in volatile memory for later use in signing data. */
      
      Util.arrayCopyNonAtomic(buffer,offset,nonce0,(short)0,(short)16);
      byte enc_bm_id = buffer[(short)(offset + 16)];
      
      /* The received hash must match the hash of nonce0 and the bm ids must agree. */
      
      md.doFinal(buffer,offset,(short)16,buffer,offset);
      if (Util.arrayCompare(sigspace,(short)0,buffer,offset,(short)20) != 0
          || bm_id != enc_bm_id) {
        zeroVolatile(nonce0,(short)0,(short)16);
        ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
      }

      offset += 128;
      
      /* Load the salt that follows the RSA block. */
      
      Util.arrayCopyNonAtomic(buffer,offset,salt,(short)0,(short)16);
      offset = 0;
      size = (short)((short)0xff & (short)user[0]);
      Util.arrayCopyNonAtomic(user,(short)1,buffer,offset,size);
      offset += size;
      short hashStart = offset;
      size = (short)((short)0xff & (short)password[0]);
      Util.arrayCopyNonAtomic(password,(short)1,buffer,offset,size);
      offset += size;
      size += 16;
      Util.arrayCopyNonAtomic(salt,(short)0,buffer,offset,(short)16);
      md.doFinal(buffer,hashStart,size,buffer,hashStart);

      size = hmac(nonce0,(short)0,(short)16,buffer,(short)0,(short)(hashStart + 20),
          buffer,(short)128,tempSpace,(short)0,(short)tempSpace.length);
      
      apdu.setOutgoingAndSend((short)128,size);

      userAuth.reset();
      zeroVolatile(nonce0,(short)0,(short)16);
      zeroVolatile(user,(short)0,(short)33);
      zeroVolatile(password,(short)0,(short)33);

    } else {
      ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
    }
  }

  /* Create Local Keypair *
   *
   * Creates the local key pair and signs its public key
   * with the auth private key.
   */

  void createLKeyPair(APDU apdu) {

    try {
      byte buffer[] = apdu.getBuffer();

      /* localKeyPair is created at applet install time; here we generate
       * its keys, then sign its public key so other modules
       * know it's valid.
       */

      apdu.setIncomingAndReceive();

      if (localPrivKey == null) {
        createKeyPair(localKeyPair,null,null);
        localPubKey = (RSAPublicKey)localKeyPair.getPublic();
        short offset = 0;

        offset += sendPub(localPubKey,pkCredentials,offset);
        offset += sendCertInfo(pkCredentials,offset);

        asymSign(pkCredentials,(short)0,offset,localCert,(short)1,
            authPrivKey,tempSpace,(short)0,(short)tempSpace.length);
        localCert[0] = (byte)0x80;

        localPrivKey = (RSAPrivateKey)localKeyPair.getPrivate();

        buffer[0] = (byte)0x01;
      } else {
        buffer[0] = (byte)0x00;
      }

      apdu.setOutgoingAndSend((short)0,(short)1);

    } catch (ISOException e) {
      appletState.transition(AdminStateMachine.TRANS_ERROR);
      throw e;
    }
    appletState.transition(AdminStateMachine.TRANS_GENKEY);
  }
  
    /*-----------------------------------------------------------------------
     * Debug Methods
     */
    
  void debugReset(APDU apdu) {
    apdu.setIncomingAndReceive();
    if (localPrivKey != null) {
      localPrivKey.clearKey();
      localPrivKey = null;
    }
    if (localPubKey != null) {
      localPubKey.clearKey();
      localPubKey = null;
    }
    debugReset();
    appletState.reset();
    ISOException.throwIt(ISO7816.SW_NO_ERROR);
  }

  /*-----------------------------------------------------------------------
   * Manufacture Methods
   * 
   * These are methods for personalizing tokens.
   */
    
  void manufacture(APDU apdu) {
    byte[] buffer = apdu.getBuffer();
    apdu.setIncomingAndReceive();
    short len = 0;
    byte mode = buffer[ISO7816.OFFSET_P1];
    byte which = buffer[ISO7816.OFFSET_P2];

    switch (mode) {
      case 0:
        /* generate the auth key pair once */
        if (authPrivKey == null) {
          createKeyPair(authKeyPair,pkCredentials,tempSpace);
          authPubKey = (RSAPublicKey)authKeyPair.getPublic();
          authPrivKey = (RSAPrivateKey)authKeyPair.getPrivate();
        }
        break;

      case 2:
        len = 1;
        if (brilevelPubKey.isInitialized()) {
          buffer[0] = (byte)0x00;
        } else {
          receivePub(buffer,ISO7816.OFFSET_CDATA,brilevelPubKey);
          buffer[0] = (byte)0x01;
        }
        break;

      case 3:
        /* the copy starts at Lc, which becomes the cert's leading length byte */
        Util.arrayCopyNonAtomic(buffer,ISO7816.OFFSET_LC,brilevelCert,(short)0,
            (short)129);

        /* rebuild the signed data for the auth public key and verify
         * the loaded certificate against it.
         */

        len = sendPub(authPubKey,buffer,(short)0);
        len += sendCertInfo(buffer,len);

        byte atype = verifyBrilevelCert(buffer,(short)0,len,brilevelCert,(short)1,
            (short)128,null,tempSpace,(short)0,(short)tempSpace.length);
        if (atype != (byte)5)
          buffer[0] = (byte)0x0;
        else
          buffer[0] = (byte)0x01;

        /* ATR historical bytes: a fixed five-byte prefix and five bytes of certInfo */

        short offset = 1;
        len = 1;

        buffer[offset++] = (byte)68;
        buffer[offset++] = (byte)101;
        buffer[offset++] = (byte)99;
        buffer[offset++] = (byte)114;
        buffer[offset++] = (byte)117;
        Util.arrayCopyNonAtomic(certInfo,(short)17,buffer,offset,(short)5);
        offset += 5;
          
        OPSystem.setATRHistBytes(buffer,(short)1,(byte)(offset - 1));
        break;
        
      case 4:
        len = (short)(0xff & (short)buffer[ISO7816.OFFSET_LC]);
        len += 1;
        if (len > 128) ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
        Util.arrayCopyNonAtomic(buffer,ISO7816.OFFSET_LC,manuString,(short)0,len);
        len = (short)0;
        break;
        
      default:
        ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
    }
    
    if (len > 0)
      apdu.setOutgoingAndSend((short)0,len);
  }
}

/*
 * Runs a smart-card applet that opens an AES secure channel with INITIALIZE UPDATE and EXTERNAL
 * AUTHENTICATE, then serves key-management commands only while that channel is authenticated.
 * Three state machines drive the dispatch in process: sessionState for the card channel,
 * drtknSession for a second session built over RSA credentials, and appletState for the key-set
 * lifecycle. A master key travels encrypted and HMAC-protected under ignitionKey: saveMK produces
 * the blob and getMK checks and unwraps it. Key rollover runs in steps: createKeys or
 * sendCryptoAuthKey prepares a new AKS slot, and initializeUpdate then accepts the next key
 * version. A successful externalAuthenticate under that version commits the slot atomically.
 */
package com.brilevel.token;

import javacard.framework.APDU;
import javacard.framework.CardRuntimeException;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.KeyPair;
import javacard.security.RSAPrivateKey;
import javacard.security.RSAPublicKey;

import visa.openplatform.OPSystem;

/**
 * The superclass constructor receives 2, and the default getStatus mode also reports 2 as the
 * applet type.
 */
public class Internal extends TokenSessionReceiver{

  /**
   * process clears bit 0x04 of the incoming CLA, so both 0x00 and 0x04 reach the ISO branch;
   * outgoing wrapped commands place this value in buf[1].
   */
  public static final byte CLA = (byte) 0x04; // CLA to internal functionality
  // Internal APDU functions

  public static final byte INS_SAVEMK = (byte) 0x36;
  /**
   * 56 is the smallest blob getMK will accept: a 20-byte header, at least one 16-byte AES block
   * and a 20-byte HMAC (20 + 16 + 20).
   */
  public static final short MIN_ENCMK_LENGTH = (short) 56;

  /**
   * process routes INS_SAVEMK only with P1_GETTRANSMK, while getMK accepts only P1_GET_BOX_KEY or
   * P1_LOAD_FOREIGN_BOX_KEY.
   */
  public static final byte P1_GETTRANSMK = (byte) 0x0;
  public static final byte P1_GETMK = (byte) 0x1;
  public static final byte P1_GET_BOX_KEY = (byte) 0x2;
  public static final byte P1_LOAD_FOREIGN_BOX_KEY = (byte) 0x3;
  public static final byte P1_VERIFY_FOREIGN_BOX_KEY = (byte) 0x4;

  /**
   * saveMK writes 0 into the third header byte, and getMK requires that byte to equal P2_MASTER.
   */
  public static final byte P2_MASTER = (byte) 0x0;
  public static final byte P2_SLAVE = (byte) 0x1;

  public static final byte INS_RECEIVE_INIT_UPD = (byte) 0x40;
  public static final byte INS_RECEIVE_EXT_AUTH = (byte) 0x42;
  public static final byte INS_RECEIVE_INIT_BOX = (byte) 0x44;

  public static final byte INS_GET_SECRET_SHARES = (byte) 0x18;

  public static final byte P1_SECRET_SHARE_START = (byte) 0x00;
  public static final byte P1_SECRET_GET_SHARES = (byte) 0x01;
  public static final byte P1_SECRET_SPECIAL = (byte) 0xff;
  public static final byte P2_SECRET_SPECIAL_START = (byte) 0x00;
  public static final byte P2_SECRET_SPECIAL_SIGN = (byte) 0x01;
  public static final byte P2_SECRET_SPECIAL_FINISH = (byte) 0x02;

  public static final byte INS_SET_SECRET_SHARE_PARAM = (byte) 0x16;

  public static final byte INS_SIGN = (byte) 0x10;
  static final byte[] HEADER_SEND_DATA = {
      (byte) 0x00, Internal.CLA, (byte) 0x46, 3, 3, 0
  };

  private byte numDRTKN;

  /**
   * A 1024-bit RSA pair whose keys stay uninitialized until manufacture mode 0 generates them;
   * privKey is later rebuilt from authPub and authPriv before each use and cleared afterwards.
   */
  private KeyPair keyPair;
  private RSAPublicKey pubKey;
  private RSAPrivateKey privKey;
  // The public and private authentication keys
  private byte[] authPub;
  /**
   * authPub (133 bytes) and authPriv (129 bytes) are allocated only by manufacture mode 0, so
   * getStatus mode 2, manufacture mode 3 and both RSA session steps need that mode to have run
   * first.
   */
  private byte[] authPriv;

  /**
   * Allocated with 52 random bytes by createKeys; the whole array is passed as the AES key, and
   * bytes 32 to 51 serve as the 20-byte HMAC key in getMK and saveMK.
   */
  private byte[] ignitionKey = null;
  private byte[] drPubKey;


  /**
   * State 1 allows manufacture and createKeys, state 2 is set after saveMK, state 3 marks a failed
   * login during rollover, and a committed rollover returns to state 1.
   */
  private InternalStateMachine appletState;
  static final byte[] HEADER_REPLACE = {(byte) 0x00, (byte) 0x00, (byte) 0x48, 0,0,0};
  
  /**
   * nonce0 and nonce1 feed the RSA-based second session; nonceDh and nonceGb feed the card secure
   * channel.
   */
  private byte[] nonce0 = new byte[16];
  private byte[] nonce1 = new byte[16];
  private byte[] nonceDh = new byte[128];
  private byte[] nonceGb = new byte[128];

  /**
   * 283 bytes: 155 bytes of credential data followed by a 128-byte signature, both loaded in
   * chunks by receivePkInitUpdate; bytes from offset 133 also supply the identifier used by
   * makeCryptoHeaderFromDRID.
   */
  private byte[] pkCredentials = null;



  /**
   * checkParams uses these limits, which also keep factorial within short range.
   */
  public static final byte MAX_SECRET_TOTAL = 5;
  public static final byte MAX_SECRET_THRESHOLD = 3;
  // Secret sharing header indices
  private static final byte SWI_NUMSECRETS = (byte) 4;
  private static final byte SWI_LASTSHAREINDEX = (byte) 3;

  private byte secretIndex;
  private byte drIndex;

  public static final short SIGN_ERROR = -1;
  public static final short SIGN_EMPTY = 0;

  public static final short SIGN_OFFSET_AUTH_LEN = 0;
  public static final short SIGN_OFFSET_AUTH = 1;

  public static final short SIGN_OFFSET_AUTH_CERTINFO_ONLY = SIGN_OFFSET_AUTH + 133;



  public static final short SIGN_OFFSET_CERT_LEN = SIGN_OFFSET_AUTH + 133 + 22;
  public static final short SIGN_OFFSET_CERT = SIGN_OFFSET_CERT_LEN + 1;
  
  public static final short SIGN_OFFSET_PUB_LENGTH = 286;
  public static final short SIGN_OFFSET_PUB = SIGN_OFFSET_PUB_LENGTH+1;
  public static final short SIGN_OFFSET_SIGN_LEN = 421;
  public static final short SIGN_OFFSET_SIGN = SIGN_OFFSET_SIGN_LEN + 1;
  public static final short SIGN_WORKSPACE_LEN = 550;

  public static final short SIGN_SECRETSHARE = SIGN_ERROR - 1;

  public static final byte SEND_SIGN_STATE_READY = 0;
  public static final byte SEND_SIGN_STATE_NODATA = 1;
  public static final byte SEND_SIGN_STATE_ERROR = 2;

  public static final byte OLD_SIGN_EMPTY = 0;
  public static final byte OLD_SIGN_INFO_OK = 1;
  public static final byte OLD_SIGN_PUB_OK = 2;
  public static final byte OLD_SIGN_SIG_OK = 3;
  public static final byte OLD_SIGN_SIG_BAD = 4;

  /**
   * True while a new AKS slot has been generated but not committed; it stops a second generation,
   * and the next successful rollover login or debugReset clears it.
   */
  private boolean newCCAKS = false;

  /**
   * The initial 80-byte AKS, captured only the first time manufacture mode 1 with P2 2 runs, while
   * the array is still all zero.
   */
  private byte[] iaks;
  /**
   * Built at install from 16 bytes of certInfo starting at offset 1, plus 4 random bytes;
   * getStatus mode 0x20 returns all 20 bytes.
   */
  private byte[] extraId;
  /**
   * Passed to both secure-channel steps as a 20-byte buffer.
   */
  private byte[] foreignId;

  public static final byte ANCESTOR_OK = 0;
  public static final byte ANCESTOR_WRONG_TYPE = 1;
  public static final byte ANCESTOR_WRONG_UNKNOWN = 2;

  public static final short AUTH_TEMP_LENGTH = 362;

  /**
   * A static workspace, so one array serves every instance; both secure-channel steps receive it
   * with its full length of 362.
   */
  public static final byte[] authTemp = new byte[AUTH_TEMP_LENGTH];

  /**
   * Persistent scratch space for unwrapped commands, HMAC output, AES input and wrapping.
   */
  private byte[] tempSpace = new byte[256];

  /**
   * The key version chosen by the last initializeUpdate; externalAuthenticate commits a rollover
   * only when this equals the next version.
   */
  private byte whichKeyVersion;

  /**
   * These offsets match the four-byte layout that the default getStatus mode writes.
   */
  public static final byte STATUS_OFFSET_APPLET_TYPE = 0;
  public static final byte STATUS_OFFSET_CC_SESSION = 1;
  public static final byte STATUS_OFFSET_TKN_SESSION = 2;
  public static final byte STATUS_OFFSET_APPLET_STATE = 3;

  /**
   * sendTknId writes the current value and then increments it, so the byte wraps from 127 to -128.
   */
  byte drTknId = 1;

  /**
   * Only calls the superclass constructor; install uses the three-argument constructor.
   */
  private Internal() {
     // private constructor.. just a placeholder
    super((byte) 2);
  }// end constructor

  private Internal(byte[] buffer, short offset, byte length) {
    super((byte) 2);
    sessionState = new ReceiverSessionStateMachine();
    // Session keys and MAC chaining live in CLEAR_ON_DESELECT transient arrays, so they are wiped
    // whenever the applet is deselected.
    derivedSessionData = JCSystem.makeTransientByteArray((short) 32,JCSystem.CLEAR_ON_DESELECT);
    sessionKey = JCSystem.makeTransientByteArray((short) 32,JCSystem.CLEAR_ON_DESELECT);
    macSessKey = JCSystem.makeTransientByteArray((short) 20,JCSystem.CLEAR_ON_DESELECT);
    previousMAC = JCSystem.makeTransientByteArray((short) 16,JCSystem.CLEAR_ON_DESELECT);

    // 160 bytes hold two 80-byte AKS slots, which newAKS, incrementAksOffset and commitAKS step
    // through with aksOffset.
    aks = new byte[160];
    iaks = new byte[80];
    extraId = new byte[20];
    Util.arrayCopy(certInfo, (short) 1, extraId, (short) 0,
      (short) 16);
    getRandom(extraId, (short) 16, (short) 4);


    foreignId = new byte[20];
    keySetVersion = (byte) 0;

    aksOffset = 0;
    tokenKeySetVersion = (byte) 0;
    tokenAksOffset = 0;
    tokenAks = new byte[32];
    
    // KeyPair creates the key objects uninitialized; no key material exists until genKeyPair runs
    // in manufacture mode 0.
    keyPair = new KeyPair(KeyPair.ALG_RSA, (short) 1024);
    pubKey = (RSAPublicKey) keyPair.getPublic();
    privKey = (RSAPrivateKey) keyPair.getPrivate();


    numDRTKN = (byte) 0;

    appletState = new InternalStateMachine();

    // At the end, register with the JCRE
    register(buffer, (short) (offset + 1), buffer[offset]);
  }

  /**
   * True if the parameters are valid
   */
  boolean checkParams(byte total, byte thresh) {
    // Valid only when 2 <= thresh <= 3 and thresh <= total <= 5; for example (5, 3) passes, while
    // (5, 1) and (2, 3) fail.
    if ((total < thresh)
        || (thresh <= 1)
        || (thresh > MAX_SECRET_THRESHOLD)
        || (total > MAX_SECRET_TOTAL)
        || (total < 0)
        || (thresh < 0)) {
      return false;
    }
    return true;
  }

  /**
   * Create a master key and inject
   */
  void createKeys(APDU apdu) {
    byte[] buf = null;
    // unwrap verifies and unpacks the secured command into tempSpace, and the code below reads Lc
    // and data from the returned buffer.
    buf = unwrap(apdu, tempSpace,(short) 0,(short) 256);
    // At least 32 data bytes are required because the next line consumes exactly 32 bytes from
    // offset 5.
    if ((short) (buf[4]&255) < 32) ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
    setRandom(buf, (short) 5, (short) 32);
    // The array is allocated once and refilled with random bytes on every call, so each call
    // replaces the previous key.
    if (ignitionKey == null) ignitionKey = new byte [52];
    getRandom(ignitionKey, (short) 0,(short) ignitionKey.length);
    // The slot generation and the flag update share one transaction, so a tear cannot leave a new
    // slot without newCCAKS set.
    if (!newCCAKS) {
      JCSystem.beginTransaction();
      newAKS(aks, aksOffset,(short) 80);
      newCCAKS= true;
      JCSystem.commitTransaction();
    }
    // process calls this only in appletState 1 with an authenticated channel.
    appletState.transition((short) 0);
  }


  /**
   * Debug function that will allow resetting of AKS key for testing.
   */
  void debugReset(APDU apdu) {
    apdu.setIncomingAndReceive();
    newCCAKS = false;
    if (ignitionKey != null) {
      // Three passes (zero, 0xff, zero) overwrite the key, leaving it all zero.
      Util.arrayFillNonAtomic(ignitionKey, (short) 0,(short) ignitionKey.length,(byte) 0);
      Util.arrayFillNonAtomic(ignitionKey, (short) 0,(short) ignitionKey.length,(byte) 0xff);
      Util.arrayFillNonAtomic(ignitionKey, (short) 0,(short) ignitionKey.length,(byte) 0);
    }
    keySetVersion = (byte) 0;
    aksOffset = 0;
    // iaks is left intact, so a later manufacture mode 1 with P2 2 copies it back into aks.
    Util.arrayFillNonAtomic(aks, (short) 0,(short) aks.length,(byte) 0);
    tokenKeySetVersion = (byte) 0;
    tokenAksOffset = 0;
    appletState.reset();
    debugReset();
  }

  public void deselect(){
    // reset does nothing in this class; the superclass deselect still runs.
    reset();
    super.deselect();
  }// end deselect

  /**
   * Gather and verify params, decrypt external authenticate message.
   */
  protected void externalAuthenticate(APDU apdu)
     {
    apdu.setIncomingAndReceive();
    byte[] buf = apdu.getBuffer();

    // The data must be exactly 0xbc (188) bytes; a wrong length drops the channel to state 1
    // before the error.
    if (buf[4] != (byte) 0xbc){
      sessionState.transition((short) 1);
      ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
    }
    // The applet state is read before authentication, so the rollover and failure decisions below
    // use the state from when the command arrived.
    byte astate = appletState.getCurrentState();

    // usingAksOffset comes from initializeUpdate, which must precede this command so that the
    // matching slot is used.
    if (this.externalAuthenticateAES(buf, derivedSessionData, nonceDh, nonceGb, foreignId,
      aks,usingAksOffset,sessionKey, macSessKey,previousMAC, seqNumber,authTemp,(short) 0, (short) 362)){
      secLevel = buf[2];
      sessionState.transition((short) 2);
      // A successful login with the next key version commits the new key set
      if ((astate == 3 ||
           astate == 2) &&
             whichKeyVersion == incrementAKSVersion(keySetVersion)) {
        // The commit, state change, version bump and flag clear share one transaction, so they all
        // take effect or none do.
        JCSystem.beginTransaction();
        aksOffset = commitAKS(aks, aksOffset,(short) 80);
        appletState.transition((short) 1);
        keySetVersion = incrementAKSVersion(keySetVersion);
        newCCAKS = false;
        JCSystem.commitTransaction();
      }
      // The reply is a single zero byte.
      buf[0] = (byte) 0; // Fixed out-data length
      apdu.setOutgoingAndSend((short) 0, (short) 1);
    } else {
       sessionState.transition((short) 1);

      // A failed login during rollover (state 2 or 3) moves the applet to state 3, which still
      // allows getMK and sendCryptoAuthKey.
      if (astate == 3 ||
          astate == 2){
        appletState.transition((short) 3);
      }
      ISOException.throwIt((short) 0x6300);
    }
  }

  /**
   * Returns n*(n-1)*...*2, with 1 for n equal to 0 or 1; for example, 5 gives 5*4*3*2 = 120.
   * Shorts hold results only up to 7! (5040), and a negative n returns n unchanged.
   */
  static public short factorial(short n) {
    short retval, thisNumber;
    if (n == 0) return 1;
    retval = n;
    --n;
    for (thisNumber = n; thisNumber > 1; thisNumber--)
      retval *= thisNumber;
    return retval;
  }

  /**
   * Load master key.
   */
  void getMK(APDU apdu) {
    byte[] buf = apdu.getBuffer();
    byte p1 = buf[2];
    byte p2 = buf[3];
    short datalength;
    short offset;
    
    // P1 is checked before the data is received, so a bad P1 fails without reading the body.
    if (p1 != P1_LOAD_FOREIGN_BOX_KEY && p1 != P1_GET_BOX_KEY) 
      {
      ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
      }


    apdu.setIncomingAndReceive();
    offset = ISO7816.OFFSET_CDATA;
    datalength = (short) (buf[ISO7816.OFFSET_LC] & 0xff);

    // The blob must start with 0x0200 and a P2_MASTER byte, which is the header that saveMK
    // writes.
    if (datalength < MIN_ENCMK_LENGTH || Util.getShort(buf,offset) != (short) 0x0200 || buf[(short) (offset+2)] != P2_MASTER) {
      addDbg(Util.getShort(buf,offset),(byte) 0xe0);
      addDbg(datalength,(byte) 0xe1);
      addDbg(buf[(short) (offset+2)],(byte) 0xe2);
      ISOException.throwIt((short) 0x6982);
    }
    // datalength now covers the 20-byte header plus the ciphertext, which is the exact range the
    // HMAC is computed over.
    datalength -= (short) 20;

    // The HMAC is keyed with ignitionKey bytes 32 to 51, its 20-byte result goes to
    // tempSpace[0..19], and tempSpace from 20 serves as workspace.
    hmac(ignitionKey, (short) 32, (short) 20, buf, offset,datalength, tempSpace, (short) 0, tempSpace,(short) 20, (short) 236);

    // The expected HMAC is the 20 bytes right after the HMAC'd range, i.e. the end of the data.
    if (Util.arrayCompare(buf, (short) (offset + datalength), tempSpace, (short) 0, (short) 20 ) != 0) {
      addDbg(buf,offset,datalength, (byte) 0xd2);
      addDbg(tempSpace,(short) 0, (short) 20, (byte) 0xd0);
      addDbg(buf, (short) (offset + datalength), (short) 20, (byte) 0xd1);
      ISOException.throwIt((short) 0x6982);
    } 

    // Skips the 20-byte header; datalength becomes the ciphertext length alone.
    offset += (short) 20;
    datalength -= (short) 20;
    
    Util.arrayCopyNonAtomic(buf,offset, tempSpace, (short) 0,datalength);

    // Decrypted plaintext lands at buf[6], which leaves room for the length byte, the four header
    // bytes and buf[5] in front.
    decryptAES(tempSpace, (short) 0,datalength, ignitionKey, null, buf,(short) 6);

    offset = (short) (6+datalength);

    // Strip and check the padding
    offset--;
    // The last plaintext byte gives the padding count, which must lie between 0 and 15.
    byte seq = buf[offset];

    if (seq < 0 || seq >= 16) ISOException.throwIt((short) 0x6982);
    offset--;

    // The count must be preceded by the values count, count-1, ..., 1 going backwards; for
    // example, a tail of 01 02 03 03 passes with count 3 and strips four bytes.
    for (; seq != 0; seq--){
      if (buf[offset] != seq) {
        ISOException.throwIt((short) 0x6982);
      }
      offset--;
    }
    // offset now points at the first padding byte, and datalength counts the bytes from buf[1] up
    // to the end of the unpadded plaintext.
    offset++;
    datalength = (short) (offset - 1);
    // Clears the stripped padding and the rest of the buffer, so no decrypted bytes past the
    // payload remain.
    Util.arrayFillNonAtomic(buf,offset,(short) ( buf.length -offset),(byte) 0);
    
    buf[1] = CLA;
    buf[2] = (byte) 0x82;
    buf[3] = p1;
    buf[4] = p2;
    datalength += ccWrap(buf,datalength, tempSpace, (short) 0, (short) 256);

    // The reply is a fixed 240 bytes, and buf[0] tells the receiver how many of them are
    // meaningful.
    buf[0] = (byte) datalength; // Fixed out-data length -- don't trust returned length
    apdu.setOutgoingAndSend((short) 0, (short) 240);

  }

  /**
   * Writes status data at startOutgoing according to P1 and returns the byte count from
   * startOutgoing; modes 1, 2 and 0x30 begin with a length byte.
   */
  short getStatus(byte[] buf, short startOutgoing) {
    byte getStatusMode = buf[ISO7816.OFFSET_P1];
    short outLength = startOutgoing;
    if (getStatusMode == 0x01) {
      // Mode 1 stores the certInfo length in front of the data, and the total returned is that
      // length plus one.
      buf[startOutgoing] = (byte) sendCertInfo(buf, (short) (outLength+1));
      outLength = (short) (1 + buf[startOutgoing]);
    } else if (getStatusMode == 2) {
      // current auth public key followed by cert info
      outLength++;
      // Mode 2 needs authPub to exist, which requires manufacture mode 0 to have run.
      Util.arrayCopyNonAtomic(authPub,(short) 0, buf, outLength , (short) 133);
      outLength += 133;
      outLength += sendCertInfo(buf,outLength);
      buf[startOutgoing] = (byte) (outLength - startOutgoing - 1);
      outLength = (short) (outLength - startOutgoing);
    } else if (getStatusMode == 3) {
      outLength = sendCert(buf,startOutgoing);
    } else if (getStatusMode == 0x20) {
      outLength = Util.arrayCopyNonAtomic(extraId, (short) 0, buf, (startOutgoing),(short) 20);
      outLength = (short) (outLength - startOutgoing);
    } else if (getStatusMode == 0x30) {
      outLength = startOutgoing; Util.arrayCopyNonAtomic(SecureApplet.manuString, (short) 0, buf, outLength, (short) 128);
      // manuString[0] holds the Lc byte stored by manufacture mode 4, so the reply is that byte
      // plus the string it counts.
      outLength = (short) (1 + (short) (SecureApplet.manuString[0] & 0xff));
    } else {
      // Any other P1 returns 4 bytes: the applet type, the channel state, the second-session state
      // and the applet state.
      outLength = startOutgoing;
      buf[outLength] = 2; // applet type
      outLength++;
      buf[outLength] = sessionState.getCurrentState();
      outLength++;
      buf[outLength] = drtknSession.getCurrentState();
      outLength++;
      buf[outLength] = appletState.getCurrentState();
      outLength++;
      outLength = (short) (outLength - startOutgoing);
    }
    return outLength;

  }

  byte incrementAKSVersion(byte curr) {
    byte retval;
    // The +1 is reduced in short arithmetic; for example, 0x7F becomes 0x80 and 0xFF (-1) becomes
    // 0.
    retval = (byte) ((short) (curr + 1) % 256);
    // A wrap to 0 jumps to 2, so after 0xFF comes 2, and 0 and 1 occur only before the first wrap.
    if (retval == 0) retval = (byte) 2;
    return retval;
  }

  /**
   * Basic setup of INITIALIZE UPDATE
   */
  protected void initializeUpdate(APDU apdu)
                                            throws CardRuntimeException {
    // The previous session is dropped first, so a rejected INITIALIZE UPDATE leaves no
    // authenticated channel behind.
    resetSession();
    apdu.setIncomingAndReceive();
    byte[] buf = apdu.getBuffer();

    byte kver;

    // P2 selects the key version the host wants to authenticate with.
    kver = buf[ISO7816.OFFSET_P2];



    //    Check data length
    if (buf[4] != (byte) 0xa8) ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);

    //    general framework for handling multiple key versions and multiple versions of same key version.
    usingAksOffset = aksOffset;
    byte astate = appletState.getCurrentState();

    whichKeyVersion = keySetVersion;



    // Only while a rollover is pending (state 2 or 3) may the host name the next version, which
    // uses the other AKS slot; otherwise only the current version is accepted.
    if (astate == 3 || astate == 2)
       {
      if (kver != keySetVersion) {
        if (kver == incrementAKSVersion(keySetVersion)){

          whichKeyVersion = kver;
          usingAksOffset = incrementAksOffset(aks,aksOffset,(short) 80);

        }
        else {
          ISOException.throwIt((short) 0x6b00);
        }
      }
    }
    else  {
        if (kver != keySetVersion){
          ISOException.throwIt((short) 0x6b00);
        }
    }
    // The first two data bytes must be 0x0d00; the length check above requires 0xa8 data bytes in
    // total.
    if (Util.getShort(buf, (short) 5) != (short) 0x0d00){
      ISOException.throwIt((short) 0x6a83);
    }
    

    short datalen;
    datalen = initializeUpdateAES(buf, derivedSessionData, nonceDh, nonceGb, extraId, foreignId, aks, usingAksOffset, privKey, authTemp,(short) 0,(short) 362);


        // The channel state becomes 0, which externalAuthenticate builds on.
        sessionState.transition((short) 0);

    apdu.setOutgoingAndSend((short) 0, datalen);
  }

  public static void install(byte[] bArray, short bOffset, byte bLength) {
    new Internal(bArray, bOffset, bLength);
  }

  /**
   * Builds a 20-byte header: 0x0900, two zero bytes, then 16 bytes of drid starting one byte after
   * drIdOffset; from pkCredentials at 133, that copies bytes 134 to 149.
   */
  public static short makeCryptoHeaderFromDRID(byte[] drid, short drIdOffset,
                                               byte[] out, short outOffset) {
    Util.setShort(out, outOffset, (short) 0x0900);
    outOffset += 2;
    out[outOffset] = 0;
    outOffset++;
    out[outOffset] = 0; // s version
    outOffset++;
    drIdOffset++;
    Util.arrayCopyNonAtomic(drid, drIdOffset, out, outOffset, (short) 16);
    return (short) 20;
  }

  /**
   * Manufacturing commands: create the authentication key pair, load the
   * AKS, load the vendor public key, verify the certificate and set the
   * ATR historical bytes, and store the manufacturing string.
   */
  void manufacture(APDU apdu) {

    // process calls this only in appletState 1; P1 picks the mode, and P2 is a sub-mode for mode
    // 1.
    byte[] buf = apdu.getBuffer();
    apdu.setIncomingAndReceive();

    short len = (short) 0;
    byte modeSpecific = buf[ISO7816.OFFSET_P1];
    byte cipher = buf[ISO7816.OFFSET_P2];
    switch (modeSpecific){
      case(0):{
        // Each call generates a fresh key pair and allocates new authPub and authPriv arrays
        // holding its serialized form.
        createKeyPair(keyPair,null, tempSpace);
        authPub = new byte[133];
        authPriv = new byte[129];
        sendPub((RSAPublicKey) keyPair.getPublic(),authPub,(short) 0);
        sendPriv((RSAPrivateKey) keyPair.getPrivate(),authPriv,(short) 0,false);
      } break;
      case (1) : {
        {
          // P2 1 only resets the second-session key version and offset, and replies with a single
          // zero byte.
          if (cipher == 1) {
            tokenKeySetVersion = 0;
            tokenAksOffset = 0;
            buf[0] = (byte) 0; // Fixed out-data length
            len = 1;
          } else if (cipher == 2) {
            // Allocation happens only once, and the credential buffer must exist before
            // receivePkInitUpdate can store chunks.
            if (pkCredentials == null) pkCredentials = new byte[283];
            if (aescipher == null) {
              aescipher = new AESCipherImpl();
            }
            // no verification (encryptedMK, hmacMK) at init time
            boolean first = true;
            // The initial AKS is captured only while iaks is all zero; the reply byte tells
            // whether this call stored it (1) or kept the existing one (0).
            for (short off = 0; off < iaks.length; off++) {
              if (iaks[off] != 0) {
                first = false;
              }
            }
            len ++;
            if (first) {
              Util.arrayCopyNonAtomic(buf, (short) 5, iaks, (short) 0, (short) 80);
              buf[0] = 1;
            }else{
              buf[0] = 0;
            }
            // In both cases the working AKS restarts from iaks at slot offset 0 with version 0.
            Util.arrayCopyNonAtomic(iaks, (short) 0, aks, (short) 0, (short) 80);
            keySetVersion = 0;
            aksOffset =  0;


          } else {
            ISOException
                .throwIt((short) 0x6b00);
          }
        }
      }       break;

      case (2) : {
        // The public key is loaded only once; the reply is 1 when this call loaded it and 0 when
        // it was already set.
        if (brilevelPubKey.isInitialized()) {
          buf[0] = 0;
        } else {
          receivePub(buf, (short)5,brilevelPubKey);
          buf[0] = 1;
        }
        len = 1;
      }  break;

      case (3) : {

        // The copy starts at the Lc byte, so index 0 of the certificate array holds Lc and the
        // 128-byte signature starts at index 1, matching the check below.
        Util.arrayCopyNonAtomic(buf, (short) 4, brilevelCert,(short) 0, (short) 129);
        // The signed message is authPub followed by certInfo, rebuilt in buf from offset 0.
        Util.arrayCopyNonAtomic(authPub,(short) 0, buf,(short) 0 , (short) 133);
        len+= 133;
        len += sendCertInfo(buf,len);
        // Only a result of 2 counts as success, reported in buf[0].
        if (verifyBrilevelCert(buf,(short) 0, len, brilevelCert, (short) 1, (short) 128, null, tempSpace, (short) 0, (short) tempSpace.length) ==
               2) {
          buf[0] = 1;
        }
        else {
          buf[0] = 0;
        }
        len = 1;
        // ATR historical bytes
        short i = 1;
        // The historical bytes are built from buf[1] onward, so the result byte at buf[0] survives
        // and is sent as the one-byte reply.
        buf[i] = 0x44;
        i++;
        buf[i] = 0x65;
        i++;
        buf[i] = 0x63;
        i++;
        buf[i] = 0x72;
        i++;
        buf[i] = 0x75;
        i++;

        // Five certInfo bytes follow the five fixed bytes, so i ends at 11 and 10 historical bytes
        // are set.
        Util.arrayCopyNonAtomic(certInfo,(short) 17, buf,i,(short) 5);
        i += 5;

        OPSystem.setATRHistBytes(buf,(short) 1, (byte) (i-1));
      }       break;

      case (4) : {
        // The stored length includes the Lc byte itself, so at most 127 data bytes fit in the
        // 128-byte string.
        len = (short) (buf[ISO7816.OFFSET_LC] & 0xff);
        len++;


        if (len > 128) ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
        // Copying from buf[4] stores Lc as the first byte, which getStatus mode 0x30 reads back as
        // the length.
        Util.arrayCopyNonAtomic(buf, (short) 4, SecureApplet.manuString, (short) 0, len);
        len = 0;
      }   break;

      default: {
        ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
      } break;
    }

    // Modes 0, 2 of mode 1 with nothing set, and 4 leave len at zero and send no data.
    if (len > 0) apdu.setOutgoingAndSend((short) 0,len);
  }

  public static short numShareGroups(byte total, byte thresh) {
    // Computes total! / thresh! / (total-thresh)!, i.e. the number of thresh-sized groups; (5, 3)
    // gives 120 / 6 / 2 = 10.
    return (short) ((short) (factorial(total) / factorial(thresh)) / factorial((short) (total - thresh)));
  }

  public void process(APDU apdu) {
    byte[] buf = apdu.getBuffer();
    // Masking bit 0x04 lets CLA 0x04 pass as 0x00; any other class ends with SW_CLA_NOT_SUPPORTED.
    byte cla = (byte) (buf[ISO7816.OFFSET_CLA] & ~((byte) 0x04));
    byte ins = buf[ISO7816.OFFSET_INS];

    if (cla == ISO7816.CLA_ISO7816) {

      // SELECT, INITIALIZE UPDATE, EXTERNAL AUTHENTICATE, the status command and the first RSA
      // session step are handled before any state is checked.
      if (ins == (byte) 0xa4){
        processSelect(apdu);
        return;
      }

      if (ins == (byte) 0x50) {
        initializeUpdate(apdu);
        return;
      }


      if (ins == ((byte) 0x82)) {
        externalAuthenticate(apdu);
        return;
      }

      if (ins == ((byte) 0x34)) {
        getStatus(apdu);
        return;
      }


      if (ins == (byte) 0x56) {
        // Stage 1
        receivePkInitUpdate(apdu);
        return;
      }



      // States are read only after the state-free commands have returned.
      byte dstate = drtknSession.getCurrentState();

      byte astate = appletState.getCurrentState();
      byte cstate = sessionState.getCurrentState();
      byte p1 = buf[ISO7816.OFFSET_P1];
      byte p2 = buf[ISO7816.OFFSET_P2];


      if (ins == (byte) 0x54 && astate == 1) {
        manufacture(apdu);
        return;
      }

      // Stage 2
      if (ins == (byte) 0x52) {
        // The second RSA step requires that the first step left the second session in state 1.
        if (dstate == 1) {
          receivePkExtAuth(apdu);
          return;
        } else {
          ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
        }
      }

      if (ins == (byte) 0x04) {
        debugReset(apdu);
        return;
      }

      // Every command below needs an authenticated channel (state 2); anything else falls through
      // to SW_INS_NOT_SUPPORTED.
      if (cstate == 2)  {
        if (ins == (byte) 0x38 && (astate == 0 || astate == 3)) {
          getMK(apdu);
          return;
        }

        // P1 1 sends a new AKS, P1 0 creates keys in state 1, and P1 2 with P2 3 sends a seed over
        // an established second session.
        if (ins == (byte) 0x24) {
          if (p1 == 1){
            if (astate == 0
                || astate == 3
                || astate == 2){
              sendCryptoAuthKey(apdu);
            }
            else {
              ISOException.throwIt((short) 0x6f50);
            }
          }else if (p1 == 0) {
            if (astate == 1){
              createKeys(apdu);
            }
            else {
              ISOException.throwIt(ISO7816.SW_COMMAND_NOT_ALLOWED);
            }
          } else if (p1 == 2) {
            if (p2 == 3) {
              if (dstate == 2) {
                sendSeed(apdu);
              }else{
                ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
              }
            }else{
                ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
            }
          }else{
            ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
          }
          return;
        }
        if (ins == INS_SAVEMK) {
          if (p1 == P1_GETTRANSMK) {
            saveMK(apdu);
            return;
          }else{
            ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
          }
        }


        // Share forwarding needs both the second session in state 2 and the applet in state 0.
        if (ins == (byte) 0x46) {
          if (p1 == (byte) 0x10) {
            if (dstate == 2 && astate == 0) {
              receiveShareKey(apdu);
              return;
            }else{
              ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
            }
          }else{
            ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
          }
        }

        if (ins == (byte) 0x58) {
          if (dstate == 2  && astate == 0) {
              sendShare(apdu);
              return;
          }else{
              ISOException.throwIt(ISO7816.SW_CONDITIONS_NOT_SATISFIED);
          }
        }

      }
      // ISOException.throwIt never returns, so this ends every ISO-class command that no branch
      // handled.
      ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);


    }

    // Otherwise ...
    ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);

  }

  protected void receivePkExtAuth(APDU apdu) {
    byte[] buf = apdu.getBuffer();
    // P1 must be 3, and the check runs before any data is received.
    if (buf[ISO7816.OFFSET_P1] != 3){
      ISOException.throwIt((short) 0x6300);
    }

    apdu.setIncomingAndReceive();

    //   Initialize private key for decryption when it wasn't before
    receivePriv(authPub,(short) 0, privKey,true);
    // The private key is rebuilt from the stored arrays for this call only; it is cleared on both
    // the failure and success paths below.
    receivePriv(authPriv,(short) 0,privKey,false);
    // Failure sets the second session to state 1; success sets state 2, which enables sendSeed,
    // receiveShareKey and sendShare.
    if(!receivePkExtAuth(buf, privKey, nonce1, (short) 0, tempSpace, (short) 0,(short) tempSpace.length)) {
      drtknSession.transition((short) 1);
      privKey.clearKey();
      ISOException.throwIt((short) 0x6300);
    }
    drtknSession.transition((short) 2);
    privKey.clearKey();
    buf[0] = (byte) 1;
    apdu.setOutgoingAndSend((short) 0, (short) 1);
  }

  protected void receivePkInitUpdate(APDU apdu) {
    apdu.setIncomingAndReceive();
    short len;
    byte[] buf = apdu.getBuffer();
    short offset = 0;
    short i = (short) (buf[ISO7816.OFFSET_LC] & 0xFF);
    byte modeSpecific = buf[ISO7816.OFFSET_P1];
    byte whichApplet = buf[ISO7816.OFFSET_P2];

    // Always enter with a fresh session status and a clean slate.
    resetTokenSession();
    len = 0;
    // The second session is reset for every P1, including an invalid one, before the mode is
    // handled.
    switch (modeSpecific){
      // P1 0xff loads credential chunks and marks the session as state 3: P2 1 stores 155 bytes at
      // offset 0, and P2 2 stores 128 bytes at offset 155.
      case ((byte) 0xff): {

        drtknSession.transition((short) 3);
        boolean badmessage = false;

        Util.arrayFillNonAtomic(tokenSession,(short) 0,(short) 16,(byte) 0);
        switch (whichApplet){
          case 1:
          case 2:{
            if (whichApplet == 1){
              offset = 0;
              if (i != 155) badmessage = true;
            } else {
              offset = (short) 155;
              if (i != 128) badmessage = true;
            }
          } break;
          default: {
        ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
          }
        }

            // A chunk whose Lc differs from its expected size is rejected before anything is
            // copied.
            if (badmessage) ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
            // pkCredentials must have been allocated by manufacture mode 1 with P2 2.
            Util.arrayCopyNonAtomic(buf, (short) 5, pkCredentials, offset, i);
            i = (short) 0;
      } break;
      case (0): {
        offset = (short) 155;
        // Verifies the first 155 bytes against the 128-byte signature at 155; the returned type
        // must equal P2, and pubKey is cleared on mismatch.
        if (this.verifyBrilevelCert(pkCredentials,(short) 0, offset, pkCredentials, offset, (short) 128,pubKey,tempSpace,(short) 0,(short) 256) !=
               whichApplet){
          pubKey.clearKey();
          ISOException.throwIt((short) 0x6300);
        }

        // Only type 3 credentials are accepted here
        if (whichApplet == 4) {
          // Combined with the check above, only P2 3 with a verified result of 3 gets past this
          // point.
          ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
        } else if (whichApplet != 3) {
          ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
        }

      /* Initialize private key for decryption when it wasn't before  */
        receivePriv(authPub,(short) 0, privKey,true);
        receivePriv(authPriv,(short) 0,privKey,false);


        // Runs the RSA handshake using the credential data from offset 133, fills the token
        // session buffers, and returns the reply length.
        len = receivePkInitUpdate(buf, privKey,(byte) 2,pubKey,pkCredentials,(short) 133,tokenDerivedData,tokenSession,tokenMacSessKey,
                                  tokenPrevMAC,nonce0,(short) 0, nonce1,(short) 0,tempSpace,(short) 0,(short) 256);
        drtknSession.transition((short) 0);
        privKey.clearKey();
      } break;
      default:
      ISOException.throwIt(ISO7816.SW_WRONG_P1P2);
    }
    if (len > 0) apdu.setOutgoingAndSend((short) 0,len);
  }

  public void reset() {
  }

  /**
   * Encrypts the received master key into a blob laid out as length byte, 20-byte header,
   * ciphertext and HMAC, the same layout getMK checks.
   */
  void saveMK(APDU apdu) { // assumes ignitionKey = AES key for encrypted MK
    byte[] buf = unwrap(apdu, tempSpace, (short) 0,  (short) 256);
    short offset = ISO7816.OFFSET_CDATA;
    short mklen = (short) (buf[ISO7816.OFFSET_LC] & 0xff);

    //    Encrypt data with key
    short padlength = padForAES(buf, offset,mklen, (short) 16);
    // mklen now includes the padding, i.e. the number of ciphertext bytes.
    mklen += padlength; // Keeps track of how many bytes are sent, including padding

    // The padded plaintext is copied out before the header at buf[1..20] overwrites the data area
    // that starts at buf[5].
    Util.arrayCopyNonAtomic(buf, offset, tempSpace, (short) 0,  mklen);
    offset = (short) 1;
    // Ciphertext is written at buf[21], right after the 1-byte length and the 20-byte header.
    encryptAES(tempSpace, (short) 0, mklen, ignitionKey,null,buf,(short) (offset + 20));

    //    Add seq and type  to HMAC
    Util.setShort(buf, offset, (short) 0x0200);
    offset += 2;
    buf[offset] = 0;
    offset++;

    buf[offset] = 0;
    offset++;

    // The last 16 header bytes are random, so two blobs of the same key differ.
    getRandom(buf,offset,(short) 16);

    // The HMAC covers the header plus the ciphertext, starting at buf[1].
    mklen += (short) 20;
    offset = (short) 1;


    addDbg(buf, offset,mklen, (byte) 0x11);

    // The HMAC is appended directly after the ciphertext; with 48 ciphertext bytes and a 20-byte
    // HMAC, buf[0] is 88 and 89 bytes are sent.
    mklen += hmac(ignitionKey, (short) 32,(short) 20,buf, offset,mklen,buf, (short) (offset+mklen), tempSpace, (short) 0, (short) 256);
        buf[0] = (byte) mklen;
    mklen++;
    // State 2 lets initializeUpdate accept the next key version.
    appletState.transition((short) 2);
    apdu.setOutgoingAndSend((short) 0, mklen);
  }

  public boolean select() {
    reset();
    // The value set here never equals incrementAKSVersion(keySetVersion) (for example, 4 against 6
    // when the version is 5), so no rollover commits until initializeUpdate picks a version.
    if (keySetVersion == (byte) 0 ) {
        whichKeyVersion = (byte) -1;
    }else   {
        whichKeyVersion = (byte) (keySetVersion - 1);
      }

    return super.select();

  }

  void sendCryptoAuthKey(APDU apdu) {
        apdu.setIncomingAndReceive();
        byte[] buf = apdu.getBuffer();
        short datalen;
    short koffset;
          // The AKS is sent labelled with the next version, which initializeUpdate will accept
          // during rollover.
          byte newversion = incrementAKSVersion(keySetVersion);
          // The first call generates the new slot inside a transaction, and repeated calls resend
          // the same pending slot found through incrementAksOffset.
          if (!newCCAKS){
            JCSystem.beginTransaction();
            koffset = newAKS(aks, aksOffset, (short) 80);
            newCCAKS = true;
            JCSystem.commitTransaction();
          }
          else {
            koffset = incrementAksOffset(aks, aksOffset, (short) 80);
          }

        buf[1] = CLA;
        buf[2] = (byte) 0x70;
        buf[3] = 0;
        buf[4] = 0;

        // AKS data starts at buf[6], after the length byte, the 4-byte command header and the Lc
        // byte written at buf[5].
        datalen = sendAKS(buf, (short) (5+1),aks,koffset,newversion,(short) 80);
        buf[5] = (byte) datalen;
        datalen+= (short) 5;
      datalen += ccWrap(buf, datalen, tempSpace, (short) 0, (short) 256);
    buf[0] = (byte) datalen; // Fixed out-data length -- don't trust returned length

        // The reply is a fixed 240 bytes, and buf[0] gives the meaningful length.
        apdu.setOutgoingAndSend((short) 0, (short) 240);
  }


  public short sendId(byte[] buf, short outgoingOffset) {
    buf[outgoingOffset] = 1;
    return (short) 16;
  }

  protected void sendSeed(APDU apdu) {

      byte[] buf = apdu.getBuffer();
      apdu.setIncomingAndReceive();

      // Shifts the command header one byte right so that buf[0] can hold the reply length; buf[5]
      // is then overwritten with Lc 32.
      Util.arrayCopyNonAtomic(buf,(short) 0, buf, (short) 1,(short) (5));
      short datalen = (short) 5;
      buf[5] = 32;
      datalen +=  (short) 32;

      getRandom(buf, (short) 6, (short) (32));

    // tokenWrap secures the 37-byte command from buf[1] for the second session and returns the
    // bytes it added; a trailing byte 1 follows.
    datalen += tokenWrap(buf,(short) 1,datalen);
   buf[(short) (1+datalen)] = 1;
   datalen++;
   buf[0] = (byte) datalen;
      datalen++;
      apdu.setOutgoingAndSend((short) 0,(short) 240);
  }

  byte sendTknId(byte[] buf, short outgoingOffset) {
    buf[outgoingOffset] = drTknId;
    drTknId++;
    return 16;
  }

  /**
   *  Rewraps the token data with a crypto header behind it and
   *    forwards it over the secure channel.
   */
  protected void sendShare(APDU apdu) {
    // The incoming data is verified and unwrapped with the second-session keys before being
    // re-wrapped for the card channel.
    byte[] buf = tokenUnwrap(apdu);
    short i = (short) (buf[ISO7816.OFFSET_LC] & 0xff);
    byte p1 = buf[ISO7816.OFFSET_P1];
    byte p2 = buf[ISO7816.OFFSET_P2];
    // The data is moved from buf[5] to buf[6], so buf[0] and buf[5] can take the length and Lc.
    Util.arrayCopyNonAtomic(buf,(short) 5, buf, (short) 6, i);
    // The 20-byte crypto header goes after the data, and i grows by 20.
    i += makeCryptoHeaderFromDRID(pkCredentials, (short) 133, buf, (short) (6+i));
    buf[1] = CLA;
    buf[2] = (byte) 0x88;
    buf[3] = p1;
    buf[4] = p2;
    buf[5] = (byte) i;
    i += (short) 5;
    i += ccWrap(buf, i, tempSpace, (short) 0, (short) 256);
    buf[0] = (byte) i;
    i+=1;
    apdu.setOutgoingAndSend((short) 0, (short) 240);
  }

  /**
   *  Rewraps the share key from the token with a crypto header in front
   *    of it and forwards it over the secure channel.
   */
  protected void receiveShareKey(APDU apdu) {
    // Unlike sendShare, the crypto header is placed in front of the data here.
    byte[] buf = tokenUnwrap(apdu);
    short i = (short) (buf[ISO7816.OFFSET_LC] & 0xff);
    // The data starts at 26 = 6 + 20, leaving room for the 20-byte header at buf[6..25].
    short opdu_addr = (short) 26;
    Util.arrayCopyNonAtomic(buf,(short) 5, buf, opdu_addr, i);
    // Lc covers the header plus the data, and the outgoing command uses INS 0x86 with P1 1.
    i += makeCryptoHeaderFromDRID(pkCredentials, (short) 133, buf, (short) 6);
    buf[1] = CLA;
    buf[2] = (byte) 0x86;
    buf[3] = 1;
    buf[4] = 0;
    buf[5] = (byte) i;
    i += (short) 5;

    i += ccWrap(buf, i, tempSpace, (short) 0,(short)  256);

    buf[0] = (byte) i; // Fixed out-data length -- don't trust returned length
    i+=1;
    apdu.setOutgoingAndSend((short) 0,(short) 240);

  }

}

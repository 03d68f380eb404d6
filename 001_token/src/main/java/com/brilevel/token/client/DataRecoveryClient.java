/*
 * Builds command APDUs for the DRTKN card applet, sends them through the card service inherited
 * from LoginClient, and turns the replies into messages for an InternalClient or results for
 * callers. Many replies are read as one length byte followed by that many bytes. introduce picks
 * runIntroduce or runInitialize by applet state. Both paths authenticate, set up a secure channel
 * with the internal token, send the key, exchange data and return getPublicKey's result. Key
 * indexes come from a static counter that all instances share.
 */
package com.brilevel.token.client;

import com.gemplus.opencard.service.op.vop.vop211.CardServiceVOP211;

import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * Client for the DRTKN card applet. Card commands are checked against status word 0x9000
 * (the ISO 7816 success code), and most methods return null on any other status or on an exception.
 */
class DataRecoveryClient extends LoginClient {


  /**
   * Static, so every instance and every call to genKey() draws from the same sequence. As a byte
   * it goes from 127 to -128 on the 128th increment.
   */
  public static byte gkCount = 0;

  /**
   * Private, so instances can only be made with a card service and key file.
   */
  private DataRecoveryClient() {
  }

  public DataRecoveryClient(CardServiceVOP211 cs, String kf) {
    // Passes LoginClient a name, a package, two fixed 16-byte identifiers that differ only in
    // their last byte, the path of the on-card jar, the key file and true.
    super(cs, "DataRecovery", "com.brilevel.token", new byte[] {(byte)0xa0, (byte)0x0, (byte)0x0, (byte)0x1,
                       (byte)0x71, (byte)0xff, (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0,
                       (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x1, (byte)0x1}, new byte[] {(byte)0xa0, (byte)0x0, (byte)0x0, (byte)0x1,
                       (byte)0x71, (byte)0xff, (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0,
                       (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x1, (byte)0x3},"oncard\\GXP211_PK\\com\\decru\\token\\drtkn\\token.jar", kf, true);

    setCardProfilePath("GXP211_PK.gsc");
    setCheckLe(true);
  }

  public byte[] authorizeReSign(byte[] share) {
    try {

      // The share length is cast to a byte, so only its low 8 bits go into the header; a 300-byte
      // share would be announced as 44.
      byte[] buffer = {(byte)0x4, (byte)0x12, (byte)0x3, (byte)0x23, (byte)share.length};
      // Capacity is the 5 header bytes, the share and the one trailing byte appended below.
      CommandAPDU cmd = new CommandAPDU(buffer.length + share.length + 1);

      cmd.append(buffer);
      cmd.append(share);
      cmd.append( (byte) 0xf0);
      ResponseAPDU resp = send(cmd);
      if (resp.sw() != 0x9000) {
         System.out.println("bad response on creating authorization message." +
                            Integer.toHexString(resp.sw()) );
         return null;
      }
      // got the authorization message now
      buffer = resp.getBuffer();
      // The first reply byte is the message length, read unsigned. A first byte of 0x90 gives 144
      // bytes, copied from offset 1.
      byte[] retval = new byte[Client.unsignedByte(buffer[0])];
      System.arraycopy(buffer, 1, retval, 0, retval.length);
      System.out.println("created authorization command: ");
      Utility.printByteArray(retval);
      return retval;
    }
    catch (Exception ex) {
      System.err.println("Exception caught in sendAuthorization : " +
                         ex.getMessage());
      ex.printStackTrace();
      return null;
    }
  }



  public void cmdLineAuthenticate() {
    cmdLineAuthenticate("DRTKN - ");
  }

  public byte[] createBoxInit() {
    throw new NullPointerException("Moved to MTKN!");
  }

  public byte[] createGetDataMessage() {
    return createGetDataMessage( (byte) 0x03);
  }


  public byte[] createSendKeyMessage() {
    // box has the private key now
    return null;
  }


  /** generates a key with the static counter as index, then increments it */
  public byte[] genKey() {
    // Uses the current counter value, then advances it: the first call sends index 0, the next
    // index 1.
    byte[] retval = genKey(gkCount);
    gkCount++;
    return retval;
  }

  /**
   * Sends three commands from one buffer, with index 3 always set to keyIndex and index 2 stepping
   * 1, 2, 3 to fetch the public key, the private modulus and the private exponent in turn. Only
   * the third reply's buffer is returned. A non-0x9000 status at any step returns null, after the
   * earlier parts have been printed.
   */
  public byte[] genKey(byte keyIndex) {
    System.out.println("generating DRTKN Key Pair....");
    try {
      byte[] buffer = new byte[] {(byte)0x04, (byte)0x24, (byte)0x01, (byte)0x00, (byte)0x01, (byte)0xde, (byte)0x87};
      buffer[3] = keyIndex;
      CommandAPDU cmd = new CommandAPDU(buffer);
      ResponseAPDU resp =  send(cmd);
      if (resp.sw() != 0x9000) {
        System.out.println("cmd dr gen key failed: " + Integer.toHexString(resp.sw()));
        return null;
      }
      System.out.println("DR pub key ----->");
      Utility.printByteArray(resp.getBuffer(), 0, resp.getLength());

      buffer[2] = (byte) 0x02;
      // Byte 6 keeps this value for the third command too.
      buffer[6] = (byte) 0x83;
      cmd = new CommandAPDU(buffer);
      resp =  send(cmd);
      if (resp.sw() != 0x9000) {
        System.out.println("cmd dr gen key (get priv mod) failed: " + Integer.toHexString(resp.sw()));
        return null;
      }
      System.out.println("DR priv key modulus ----->");
      Utility.printByteArray(resp.getBuffer(), 0, resp.getLength());


      buffer[2] = (byte) 0x03;
      cmd = new CommandAPDU(buffer);
      resp =  send(cmd);
      if (resp.sw() != 0x9000) {
        System.out.println("cmd dr gen key (get priv exp) failed: " + Integer.toHexString(resp.sw()));
        return null;
      }
      System.out.println("DR priv key exponent ----->");
      Utility.printByteArray(resp.getBuffer(), 0, resp.getLength());

      return resp.getBuffer();
    }
    catch (Exception ex) {
      System.err.println("Exception caught in createInitMessage : " +
                         ex.getMessage());
      ex.printStackTrace();
      return null;
    }
  }

  public String getCommentField() {
    byte[] buffer = {(byte)0x4, (byte)0x34, (byte)0xff, (byte)0x0, (byte)0x1, (byte)0xde, (byte)0x0};
    ResponseAPDU resp = null;
    try {
      CommandAPDU cmd = new CommandAPDU(buffer);
      resp = send(cmd);
      //resp.sw() returns the Status Word
      //resp.getBuffer(),getLength(),getOffset() return the data field
      if (resp.sw() == 0x9000) {
         //no error
         buffer = resp.getBuffer();
         // Decoded with the platform default charset from the length-prefixed field. A non-0x9000
         // status or an exception falls through to null.
         return new String(buffer, 1, Client.unsignedByte(buffer[0]));
      }
    }
    catch (AppletCommException e) {
      System.err.println("get status error: " +
                         e.getMessage());
      e.printStackTrace();
    }
    return null;
  }

  public byte[] getCreateKeysMessage() {
    try {

      // Has the same length-prefixed reply handling as replaceITKN but sends no share. Among the
      // three replace commands, only byte 3 differs: e0, e1, e2.
      byte[] buffer = {(byte)0x00, (byte)0x48, (byte)0x02, (byte)0xe1, (byte)0x01, (byte)0xde, (byte)0xf0};
      CommandAPDU cmd = new CommandAPDU(buffer);
      ResponseAPDU resp = send(cmd);
      if (resp.sw() != 0x9000) {
         System.out.println("bad response on replace itkn - create keys message " +
                            Integer.toHexString(resp.sw()) );
         return null;
      }
      // got the create keys message now
      buffer = resp.getBuffer();
      byte[] retval = new byte[Client.unsignedByte(buffer[0])];
      System.arraycopy(buffer, 1, retval, 0, retval.length);
      System.out.println("created replace itkn - create keys command: ");
      Utility.printByteArray(retval);
      return retval;
    }
    catch (Exception ex) {
      System.err.println("Exception caught in replace itkn - create keys: " +
                         ex.getMessage());
      ex.printStackTrace();
      return null;
    }
  }


   /**
    * Delegates with 0x03 as the third argument, the same byte createGetDataMessage() passes.
    */
   public int getData(InternalClient ic, byte expectedIndex) {
      return getData(ic, expectedIndex, (byte)0x03);
   }

  /** returns the dr public key followed by the user data */
  public byte[] getPublicKey() {
    System.out.println("get dr public key (+user)...");
    try {
      byte[] buffer = {(byte)0x0, (byte)0x34, (byte)0xFD, (byte)0x0, (byte)0x1, (byte)0xde, (byte)0xa6};
      CommandAPDU cmd = new CommandAPDU(buffer);
      ResponseAPDU resp = send(cmd);
      if (resp.sw() != 0x9000) {
         System.out.println("cmd get pub key failed: " + Integer.toHexString(resp.sw()));
         return null;
      }
      buffer = resp.getBuffer();
      // Returns the reply buffer without its last two bytes.
      byte[] retval = new byte[buffer.length - 2];
      System.arraycopy(buffer, 0, retval, 0, retval.length);
      return retval;
    }
    catch (Exception ex) {
      System.err.println("Exception caught in get pub key: " +
                         ex.getMessage());
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Needs getPublicKey to succeed. Example: if buffer[0] is 0x80 the offset becomes 129, a byte of
   * 3 there moves it to 133, and a length of 5 at 133 gives the user id in bytes 134 to 138.
   */
  public String getUser() {
    byte[] buffer = getPublicKey();
    // have to get the user id...
    // skip two length-prefixed fields, then read the length-prefixed user id
    int offset = (1 + Client.unsignedByte(buffer[0]));
    offset += (1 + Client.unsignedByte(buffer[offset]));
    int len = Client.unsignedByte(buffer[offset]);
    offset++;
    return new String(buffer, offset, len);
  }

   public byte[] introduce(InternalClient ic, byte expectedIndex) {
    try {
      // State 0 takes the introduce path; any other state runs the full initialization, which also
      // generates a key.
      if(getAppletState() == 0)
        return runIntroduce(ic, expectedIndex);
      return runInitialize(ic, expectedIndex);
    }
    catch (AppletCommException ace) {
      System.out.println("could not introduce drtkn: " + ace.getMessage());
      ace.printStackTrace();
      return null;
    }
  }

  public void loadUser() {
   loadUser("drcard", "DRTKN");
  }

  /**
   * A 130-byte input is cut to its first 128 bytes. Any length other than 128 or 130 returns null
   * before recoverMK sees it. mklen is passed through unchanged.
   */
  public byte[] recoverSecret(byte[] encSecret, byte mklen) {
    if (encSecret == null) {
      System.out.println("uhoh secret to recover is null");
      return null;
    }
    // drop the trailing two bytes
    if(encSecret.length == 130) {
      byte[] old = encSecret;
      encSecret = new byte[128];
      System.arraycopy(old, 0, encSecret, 0, encSecret.length);
    }
    else if (encSecret.length != 128) {
      System.out.println("uhoh secret is unexpected length: " + encSecret.length);
      return null;
    }
    return recoverMK(encSecret, mklen);
  }


  /** creates the replace itkn message */
  public byte[] replaceITKN(byte[] share) {
    try {

      // Same layout and reply parsing as authorizeReSign, with a different header, and the same
      // 8-bit truncation of share.length.
      byte[] buffer = {(byte)0x4, (byte)0x48, (byte)0x2, (byte)0xe0, (byte)share.length};
      CommandAPDU cmd = new CommandAPDU(buffer.length + share.length + 1);

      cmd.append(buffer);
      cmd.append(share);
      cmd.append( (byte) 0xf0);
      ResponseAPDU resp = send(cmd);
      if (resp.sw() != 0x9000) {
         System.out.println("bad response on creating replace message " +
                            Integer.toHexString(resp.sw()) );
         return null;
      }
      // got the replace message now
      buffer = resp.getBuffer();
      byte[] retval = new byte[Client.unsignedByte(buffer[0])];
      System.arraycopy(buffer, 1, retval, 0, retval.length);
      System.out.println("created replace itkn command: ");
      Utility.printByteArray(retval);
      return retval;
    }
    catch (Exception ex) {
      System.err.println("Exception caught in replace itkn : " +
                         ex.getMessage());
      ex.printStackTrace();
      return null;
    }
  }

  public byte[] replaceITKNAK(byte[] share) {
    try {

      // Differs from replaceITKN only in byte 3 of the header, e2 instead of e0.
      byte[] buffer = {(byte)0x4, (byte)0x48, (byte)0x2, (byte)0xe2, (byte)share.length};
      CommandAPDU cmd = new CommandAPDU(buffer.length + share.length + 1);

      cmd.append(buffer);
      cmd.append(share);
      cmd.append( (byte) 0xf0);
      ResponseAPDU resp = send(cmd);
      if (resp.sw() != 0x9000) {
         System.out.println("bad response on creating replace message " +
                            Integer.toHexString(resp.sw()) );
         return null;
      }
      // got the replace message now
      buffer = resp.getBuffer();
      byte[] retval = new byte[Client.unsignedByte(buffer[0])];
      System.arraycopy(buffer, 1, retval, 0, retval.length);
      System.out.println("created replace itkn command: ");
      Utility.printByteArray(retval);
      return retval;
    }
    catch (Exception ex) {
      System.err.println("Exception caught in replace itkn : " +
                         ex.getMessage());
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Compared with runIntroduce, this also loads the user before and after authenticating and calls
   * genKey(), which uses up one value of the shared counter. A failed secure channel or a nonzero
   * getData result returns null. sendKey's status is not checked.
   */
  public byte[] runInitialize(InternalClient ic, byte expectedIndex) {
    loadUser();
    authenticate("drcard", "DRTKN");
    loadUser();
    if(!establishSecurePk(ic)) {
      System.out.println("DRTKN <-> ITKN failed.");
      return null;
    }
    // This card has no key generation command (6D00); it makes its key pair in the data exchange
    // below.
    genKey();
    sendKey(ic);
    if (getData(ic, expectedIndex) != 0) {
      System.out.println("DRTKN <-> ITKN data failed.");
      return null;
    }
    byte[] drpub = getPublicKey();
    return drpub;
  }

  /**
   * The reply from getPublicKey is the result, or null if either exchange with the internal token
   * fails.
   */
  public byte[] runIntroduce(InternalClient ic, byte expectedIndex) {
    authenticate("drcard", "DRTKN");
    if(!establishSecurePk(ic)) {
      System.out.println("DRTKN <-> ITKN failed.");
      return null;
    }
    sendKey(ic);
    if (getData(ic, expectedIndex) != 0) {
      System.out.println("DRTKN <-> ITKN data failed.");
      return null;
    }
    byte[] drpub = getPublicKey();
    return drpub;
  }




  /**
   * Returns -1 when no message was built or an exception occurred, 1 when the internal token
   * answers with a status other than 0x9000, and 0 on success.
   */
  public int sendBoxInit(InternalClient ic) {
    try {
      byte[] newbuff = createBoxInit();
      if (newbuff == null) return -1;
      // send it to internal token
      CommandAPDU cmd = new CommandAPDU(newbuff);
      ResponseAPDU iresp = ic.sendMessage(cmd);
      if (iresp.sw() != 0x9000) {
        System.out.println("internal token did not accept box_init: " +
                            Integer.toHexString(iresp.sw()) );
        return 1;
      }
      else {
        System.out.println("DRPubKey sent to ITKN");
      }
      return 0;
    }
    catch (Exception ex) {
      System.err.println("Exception caught in sendBoxInit : " +
                         ex.getMessage());
      ex.printStackTrace();
      return -1;
    }
  }


  /**
   * Uses the same return codes as sendBoxInit: -1 for no message or an exception, 1 for rejection,
   * 0 for success.
   */
  public int sendKey(InternalClient ic) {
    try {
      byte[] newbuff = createSendKeyMessage();
      if (newbuff == null) {
        System.out.println("No message for send key!");
        return -1;
      }
      // send it to internal token
      CommandAPDU cmd = new CommandAPDU(newbuff);
      ResponseAPDU iresp = ic.sendMessage(cmd);
      if (iresp.sw() != 0x9000) {
        System.out.println("internal token did not accept dr key: " +
                            Integer.toHexString(iresp.sw()) );
        return 1;
      }
      else {
        System.out.println("DRPubKey sent to ITKN");
      }
      return 0;
    }
    catch (Exception ex) {
      System.err.println("Exception caught in sendBoxInit : " +
                         ex.getMessage());
      ex.printStackTrace();
      return -1;
    }
  }




  public void setCommentField(String comment) {
    // A null comment is sent as an empty one. A comment over 255 bytes throws before anything
    // is sent.
    if (comment == null) comment = "";
    // Uses the platform default charset, so the 255 limit counts encoded bytes, not characters.
    byte[] text = comment.getBytes();

    if (text.length > 0xFF)
       throw new ArrayIndexOutOfBoundsException("comment field at most 255 bytes");
    byte[] buffer = {(byte)0x4, (byte)0x34, (byte)0xfe, (byte)0x0, (byte)text.length };
    ResponseAPDU resp = null;
    try {
      CommandAPDU cmd = new CommandAPDU(buffer.length + text.length + 1);
      cmd.append(buffer);
      cmd.append(text);
      // The reply is not checked; only a communication exception is reported.
      cmd.append( (byte) 0x01);

      resp = send(cmd);
    }
    catch (AppletCommException e) {
      System.err.println("get status error: " +
                         e.getMessage());
      e.printStackTrace();
      return;
    }
  }


  /**
   * The internal token first simulates getting the box key, then supplies the command that is sent
   * to this card. On 0x9000 the reply goes through chopByLength; any other status prints the reply
   * and returns null.
   */
  public byte[] signBoxKey(InternalClient ic) {

    ic.simulateGetBoxKey();
    byte[] mesg = ic.sendStartDrSignKey();
    try {
      CommandAPDU cmd = new CommandAPDU(mesg);
      ResponseAPDU resp = send(cmd);
      if (resp.sw() == 0x9000)  {
        return chopByLength(resp.getBuffer());
      }
      else {
        System.out.println("drtkn did not sign box key");
        Utility.printByteArray(resp.getBuffer());
        return null;
      }
    }
    catch (AppletCommException ex) {
      System.err.println("Exception in sign box key: " + ex.getMessage());
      ex.printStackTrace();
      return null;
    }
  }

}

/*
 * Drives the data-recovery token applet through an OpenCard card service: each method builds a
 * short command, sends it with send and treats status word 0x9000 as success. introduce picks one
 * of two setup sequences by applet state. Both sequences authenticate as drcard, build a secure
 * link with an InternalClient and then move a share-key message from this token into that client.
 * getUser parses the length-prefixed fields that getPublicKey returns, and both recovery methods
 * hand the secret to recoverMK.
 */
package com.brilevel.token.client;

import com.gemplus.opencard.service.op.vop.vop211.CardServiceVOP211;

import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

class DataRecoveryClient extends LoginClient {

  public static byte gkCount = 0;

  private DataRecoveryClient () {
    //do nothing.
  }

  public DataRecoveryClient (CardServiceVOP211 cardService,
                             String keyFile) {
    // The two 16-byte identifiers differ only in their last byte.
    super (cardService,
           "DataRecovery",
           "com.brilevel.token",
           new byte[] { (byte) 0xa0, 0x0, 0x0, 0x1, 0x71, (byte) 0xff, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x1, 0x1 },
           new byte[] { (byte) 0xa0, 0x0, 0x0, 0x1, 0x71, (byte) 0xff, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x1, 0x3 },
           "oncard\\GXP211_PK\\com\\decru\\token\\drtkn\\token.jar",
           keyFile,
           true);

    setCardProfilePath("GXP211_PK.gsc");
    setCheckLe (true);

  }

  public void cmdLineAuthenticate () {
    cmdLineAuthenticate ("DRTKN - ");
  }

  /**
   * Gets a seed command from the internal client and forwards it to this token. It returns false
   * if no seed command is produced, the status word is not 0x9000 or sending throws. A first reply
   * byte other than 1 only prints a warning, and the method still returns true.
   */
  public boolean genKey (InternalClient ic) {
    try {
      byte[] seed = ic.sendSeed ((byte) 3);
      if (seed == null) {
        return false;
      }
      CommandAPDU cmd = new CommandAPDU (seed);
      ResponseAPDU r = send (cmd);
      if (r.sw () != 0x9000) {
        System.out.println ("Could not seed drtkn: " + Integer.toHexString (r.sw ()));
        return false;
      }
      byte[] buffer = r.getBuffer ();
      if (buffer[0] != 1) {
        System.out.println ("*** warning: seed not accepted ***");
      } else {
        System.out.println ("seed accepted. Share key generated.");
      }
      return true;
    } catch (AppletCommException ace) {
      System.out.println ("could not seed drtkn: " + ace.getMessage ());
      ace.printStackTrace ();
      return false;
    }
  }

  /**
   * Reads the reply as a length-prefixed string: the first byte, read unsigned, is the length, and
   * the text that follows is decoded with the platform default charset. A reply starting
   * 3,'a','b','c' gives "abc". A non-0x9000 status or a communication error gives null.
   */
  public String getCommentField () {

    byte[] buffer = new byte[7];
    buffer[0] = 0x4;
    buffer[1] = 0x34;
    buffer[2] = (byte) 0xff;
    buffer[4] = (byte) 0x1;
    buffer[5] = (byte) 0xde;

    ResponseAPDU resp = null;
    try {
      CommandAPDU cmd = new CommandAPDU (buffer);
      resp = send (cmd);
      if (resp.sw () != 0x9000) {
        return null;
      } else {
        buffer = resp.getBuffer ();
        return new String (buffer, 1, Client.unsignedByte (buffer[0]));
      }
    } catch (AppletCommException e) {
      System.err.println ("get status error: " + e.getMessage ());
      e.printStackTrace ();
    }
    return null;
  }

  /**
   * Returns the reply with its last two bytes cut off, since an OCF response buffer ends with the
   * two status bytes. Any exception, not only communication errors, yields null.
   */
  public byte[] getPublicKey () {
    System.out.println ("get dr public key (+user)...");
    try {
      byte[] buffer = new byte[7];
      buffer[1] = 0x34;
      buffer[2] = (byte) 0xfd;
      buffer[4] = (byte) 0x1;
      buffer[5] = (byte) 0xde;
      buffer[6] = (byte) 0xa6;
      CommandAPDU cmd = new CommandAPDU (buffer);
      ResponseAPDU resp = send (cmd);
      if (resp.sw () != 0x9000) {
        System.out.println ("cmd get pub key failed: " + Integer.toHexString (resp.sw ()));
        return null;
      } else {
        buffer = resp.getBuffer ();
        byte[] retval = new byte[buffer.length - 2];
        System.arraycopy (buffer, 0, retval, 0, retval.length);
        return retval;
      }
    } catch (Exception ex) {
      System.err.println ("Exception caught in get pub key: " + ex.getMessage ());
      ex.printStackTrace ();
      return null;
    }
  }

  /**
   * Sends the request built by getShareKeyMessage and returns the reply as reshaped by
   * chopByLength. Any other status or a communication error prints a message and returns null.
   */
  public byte[] getShareKey () {
    try {
      CommandAPDU cmd = new CommandAPDU (getShareKeyMessage ());
      ResponseAPDU resp = send (cmd);
      if (resp.sw () == 0x9000) {
        return chopByLength (resp.getBuffer ());
      } else {
        Utility.printByteArray ("could not get share key message meant for ITKN.",
                                resp.getBuffer ());
      }
    } catch (AppletCommException ex) {
      System.out.println ("could not get share key message for ITKN: " + ex.getMessage ());
      ex.printStackTrace ();
    }
    return null;
  }

  /**
   * This token's reply is sent to the internal client as a command, and that client's reply buffer
   * goes to its receiveShareKey. A null at either step yields null.
   */
  public byte[] getShareKey (InternalClient ic) {
    byte[] message = getShareKey ();
    if (message != null) {
      ResponseAPDU resp = ic.sendMessage (new CommandAPDU (message));
      if (resp != null) {
        message = ic.receiveShareKey (resp.getBuffer ());
        return message;
      }
    }
    return null;
  }

  public byte[] getShareKeyMessage () {
    byte[] buffer = new byte [7];
    buffer[1] = (byte) 0x46;
    buffer[2] = (byte) 0x10;
    buffer[4] = (byte) 0x1;
    buffer[5] = (byte) 0xde;
    buffer[6] = (byte) 0xf0;
    return buffer;
  }

  /**
   * Skips two length-prefixed fields and returns the third as text. For bytes
   * 2,x,x,1,y,3,'b','o','b' the offset goes 1+2 = 3, then 3+1+1 = 5, and the length read there is
   * 3, so bytes 6 to 8 give "bob".
   */
  public String getUser () {
    byte[] buffer = getPublicKey ();
    if (buffer == null) {
      return null;
    }
    int offset = 1 + Client.unsignedByte (buffer[0]);
    offset += 1 + Client.unsignedByte (buffer[offset]);
    int len = Client.unsignedByte (buffer[offset]);
    return new String (buffer, offset+1, len);
  }

  public byte[] introduce (InternalClient ic, byte expectedIndex) {
    try {
      // State 0 runs runIntroduce; any other value runs runInitialize.
      if (getAppletState () == 0) {
        return runIntroduce (ic, expectedIndex);
      } else {
        return runInitialize (ic, expectedIndex);
      }
    } catch (AppletCommException ace) {
      System.out.println ("could not introduce drtkn: " + ace.getMessage ());
      ace.printStackTrace ();
    }
    return null;
  }

  public boolean loadUser () {
    return loadUser ("drcard", "DRTKN");
  }

  public byte[] recoverForChannel (byte[] encSecret) {
    if (encSecret == null) {
      System.out.println ("uhoh secret to recover is null");
      return null;
    } else if (encSecret.length < 76) {
      Utility.printByteArray ("secret appears too small (" + encSecret.length + ")",
                              encSecret);
    }
    return recoverMK (encSecret, (byte) 0x01);
  }

  /**
   * Recovers the given encrypted secret; returns null if it is null.
   **/
  public byte[] recoverSecret (byte[] encSecret) {
    if (encSecret == null) {
      System.out.println ("uhoh secret to recover is null");
      return null;
    } else if (encSecret.length < 76) {
      Utility.printByteArray ("secret appears too small (" + encSecret.length + ")",
                              encSecret);
    }
    return recoverMK (encSecret);
  }

  /**
   * Each failure before the share-key fetch prints a message and returns null, but a failed status
   * display is only printed. genKey must succeed before getShareKey runs.
   */
  public byte[] runInitialize (InternalClient ic, byte expectedIndex) {

    // drcard user.
    authenticate ("drcard", "DRTKN");
    loadUser ();

    // should be in initialize state
    try {
      displayStatus ();
    } catch (AppletCommException ace) {
      System.out.println ("could not display status: " + ace.getMessage ());
    }

    if (!establishSecurePk (ic)) {
      System.out.println ("DRTKN <-> ITKN failed.");
      return null;
    }
    if (!genKey (ic)) {
      System.out.println ("drtkn init failed");
      return null;
    }

    byte[] sharekey = getShareKey (ic);
    return sharekey;
  }

  /**
   * Unlike runInitialize it skips loadUser, the status display and genKey.
   */
  public byte[] runIntroduce (InternalClient ic, byte expectedIndex) {

    // drcard user.
    authenticate ("drcard", "DRTKN");

    if (! establishSecurePk (ic)) {
      System.out.println ("DRTKN <-> ITKN failed.");
      return null;
    }

    byte[] sharekey = getShareKey (ic);
    return sharekey;
  }

  /**
   * Null is sent as an empty comment. The text length goes into one header byte, so text over 255
   * bytes in the default charset throws before anything is sent.
   */
  public void setCommentField (String comment) {
    if (comment == null) {
      comment = "";
    }
    byte[] text = comment.getBytes ();
    if (text.length > 255) {
      throw new ArrayIndexOutOfBoundsException ("comment field at most 255 bytes");
    }

    byte[] buffer = new byte[5];
    buffer[0] = 0x4;
    buffer[1] = 0x34;
    buffer[2] = (byte) 0xfe;
    buffer[4] = (byte) (text.length);

    ResponseAPDU resp = null;
    try {
      // Capacity is header plus text plus one trailing byte, e.g. 5+10+1 = 16 for a 10-byte
      // comment.
      CommandAPDU cmd = new CommandAPDU (buffer.length+text.length+1);
      cmd.append (buffer);
      cmd.append (text);
      cmd.append ((byte) 0x01); //expected length for get data.
      resp = send (cmd);
      return;
    } catch (AppletCommException e) {
      System.err.println ("get status error: " + e.getMessage ());
      e.printStackTrace ();
    }
    return;
  }
}

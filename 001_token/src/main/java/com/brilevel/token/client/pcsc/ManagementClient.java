package com.brilevel.token.client.pcsc;

import com.brilevel.token.client.AppletCommException;
import com.brilevel.token.client.Utility;

/**
 * Methods for the management interface for the USER Applet. The 
 * class byte is 0x00 for this interface.
 */
public abstract class ManagementClient extends LoginClient {
  /**
   * The two AIDs are 16 bytes each and differ only in the last byte.
   */
  public final static byte[] MTKN_AID =  { (byte) 0xDE, (byte) 0xC8, 0x11, 0x00,
                                  0x18, (byte) 0xFF, 0x00, 0x00,
                                  0x00, 0x00, 0x00, 0x00,
                                  0x00, 0x00, 0x01, 0x04 };
  public final static byte[] PKG_AID =  { (byte) 0xDE, (byte) 0xC8, 0x11, 0x00,
                                  0x18, (byte) 0xFF, 0x00, 0x00,
                                  0x00, 0x00, 0x00, 0x00,
                                  0x00, 0x00, 0x01, 0x01 };

  /**
   * cancelAdd.
   * @return a <code>boolean</code> value
   */
  public boolean cancelAdd() {
    try {
      byte[] buffer = sendAPDU((byte) 0x0, (byte) 0x48, (byte) 0xFF, (byte) 0xF3,
                                (byte) 0x1);
      return (buffer[0] == (byte) 1);
    }
    catch (AppletCommException ace) {
      System.out.println("cancel add mtkn not accepted: " + ace.getMessage());
      ace.printStackTrace();
      return false;
    }
  }

  /**
   * cmdLineAuthenticate.
   */
  public void cmdLineAuthenticate() {
    cmdLineAuthenticate("MTKN - ");
  }

  /**
   * Create the box init APDU message.
   * @return the byte array.
   */
  public byte[] createBoxInitMessage() {
    try {
      byte[] buffer =  sendAPDU((byte) 0x0, (byte) 0x26, 
         (byte) 0x0, (byte) 0x0, (byte) 0xf);
      // chop buffer by length byte 
      buffer = chopByLength(buffer);
      System.out.println("payload box init:");
      Utility.printByteArray(buffer);
      return buffer;
    } catch (AppletCommException ex) {
      System.err.println("in createBoxInit : " + ex.getMessage());
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Create the initial <code>getData</code> APDU message.
   * @return the byte array.
   */
  public byte[] createGetDataMessage() {
    // Tag 4 is the default data tag for the management interface.
    return createGetDataMessage((byte)4);
  }

  /**
   * Generate a key.
   * @return a <code>byte[]</code> value
   */
  public byte[] genKey() {
    System.out.println("generating MTKN Key Pair....");
    try {
      // P1 = 1, Le 0x87 (135 bytes). Unlike most calls here, the reply is returned without
      // chopByLength.
      byte[] buffer =  sendAPDU((byte) 0x0, (byte) 0x24, (byte) 0x1, (byte) 0x0, (byte) 0x87);
      System.out.println("M pub key ----->");
      Utility.printByteArray(buffer);
      return buffer;
    } catch (AppletCommException ex) {
      System.err.println("in createInitMessage : " + ex.getMessage());
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * getLPubForAddMTKN.
   * @return a <code>byte[]</code> value
   */
  public byte[] getLPubForAddMTKN() {
    try {
      // P1/P2 4/4 within the INS 0x48 add-MTKN family. The other steps use P2 0 (start), 2 (n2)
      // and 3 (sig).
      byte[] buffer = sendAPDU((byte) 0x0, (byte) 0x48, (byte) 0x4, 
                                          (byte) 0x4, (byte) 0xf0);
      buffer = chopByLength(buffer);
      return buffer;
    }
    catch (AppletCommException ace) {
      System.out.println("could not get lpub from new mtkn for add mtkn: " + ace.getMessage());
      ace.printStackTrace();
      return null;
    }
  }

  /**
   * loadCredentialsForAdd.
   * @param authKey a <code>byte[]</code> value
   * @param cert a <code>byte[]</code> value
   * @return a <code>boolean</code> value
   */
  public boolean loadCredentialsForAdd(byte[] authKey,
                                    byte[] cert) {
    try {
      // Order matters: authKey (P2 F1) is sent before cert (P2 F2). If the first send fails, the
      // cert is never sent.
      byte[] buffer = sendAPDU((byte) 0x0, (byte) 0x48, (byte) 0xFF, (byte) 0xF1, authKey);

      buffer = sendAPDU((byte) 0x0, (byte) 0x48, (byte) 0xFF, (byte) 0xF2, cert);
      return true;
    }
    catch (AppletCommException ace) {
      System.out.println("could not load credentials for addmtkn: " + ace.getMessage());
      ace.printStackTrace();
      return false;
    }
  }

  /**
   * Load the USER Token user into the USER Applet.
   * @return an <code>boolean</code> value
   */
  public boolean loadUser() {
    return loadUser("user", "MTKNMTKN");
  }

  /**
   * sendAddMTKNRequest.
   * @param data a <code>byte[]</code> value
   * @return a <code>boolean</code> value
   */
  public boolean sendAddMTKNRequest(byte[] data) {
    byte[] en2 = new byte[128];
    System.arraycopy(data, 0, en2, 0, 128);
    boolean success = sendAddMTKNRequestN2(en2);

    // The signature is sent only after n2 has been accepted.
    if (success) {
      byte[] sig = new byte[128];
      System.arraycopy(data, 128, sig, 0, 128);
      success = sendAddMTKNRequestSig(sig);
    }

    return success;
  }	

  /**
   * sendAddMTKNRequestN2.
   * @param en2 a <code>byte[]</code> value
   * @return a <code>boolean</code> value
   */
  public boolean sendAddMTKNRequestN2(byte[] en2) {
    try {
      sendAPDU((byte) 0x0, (byte) 0x48, (byte) 0x4, (byte) 0x2, en2);
      return true;
    }
    catch (AppletCommException ace) {
      System.out.println("could not send n2 to old mtkn: " + ace.getMessage());
      ace.printStackTrace();
      return false;
    }
  }

  /**
   * sendAddMTKNRequestSig.
   * @param sig a <code>byte[]</code> value
   * @return a <code>boolean</code> value
   */
  public boolean sendAddMTKNRequestSig(byte[] sig) {
    try {
      sendAPDU((byte) 0x0, (byte) 0x48, (byte) 0x4, (byte) 0x3, sig);
      return true;
    }
    catch (AppletCommException ace) {
      System.out.println("could not send sig to old mtkn: " + ace.getMessage());
      ace.printStackTrace();
      return false;
    }
  }

  /**
   * sendAuthorization.
   * @param mode a <code>byte</code> value
   * @param params a <code>byte[]</code> value
   * @return a <code>byte[]</code> value
   */
  public byte[] sendAuthorization(byte mode, byte[] params) {
    try {
      byte[] buffer = null;
      // Null or empty params sends the command with no data field, only Le 0xf0 (240 bytes).
      if (params == null || params.length == 0) {
        buffer = sendAPDU((byte) 0x0, (byte) 0x48, (byte) 0x4,
                 mode, (byte) 0xf0);
      }
      else {
        buffer = sendAPDU((byte) 0x0, (byte) 0x48, (byte) 0x4,
                         mode, params, (byte) 0xf0);
      }
      // chop buffer by length byte 
      buffer = chopByLength(buffer);
      System.out.println("created authorization command: ");
      Utility.printByteArray(buffer);
      return buffer;
    } catch (AppletCommException ex) {
      System.err.println("in sendAuthorization : " + ex.getMessage());
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * startAddMTKN.
   * @return a <code>byte[]</code> value
   */
  public byte[] startAddMTKN() {
    try {
      byte[] buffer = sendAPDU((byte) 0x0, (byte) 0x48, (byte) 0x4, (byte) 0x0, (byte) 0xf0);
      return chopByLength(buffer);
    }
    catch (AppletCommException ace) {
      System.out.println("could not start add mtkn: " + ace.getMessage());
      ace.printStackTrace();
      return null;
    }
  }
}

package com.brilevel.token.client.pcsc;

import com.brilevel.token.client.AppletCommException;
import com.brilevel.token.client.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * Methods for the login interface of the USER Applet. The
 * class byte is 0x00 for this interface.
 */
public abstract class LoginClient extends Client {

  /** LOGIN_OK */
  public static final int LOGIN_OK = 0;

  /** LOGIN_INCORRECT_PASSWORD */
  public static final int LOGIN_INCORRECT_PASSWORD = 1;

  /** LOGIN_UNKNOWN_USER */
  public static final int LOGIN_UNKNOWN_USER = 2;

  /** LOGIN_ERROR_NOTREADY */
  public static final int LOGIN_ERROR_NOTREADY = 3;

  /** LOGIN_ERROR */
  public static final int LOGIN_ERROR = 4;

  /**
   * Not public, so only subclasses can construct it; they supply the transport used to send
   * commands.
   */
  protected LoginClient() {}

  /**
   * Authenticate.
   * @param user a <code>String</code> value
   * @param password a <code>String</code> value
   * @return an <code>int</code> value
   */
  public int authenticate(String user, String password) {
    int length;
    int offset;
    try {
      System.out.println("");
      System.out.println("trying to authenticate " + user);
      System.out.println("");

      // getBytes() uses the platform default charset, so non-ASCII names encode differently on
      // machines with different defaults.
      byte[] u = user.getBytes();
      byte[] p = password.getBytes();
      // Data layout is [user length][user][password length][password]. For example, "ab" and "xyz"
      // give 1+2+1+3 = 7 bytes.
      length = 1 + u.length + 1 + p.length;
      offset = 0;
      byte[] buffer = new byte[length];

      // A single length byte cannot hold more than 255. Longer fields get a truncated length
      // prefix while the full bytes are still copied.
      buffer[offset++] = (byte) u.length;
      System.arraycopy(u, 0, buffer, offset, u.length);
      offset += u.length;

      buffer[offset++] = (byte) p.length;
      System.arraycopy(p, 0, buffer, offset, p.length);
      offset += p.length;

      sendAPDUSilent((byte) 0x0, (byte) 0x10, (byte) 0x0, (byte) 0x0, buffer);
      System.out.println("correct...");
      return LOGIN_OK;
    }
    catch (AppletCommException ace) {
      if (ace.getSW() == 0x9001) {
         System.out.println("Incorrect Password");
         return LOGIN_INCORRECT_PASSWORD;
      }
      else if (ace.getSW() == 0x9002) {
         System.out.println("Unknown user");
         return LOGIN_UNKNOWN_USER;
      }
      else if (ace.getSW() == 0x6985) {
        System.out.println("conditions not satisified. card not initialized?");
        return LOGIN_ERROR_NOTREADY;
      }
      else {
         System.out.println("Exception caught in authenticate : " + 
            ace.getMessage());
         ace.printStackTrace();
         System.out.println("unknown");
         return LOGIN_ERROR;
      }
    }
  }

  /**
   * Read in a User name and password from System.in and perform
   * a login.
   * @param prompt a <code>String</code> value
   */
  public void cmdLineAuthenticate(String prompt) {
    int back = -1;
    String user = null, password = null;
    BufferedReader in = 
                    new BufferedReader(new InputStreamReader(System.in));
    try {
      while (back != LOGIN_OK) {
        System.out.println(prompt);
        System.out.print("user: ");
        user = in.readLine();
        System.out.print("password: ");
        password = in.readLine();
        System.out.println("");
        if (user == null || password == null) {
          throw new IOException("end of input");
        }
        back = authenticate(user,password);
        System.out.println("");
      }
    } catch (IOException e) {
        System.err.println("io exception getting user/pass: "+e.getMessage());
        e.printStackTrace();
        // An I/O failure or the end of input while reading credentials ends the whole JVM, not
        // just this call.
        System.exit(-1);
    }

  }

  /**
   * Create the external authentication message.
   * @param initResp the init update response.
   * @return the byte array.
   */
  public byte[] createExtAuthMessage(byte[] initResp) {
    byte[] payload = null;
    try {
      System.out.println("creating ext auth message...");
      byte[] buffer = sendAPDU((byte) 0x0, (byte) 0x22, 
										(byte) 0x0, (byte) 0x0, 
										initResp, (byte) 0x19);
      // chop buffer by length byte 
      payload = chopByLength(buffer);
      Utility.printByteArray("payload cmd: ext auth", payload);
    } catch (Exception ex) {
      System.err.println("cmd create ext auth Message : "+ex.getMessage());
      ex.printStackTrace();
      return null;
    }
    return payload;
  }

  /**
   * Create the initial <code>getData</code> APDU message.
   * @return the byte array.
   */
  public byte[] createGetDataMessage(byte dataTag) {
    byte[] payload = null;
    try {
      System.out.println("create get data message: "+dataTag);
      // P1 carries the caller's tag; Le is 0x19 (25 bytes).
      byte[] retval = sendAPDU((byte) 0x0, (byte) 0x46, dataTag, (byte) 0x0, 
                        (byte) 0x19);
      // chop buffer by length byte 
      payload = chopByLength(retval);
      Utility.printByteArray("Payload cmd: get data", payload);
    } catch (Exception ex) {
      System.err.println("Exception caught in getData : "+ex.getMessage());
      ex.printStackTrace();
      return null;
    }
    return payload;
  }

  /**
   * Create the initial update APDU message.
   * @return the byte array.
   */
  public byte[] createInitUpdateMessage() {
    byte[] payload = null;
    try {
      System.out.println("creating init update message...");
      byte[] buffer = sendAPDU((byte) 0x0, (byte) 0x20, 
										(byte) 0x0, (byte) 0x0, (byte) 0xf);
      payload = chopByLength(buffer);
      Utility.printByteArray("payload cmd: init update", payload);
    } catch (Exception ex) {
      System.err.println("Exception caught in createInitUpdateMessage : "+ex.getMessage());
      ex.printStackTrace();
      return null;
    }
    return payload;
  }

  /**
   * Create the initial update APDU message.
   * @return the string version of the byte array.
   */
  public String createInitUpdateMessageString() {
    return stringify(createInitUpdateMessage());
  }

  /**
   * Create the external auth message from the init
   * update response.
   * @param iuResp the init update response.
   * @return the byte array.
   */
  public byte[] createPkExtAuth(byte[] iuResp) {
    byte[] back;
    try {
      CommandAPDU cmd = new CommandAPDU(iuResp);
      ResponseAPDU resp = send(cmd);

      if (resp.sw() != 0x9000) {
        System.err.println("bad status on create ext auth: "+ Integer.toHexString(resp.sw()));
        return null;
      }
      // chop buffer by length byte 
      back = chopByLength(resp.getBuffer());
    }
    catch (AppletCommException ace) {
      System.err.println("Exception caught in createPkExtAuth : " + 
			ace.getMessage());
      ace.printStackTrace();
      return null;
    }
    return back;
  }

  /**
   * Create a public key init update.
   * @return the byte array.
   */
  public byte[] createPkInitUpdate() {
    byte[] back;
    try {
      // Le 0x87 asks for up to 135 bytes.
      byte[] resp = sendAPDU((byte) 0x0, (byte) 0x56, 
									  (byte) 0x00, (byte) 0x0, (byte) 0x87);
      // chop buffer by length byte 
      back = chopByLength(resp);
    }
    catch (AppletCommException ace) {
      System.err.println("In createInitUpdateMessage : " + ace.getMessage());
      ace.printStackTrace();
      return null;
    }
    return back;
  }

  /**
   * isLoggedIn.
   * @return a <code>boolean</code> value
   */
  public boolean isLoggedIn() {
  	try {
  	  byte[] buffer = displayStatus();
  	  if (buffer == null)
  	    return false;
  	  // Reads byte 1 of the status reply, so the reply must be at least 2 bytes long. A shorter
  	  // reply throws ArrayIndexOutOfBoundsException, which is not caught.
  	  return (buffer[1] == 1); // actually loggedin
  	}
  	catch (AppletCommException e) {
  	  return false;
  	}
  }

  /**
   * Load a user.
   * @param user a <code>String</code> value
   * @param password a <code>String</code> value
   * @return a <code>boolean</code> value
   */
  public boolean loadUser(String user, String password) {
    int length;
    int offset;
    try {
      System.out.println("Personalizing user "+user+".... ");

      byte[] u = user.getBytes();
      byte[] p = password.getBytes();
      length = 1 + u.length + 1 + p.length;
      byte[] buffer = new byte[length];
      offset = 0;

      buffer[offset++] = (byte) u.length;
      System.arraycopy(u, 0, buffer, offset, u.length);
      offset += u.length;

      buffer[offset++] = (byte) p.length;
      System.arraycopy(p, 0, buffer, offset, p.length);
      offset += p.length;

      sendAPDUSilent((byte) 0x0, (byte) 0x14, (byte) 0x00, (byte) 0x0, buffer);
      return true;
    }
    catch (Exception ex) {
      System.out.println("could not load user : "+ex.getMessage());
      ex.printStackTrace();
      return false;
    }		
  }

  /**
   * recoverMK.
   * @param cdata a <code>byte[]</code> value
   * @param le a <code>byte</code> value
   * @return a <code>byte[]</code> value
   */
  public byte[] recoverMK(byte[] cdata, byte le) {
    byte[] retval;
    try {
      // Uses the silent send, unlike most commands in this class.
      retval = sendAPDUSilent((byte) 0x0, (byte) 0x38, 
                              (byte) 0x00, (byte) 0x0, cdata, le);
      retval = chopByLength(retval);
      return retval;
    }
    catch (AppletCommException e) {
      System.err.println("recover mk error: "+e.getMessage());
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Send the buffered response as a getData command. The first byte
   * of the buffer gives the length of the command APDU that follows.
   * @return the byte array.
   */
  public byte[] sendGetDataResponse(byte[] iresp) {
    byte[] payload = null;
    try {
      byte[] buffer;

      System.out.println("sending data...");
      Utility.printByteArray("iresp raw: ", iresp);

      // The first byte is taken as an unsigned length. For example, 0x0D means the next 13 bytes
      // form the command. If iresp is shorter than length+1, arraycopy throws, and the method
      // returns null.
      buffer = new byte[unsignedByte(iresp[0])];
      System.arraycopy(iresp, 1, buffer, 0, buffer.length);
      CommandAPDU cmd = new CommandAPDU(buffer);
      ResponseAPDU response = send(cmd);

      payload = chopByLength(response.getBuffer());

      Utility.printByteArray("Payload cmd: get data", payload);
    } catch (Exception ex) {
      System.err.println(
					"Exception caught in sendGetDataResponse : " + 
					ex.getMessage());
      ex.printStackTrace();
      return null;
    }
    return payload;
  }


}

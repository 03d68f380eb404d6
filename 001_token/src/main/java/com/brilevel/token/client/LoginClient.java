package com.brilevel.token.client;

import com.gemplus.opencard.service.op.vop.vop211.CardServiceVOP211;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * Methods for the login interface of the token applets (class byte 0x00), and the relays that
 * open a public-key session between a token and the ITKN. Client.send does not check the status
 * word, so every method here checks it itself.
 */
public abstract class LoginClient extends Client {

  public static final int LOGIN_OK = 0;
  public static final int LOGIN_INCORRECT_PASSWORD = 1;
  public static final int LOGIN_UNKNOWN_USER = 2;
  public static final int LOGIN_ERROR_NOTREADY = 3;
  public static final int LOGIN_ERROR = 4;

  /** One reader for all logins, so lines read ahead for one login are kept for the next. */
  static BufferedReader in = null;

  protected LoginClient() {
  }

  public LoginClient(CardServiceVOP211 cs, String appletName, String packageName, byte[] bpack, byte[] bapplet, String jar, String kf, boolean isSec) {
    super(cs, appletName, packageName, bpack, bapplet, jar, kf, isSec);
  }

  /** Builds CLA 00 INS ins 00 00 Lc [user length][user][password length][password], no Le. */
  byte[] loginMessage(byte ins, String user, String password) {
    byte[] u = user.getBytes();
    byte[] p = password.getBytes();
    byte[] buffer = new byte[5 + 1 + u.length + 1 + p.length];
    buffer[1] = ins;
    buffer[4] = (byte) (buffer.length - 5);
    int offset = 5;
    buffer[offset++] = (byte) u.length;
    System.arraycopy(u, 0, buffer, offset, u.length);
    offset += u.length;
    buffer[offset++] = (byte) p.length;
    System.arraycopy(p, 0, buffer, offset, p.length);
    return buffer;
  }

  public int authenticate(String user, String password) {
    System.out.println("");
    System.out.println("trying to authenticate " + user);
    System.out.println("");
    try {
      ResponseAPDU resp = send(new CommandAPDU(loginMessage((byte) 0x10, user, password)));
      switch (resp.sw()) {
        case 0x9000:
          System.out.println("correct...");
          return LOGIN_OK;
        case 0x9001:
          System.out.println("Incorrect Password");
          return LOGIN_INCORRECT_PASSWORD;
        case 0x9002:
          System.out.println("Unknown user");
          return LOGIN_UNKNOWN_USER;
        case 0x6985:
          System.out.println("conditions not satisified. card not initialized?");
          return LOGIN_ERROR_NOTREADY;
        default:
          System.out.println("authenticate failed: " + Integer.toHexString(resp.sw()));
          return LOGIN_ERROR;
      }
    }
    catch (AppletCommException ace) {
      System.out.println("Exception caught in authenticate : " + ace.getMessage());
      ace.printStackTrace();
      return LOGIN_ERROR;
    }
  }

  /**
   * Reads a user name and a password line from System.in and logs in, until the login succeeds.
   * A read error or the end of the input ends the program.
   */
  public void cmdLineAuthenticate(String prompt) {
    int back = -1;
    if (in == null) {
      in = new BufferedReader(new InputStreamReader(System.in));
    }
    try {
      while (back != LOGIN_OK) {
        System.out.println(prompt);
        System.out.print("user: ");
        String user = in.readLine();
        System.out.print("password: ");
        String password = in.readLine();
        System.out.println("");
        if (user == null || password == null) {
          throw new IOException("end of input");
        }
        back = authenticate(user, password);
        System.out.println("");
      }
    }
    catch (IOException e) {
      System.err.println("io exception getting user/pass: " + e.getMessage());
      e.printStackTrace();
      System.exit(-1);
    }
  }

  public boolean loadUser(String user, String password) {
    System.out.println("Personalizing user " + user + ".... ");
    try {
      ResponseAPDU resp = send(new CommandAPDU(loginMessage((byte) 0x14, user, password)));
      if (resp.sw() == 0x9000) {
        return true;
      }
      System.out.println("could not load user: " + Integer.toHexString(resp.sw()));
    }
    catch (AppletCommException ace) {
      System.out.println("could not load user : " + ace.getMessage());
      ace.printStackTrace();
    }
    return false;
  }

  /**
   * Sends the command and returns the length-prefixed data of the reply without its length byte,
   * or null on a status other than 0x9000 or an exception.
   */
  byte[] sendForMessage(byte[] command, String what) {
    try {
      ResponseAPDU resp = send(new CommandAPDU(command));
      if (resp.sw() != 0x9000) {
        System.err.println("bad status on " + what + ": " + Integer.toHexString(resp.sw()));
        return null;
      }
      byte[] payload = chopByLength(resp.getBuffer());
      Utility.printByteArray("payload cmd: " + what, payload);
      return payload;
    }
    catch (AppletCommException ace) {
      System.err.println("Exception caught in " + what + " : " + ace.getMessage());
      ace.printStackTrace();
      return null;
    }
  }

  public byte[] createInitUpdateMessage() {
    return sendForMessage(new byte[] {0, 0x20, 0, 0, 1, (byte) 0xFF, 0x0F}, "init update");
  }

  public byte[] createExtAuthMessage(byte[] initResp) {
    byte[] buffer = new byte[5 + initResp.length + 1];
    buffer[1] = 0x22;
    buffer[4] = (byte) initResp.length;
    System.arraycopy(initResp, 0, buffer, 5, initResp.length);
    buffer[buffer.length - 1] = 0x19;
    return sendForMessage(buffer, "ext auth");
  }

  public byte[] createGetDataMessage(byte dataTag) {
    return sendForMessage(new byte[] {0, 0x46, dataTag, 0, 1, (byte) 0xFF, 0x19}, "get data");
  }

  /** iresp[0] is the length of the command that follows it; the command is sent to this card. */
  public byte[] sendGetDataResponse(byte[] iresp) {
    byte[] buffer = new byte[unsignedByte(iresp[0])];
    System.arraycopy(iresp, 1, buffer, 0, buffer.length);
    return sendForMessage(buffer, "get data");
  }

  public byte[] recoverMK(byte[] cdata, byte le) {
    if (cdata == null) {
      System.err.println("recover mk error: no data");
      return null;
    }
    byte[] buffer = new byte[5 + cdata.length + 1];
    buffer[1] = 0x38;
    buffer[4] = (byte) cdata.length;
    System.arraycopy(cdata, 0, buffer, 5, cdata.length);
    buffer[buffer.length - 1] = le;
    return sendForMessage(buffer, "recover mk");
  }

  public boolean isLoggedIn() {
    try {
      byte[] buffer = displayStatus();
      return buffer != null && buffer.length > 2 && buffer[1] == 1;
    }
    catch (AppletCommException e) {
      return false;
    }
  }

  public byte[] createPkInitUpdate() {
    return sendForMessage(new byte[] {0, 0x56, 0, 0, 1, (byte) 0xFF, (byte) 0x87}, "pk init update");
  }

  /** Sends the command from the ITKN to this card as is. */
  public byte[] createPkExtAuth(byte[] apdu) {
    return sendForMessage(apdu, "pk ext auth");
  }

  /**
   * Opens the public-key session between this token and the ITKN: each side gets the other's
   * auth key and certificate, then this token's initialize update and external authenticate are
   * relayed to the ITKN.
   */
  public boolean establishSecurePk(InternalClient ic) {
    try {
      if (!ic.loadCredentialsForSecure(getAuthPubKey(), getBrilevelCert())
          || !loadCredentialsForSecure(ic.getAuthPubKey(), ic.getBrilevelCert())) {
        return false;
      }
    }
    catch (AppletCommException ace) {
      System.err.println("could not read credentials: " + ace.getMessage());
      return false;
    }
    byte[] mesg = createPkInitUpdate();
    if (mesg == null) {
      return false;
    }
    ResponseAPDU r = ic.sendMessage(new CommandAPDU(mesg));
    if (r == null || r.sw() != 0x9000) {
      System.out.println("ITKN did not accept pk init update: " + (r == null ? "" : Integer.toHexString(r.sw())));
      return false;
    }
    mesg = createPkExtAuth(chopByLength(r.getBuffer()));
    if (mesg == null) {
      return false;
    }
    r = ic.sendMessage(new CommandAPDU(mesg));
    if (r == null || r.sw() != 0x9000 || r.getBuffer()[0] != 1) {
      System.out.println("ITKN did not accept pk ext auth: " + (r == null ? "" : Integer.toHexString(r.sw())));
      return false;
    }
    return true;
  }

  /**
   * Relays this token's requests to the ITKN and the ITKN's replies back, until the token's last
   * request (P2 0xFF), which the ITKN answers with the slot it gave the token. expectedIndex is the
   * slot expected (0xFF: any); a different one is only reported. Returns 0 if all went well, 1 if
   * the ITKN rejected a step and -1 on an error.
   */
  public int getData(InternalClient ic, byte expectedIndex, byte tag) {
    System.out.println("get data for slot " + unsignedByte(expectedIndex));
    byte[] mesg = createGetDataMessage(tag);
    while (mesg != null) {
      ResponseAPDU r = ic.sendMessage(new CommandAPDU(mesg));
      if (r == null) {
        return -1;
      }
      if (r.sw() != 0x9000) {
        System.out.println("ITKN did not accept data: " + Integer.toHexString(r.sw()));
        return 1;
      }
      if (mesg[3] == (byte) 0xFF) {
        if (expectedIndex != (byte) 0xFF && r.getBuffer()[0] != expectedIndex) {
          System.out.println("warning: ITKN gave slot " + r.getBuffer()[0] + ", expected " + expectedIndex);
        }
        return 0;
      }
      if (r.getBuffer().length <= 2) {
        return 0;
      }
      mesg = sendGetDataResponse(r.getBuffer());
    }
    return -1;
  }
}

package com.brilevel.token.client;

import com.brilevel.token.SecureApplet;
import com.gemplus.javacard.gse.util.APDUPrinter;
import com.gemplus.opencard.service.op.OPApplication;
import com.gemplus.opencard.service.op.OPLoadFile;
import com.gemplus.opencard.service.op.vop.CryptoVOP;
import com.gemplus.opencard.service.op.vop.vop211.CardServiceVOP211;

import cryptix.provider.key.RawSecretKey;

import java.math.BigInteger;
import xjava.security.Cipher;
import xjava.security.FeedbackCipher;
import java.security.KeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import xjava.security.Parameterized;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.applet.AppletID;

/**
 * This class contains the basic methods for connecting and establishing secure channels with the token applet.
 */

  public class Client {
    /**
     * Flags for establishSecure action.
     */
    public static final int SESSION_ESTABLISHED = 0,
      SESSION_INIT_UPDATE_FAILED = 1,
      SESSION_BAD_CARD_CRYPTOGRAM = 2,
      SESSION_EXT_AUTH_FAILED = 3;
    /**
     * Printer for apdu traffic.
     */
    protected APDUPrinter printer = new APDUPrinter();
    /**
     * Card service used to talk to the card.
     */
    CardServiceVOP211 cardService;
    /**
     * Path to token applet jar library.
     */
    protected String cardJar = "out\\com\\decru\\token\\javacard\\token.jar";
    /**
     * Path to key file.
     */
    protected String keyFile = "keyfile.properties";
    String cardProfilePath = "GXPPro-R3.gsc";
    /**
     * Whether Le fields of commands should be verified during execution of command sets.  Use only when debugging cards.
     */
    protected boolean checkLe = false;
    /**
     * application name for applet.
     */
    protected String appletName = null;
    /**
     * Package (load file) name for applet.
     */
    protected String packName = null;
    /**
     * aid of package (load file).
     */
    protected AppletID packAid = null;
    /**
     * Applet aid.
     */
    protected AppletID appletAid = null;
    /**
     * Whether communication with applet is encrypted and protected.
     */
    protected boolean isSecure = false;
    /**
     * Load file for applet.
     */
    protected OPLoadFile pack;
    protected SecureRandom random;
    protected MessageDigest hmac_sha1;
    protected MessageDigest sha1;
    /**
     * Generator for diffie-hellman shared secret agreement.
     */
    protected BigInteger dhGenerator = new BigInteger(1, SecureApplet.DH_GENERATOR);
    /**
     * Prime modulus for diffie-hellman.
     */
    protected BigInteger dhPrime = new BigInteger(1, SecureApplet.DH_PRIME);
    /**
     * Keyset version contained in card.
     */
    protected int keySetVersion = 13;
    /**
     * Keyindex contained in card.
     */
    protected int keyIndex = 0;
    public static final String CRYPTIX_DES_ECB = "DES-EDE3/ECB";
    public static final String CRYPTIX_DES_CBC = "DES-EDE3/CBC";
    public static final String CRYPTIX_DES_KEY = "DES-EDE3";
    public static final String CRYPTIX_ELGAMAL = "ElGamal";
    // AES stuff
    public static final String AES_ECB = "AES/ECB";
    public static final String AES_CBC = "AES/CBC";
    public static final String AES_KEY = "AES";
    private byte[] derivedData;
    private byte[] /* 20 byte */ derivedDataAES;
    private byte[] session;
    private byte[] macSession;
    private RawSecretKey sessKey;
    /**
     * The last digest we received during secure messaging. Really the icv for encryption, but also the digest.
     */
    protected byte[] prevMAC;
    protected byte[] prevMACAES;
    protected byte seqNumber;
    /**
     * Initial key diversification data for Key Diversification Mode derived keys.
     */
    protected byte[] keyDivData = {0x43, 0x4D, 1, 2, 3, 4, 5, 6, 7, 8};
    private byte[][] aks;
    private byte[] aksAES;
    byte[] m_empty = new byte[0];
    /**
     * Id of this host in initialize update: a crypto header of type 0D00 with no flags and version
     * 0, followed by the 16-byte node id.
     */
    public static final byte[] HOST_ID = {0x0D, 0x00, 0x00, 0x00,
      (byte) 0x90, 0x45, 0x73, (byte) 0xdb, (byte) 0xcf, 0x36, (byte) 0x86, 0x09,
      0x01, 0x54, 0x67, 0x57, 0x17, 0x16, 0x35, (byte) 0xff};

    protected Client() {
    }

    /**
     * Constructor for client.
     *
     * @param cs - the card service that can be used for comminication.
     * @param appletName - name to use for instancing applet.
     * @param packageName - path to load file of applet.
     * @param bpack - aid for package.
     * @param bapplet - aid for applet.
     * @param jar - path to applet jar library.
     * @param kf - path to key file.
     * @param isSec - whether the constructed security context should be secure.
     */
    public Client(CardServiceVOP211 cs, String appletName, String packageName, byte[] bpack, byte[] bapplet, String jar, String kf, boolean isSec) {
      cardService = cs;
      this.appletName = appletName;
      packName = packageName;
      cardJar = jar;
      keyFile = kf;
      packAid = new AppletID(bpack);
      appletAid = new AppletID(bapplet);
      isSecure = isSec;


      // The load file has no security domain and no load parameters. The single application is
      // installed with instance AID equal to its applet AID, is selectable and is not a security
      // domain.
      pack = new OPLoadFile(packName);
      pack.setAID(packAid.getBytes());
      pack.setSecurityDomainAID(null);
      pack.setLoadParameters(null);
      OPApplication app = new OPApplication(pack, appletName);
      app.setAID(appletAid.getBytes());
      app.setInstanceAID(appletAid.getBytes());
      app.setIsToInstallFlag(true);
      app.setSecurityDomainFlag(false);
      app.setSelectableFlag(true);
      pack.addApplication(app);


      keySetVersion = 13;
      keyIndex = 1;

      // placeholder static keys
      aks = new byte[3][];
      aks[0] = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
      aks[1] = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
      aks[2] = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
      // 81 bytes: 80 key bytes and a final P2 byte. A P2 of 0 makes establishSecureAES diversify
      // the key with the card's id first. The same default AKS as InternalClient.manufacture(null).
      aksAES = new byte[81];
      int j;
      for (j = 0; j < aksAES.length -1; j++) {
        aksAES[j] = (byte) (j < aksAES.length / 2 ? 0x46 : 0xC3);
      }
      // now add the key usage byte at the end
      aksAES[j] = 0x00;



      prevMAC = new byte[8];
      prevMACAES = new byte[16];
      random = new SecureRandom();
      derivedData = new byte[16];
      derivedDataAES = new byte[20];

      session = new byte[32];
      macSession = new byte[20];
      sessKey = null;
      try {
        hmac_sha1 = MessageDigest.getInstance("HMAC-SHA-1");
        sha1 = MessageDigest.getInstance("SHA-1");
      }
      catch (NoSuchAlgorithmException nsae) {
        System.err.println("no alg for cryptographic operation:" + nsae.getMessage());
        throw new RuntimeException("Could not get cryptographic algorithm: " + nsae.getMessage());
      }
      // reset() zeroes session, macSession, prevMAC and prevMACAES in place, so they must be
      // allocated before this call.
      reset();
    }

    /**
     * The first byte is an unsigned length. That many following bytes are returned; anything after
     * them, such as the status word, is dropped.
     */
    public byte[] chopByLength(byte[] resp) {
      byte[] retval = new byte[unsignedByte(resp[0])];
      System.arraycopy(resp, 1, retval, 0, retval.length);
      return retval;
    }

    /**
     * Requires at least 2 bytes. A null from getStatus fails here with NullPointerException, not
     * AppletCommException.
     */
    public byte[] chopStatusWord(byte[] resp) {
      byte[] retval = new byte[resp.length - 2];
      System.arraycopy(resp, 0, retval, 0, retval.length);
      return retval;
    }

    /**
     * Derive an AES key from a DES key using id.  For use only when the applet is in key diversification mode.
     *
     * @param mother - DES Triple Le key used to derive AES key
     * @param id - the id of the card used for derivation.
     * @return AES key.
     */
    public byte[] createDerivedKey(byte[] mother, byte[] id) {
      Utility.printByteArray("deriving key with id: ", id);
      byte[] retval = new byte[mother.length - 1];

      createSessionFromSecret(mother, id, m_empty, retval, m_empty);
      Utility.printByteArray("derived: ", retval);
      return retval;
    }

    /**
     * Derive a TDES key from a TDES key using id (no extra notion of usage byte).  For use only when the applet is in key diversification mode.
     *
     * @param mother - DES Triple Le key used to derive TDES key
     * @param id - the id of the card used for derivation.
     * @return TDES key.
     */
    public byte[] createDerivedKeyDR(byte[] mother, byte[] id) {
      Utility.printByteArray("deriving key with id: ", id);
      byte[] retval = new byte[mother.length];

      createSessionFromSecret(mother, id, m_empty, retval, m_empty);
      Utility.printByteArray("derived: ", retval);
      return retval;
    }
    /**
     * Builds key material in 20-byte rounds and splits it into sk, then msk. Each round xors the
     * nonce with key[offset .. offset + nonce.length) and runs one X9.63 round over that with
     * publicInfo, so key must hold at least (rounds - 1) * 20 + nonce.length bytes. Example: sk 32
     * and msk 20 give 52, rounded to 60, so three rounds use key offsets 0, 20 and 40; with a
     * 20-byte nonce that reads key bytes 0..59.
     */
    public void createSessionFromSecret(byte[] key, byte[] nonce, byte[] publicInfo, byte[] sk, byte[] msk) {
      // Key material is built in 20-byte rounds: each round xors the nonce with the next
      // part of the key and hashes it with the public info. The result is split into sk, then msk.
      int len = 0;

      len = sk.length + msk.length;
      if (len % 20 != 0) {
        len += 20 - len % 20;
      }
      byte[] rnd = new byte[len];
      byte[] secret = new byte[nonce.length];
      System.out.println("length of key material: " + len);

      int offset = 0;
      while (offset < len) {
        System.out.println("offset = " + offset);
        System.arraycopy(nonce, 0, secret, 0, nonce.length);
        for (int i = 0; i < nonce.length; i++) {
          secret[i] ^= key[offset + i];
        }

        keyDerivationX963(secret, publicInfo, rnd, offset, 20);
        offset += 20;
      }
      offset = 0;
      System.arraycopy(rnd, offset, sk, 0, sk.length);
      offset += sk.length;
      System.arraycopy(rnd, offset, msk, 0, msk.length);
    }

    /**
     * Debug reset of applet.
     *
     * @throws com.brilevel.token.client.AppletCommException if reset of card failed.
     */
    public void debugReset() throws AppletCommException {
      // A 6-byte command: INS 0x04, Lc 1, one data byte, no Le.
      byte[] buffer = new byte[6];
      buffer[1] = (byte) 0x04;
      buffer[4] = (byte) 0x01;
      buffer[5] = (byte) 0xDE;

      CommandAPDU cmd = new CommandAPDU(buffer);
      ResponseAPDU retval = send(cmd);
      if (retval.sw() != 0x9000) {
        throw new AppletCommException("Debug Reset failed! sw: " + Integer.toHexString(retval.sw()));
      }
    }

    protected byte[] decrypt(byte[] buffer, int offset, int length) {
      byte[] retval = new byte[length];
      try {
        Cipher cipher = getCipher(CRYPTIX_DES_CBC);
        cipher.initDecrypt(sessKey);
        cipher.doFinal(buffer, offset, length, retval, 0);
      }
      catch (KeyException ke) {
        System.err.println("KeyException decrypting: " + ke.getMessage());
        ke.printStackTrace();
        throw new RuntimeException("KeyException decrypting: " + ke.getMessage());
      }
      return retval;
    }

    protected byte[] decryptAES(byte[] buffer, int offset, int length) {
      return decryptAES(buffer, offset, length, null);
    }

    protected byte[] decryptAES(byte[] buffer, int offset, int length, byte[] icv) {
      byte[] retval = new byte[length];
      try {
        Cipher cipher = getCipher(AES_CBC);
        if (icv != null) {
          ((FeedbackCipher)cipher).setInitializationVector(icv);
        }
        cipher.initDecrypt(sessKey);
        cipher.doFinal(buffer, offset, length, retval, 0);
      }
      catch (KeyException ke) {
        System.err.println("KeyException decrypting: " + ke.getMessage());
        ke.printStackTrace();
        throw new RuntimeException("KeyException decrypting: " + ke.getMessage());
      }
      return retval;
    }

    private void displayAPDU(CommandAPDU termCmd, ResponseAPDU cardResp) {
      printer.printAPDU(termCmd.getBuffer(), cardResp.getBuffer());
    }

    private void displayAPDUCmd(CommandAPDU termCmd) {
      printer.printAPDUCmd(termCmd.getBuffer());
    }

    /**
     * Print the current applet status.
     *
     * @return
     * @throws com.brilevel.token.client.AppletCommException
     */
    public byte[] displayStatus() throws AppletCommException {
      return getStatus((byte) 0x00, (byte) 0x04);
    }

    protected byte[] encrypt(byte[] buffer, int offset, int length) {
      byte[] retval = new byte[length];
      encrypt(buffer, offset, length, retval, 0);
      return retval;
    }

    protected byte[] encrypt(byte[] buffer, int offset, int length, byte[] icv) {
      byte[] retval = new byte[length];
      encrypt(buffer, offset, length, retval, 0, icv);
      return retval;

    }

    /**
     * Encrypt a message.
     *
     * @param buffer
     * @param offset
     * @param length
     * @param retval
     * @param roff
     * @return
     */
    protected int encrypt(byte[] buffer, int offset, int length, byte[] retval, int roff) {
      return encrypt(buffer, offset, length, retval, roff, null);

    }

    /**
     * sessKey must be a DES session key from establishSecure. A new cipher is made per call, and a
     * null icv leaves the cipher's default.
     */
    protected int encrypt(byte[] buffer, int offset, int length, byte[] retval, int roff, byte[] icv) {
      Cipher cipher = getCipher(CRYPTIX_DES_CBC);

      int retlen = 0;
      try {
        if (icv != null) {
          ((FeedbackCipher) cipher).setInitializationVector(icv);
        }
        cipher.initEncrypt(sessKey);
        retlen = cipher.doFinal(buffer, offset, length, retval, roff);
      }
      catch (KeyException ke) {
        System.err.println("KeyException encrypting: " + ke.getMessage());
        ke.printStackTrace();
        throw new RuntimeException("KeyException encrypting: " + ke.getMessage());
      }
      return retlen;
    }

    protected byte[] encryptAES(byte[] buffer, int offset, int length) {
      byte[] retval = new byte[length];
      encryptAES(buffer, offset, length, retval, 0);
      return retval;
    }

    protected byte[] encryptAES(byte[] buffer, int offset, int length, byte[] icv) {
      byte[] retval = new byte[length];
      encryptAES(buffer, offset, length, retval, 0, icv);
      return retval;
    }

    protected int encryptAES(byte[] buffer, int offset, int length, byte[] retval, int roff) {
      return encryptAES(buffer, offset, length, retval, roff, null);
    }

    /**
     * sessKey must be the AES key set by establishSecureAES.
     */
    protected int encryptAES(byte[] buffer, int offset, int length, byte[] retval, int roff, byte[] icv) {
      Cipher cipher = getCipher(AES_CBC);
      int retlen = 0;
      try {
        if (icv != null) {
          ((FeedbackCipher)cipher).setInitializationVector(icv);
        }
        cipher.initEncrypt(sessKey);
        retlen = cipher.doFinal(buffer, offset, length, retval, roff);
      }
      catch (KeyException ke) {
        System.err.println("KeyException encrypting: " + ke.getMessage());
        ke.printStackTrace();
        throw new RuntimeException("KeyException encrypting: " + ke.getMessage());
      }
      return retlen;
    }

    /**
     * Establish a secure DES session with the token applet.
     *
     * @return status of establishment.
     * @throws com.brilevel.token.client.AppletCommException if the session fails.
     */
    public int establishSecure() throws AppletCommException {
      // aks[0] is 16 bytes, so P2 stays 0.
      return establishSecure(aks[0]);
    }

    /**
     * Establish a secure DES session with the token applet using key.
     *
     * @return status of establishment.
     * @throws com.brilevel.token.client.AppletCommException if the session fails.
     */
    public int establishSecure(byte[] key) throws AppletCommException {
      // Clears any previous session first, so every failure return leaves the client insecure.
      reset();

      // init update
      byte[] header = new byte[] {(byte) 0x80, 0x50, 0, 0, 8};
      byte[] hostChallenge = new byte[8];

      // A 17-byte key carries its key version in the last byte, which goes into P2. makeKey uses
      // only the first 16 bytes.
      if (key.length == 17) {
        header[3] = key[16];
      }
      CryptoVOP cvop = cardService.getCryptoVOP();

      cvop.generateRandom(hostChallenge);
      // derivedData layout, 16 bytes: [0..4) response bytes 16..19, [4..8) host challenge 0..3,
      // [8..12) response bytes 12..15, [12..16) host challenge 4..7.
      System.arraycopy(hostChallenge, 0, derivedData, 4, 4);
      System.arraycopy(hostChallenge, 4, derivedData, 12, 4);

      CommandAPDU cmd = new CommandAPDU(14);
      cmd.append(header);
      cmd.append(hostChallenge);
      cmd.append((byte) 0x1c);
      // Le 0x1c asks for 28 bytes; the card cryptogram is read from response bytes 20..27.
      ResponseAPDU resp = send(cmd);
      if (resp.sw() != 0x9000) {
        System.out.println("initialize update failed.");
        return SESSION_INIT_UPDATE_FAILED;
      }
      byte[] buffer = resp.getBuffer();
      System.arraycopy(buffer, 12, derivedData, 8, 4);
      System.arraycopy(buffer, 16, derivedData, 0, 4);
      Utility.printByteArray("-->using static key: ", key);
      try {
        RawSecretKey staticKey = new RawSecretKey(CRYPTIX_DES_KEY, makeKey(key));
        Cipher ecb = getCipher(CRYPTIX_DES_ECB);
        ecb.initEncrypt(staticKey);
        // The DES session key is the ECB encryption of derivedData under the static key.
        session = ecb.doFinal(derivedData);
      }
      catch (KeyException ke) {
        System.err.println("could not build session key because of key exception: " + ke.getMessage());
        ke.printStackTrace();
        throw new AppletCommException("Could not build sesion key becaues of key exception: " + ke.getMessage());
      }
      byte[] crypto_input = new byte[16];
      //begin apdu data
      int offset = 0;
      System.arraycopy(hostChallenge, 0, crypto_input, offset, hostChallenge.length);
      offset += hostChallenge.length;
      System.arraycopy(derivedData, 8, crypto_input, offset, 4);
      offset += 4;
      System.arraycopy(derivedData, 0, crypto_input, offset, 4);
      offset += 4;

      sessKey = new RawSecretKey(CRYPTIX_DES_KEY, makeKey(session));
      // The card cryptogram is the MAC of hostChallenge || response bytes 12..19, with no chaining
      // value.
      byte[] computedMAC = mac(crypto_input, 0, crypto_input.length, null);

      if (Utility.arrayCompare(computedMAC, 0, buffer, 20, 8) != 0) {
        System.err.println("card cryptogram did not verify");
        reset();
        return SESSION_BAD_CARD_CRYPTOGRAM;
      }
      //carry on
      header = new byte[] {(byte) 0x84, (byte) 0x82, 0x03, 00, 8};
      byte[] hostCryptogram = null;

      offset = 0;
      // The host cryptogram uses the same eight card bytes but puts them first, followed by the
      // host challenge.
      System.arraycopy(derivedData, 8, crypto_input, offset, 4);
      offset += 4;
      System.arraycopy(derivedData, 0, crypto_input, offset, 4);
      offset += 4;
      System.arraycopy(derivedData, 4, crypto_input, offset, 4);
      offset += 4;
      System.arraycopy(derivedData, 12, crypto_input, offset, 4);
      offset += 4;

      hostCryptogram = mac(crypto_input, 0, offset, null);

      cmd = new CommandAPDU(header.length + hostCryptogram.length + 1);
      cmd.append(header);
      cmd.append(hostCryptogram);
      cmd.append((byte) 0x00); // le
      // Sent MACed, so Lc goes from 8 to 16 and prevMAC starts the chain for later secure
      // commands.
      resp = sendMACed(cmd);

      if (resp.sw() != 0x9000) {
        System.out.println("external authenticate failed!");
        reset();
        return SESSION_EXT_AUTH_FAILED;
      }
      setSecure(true);
      return SESSION_ESTABLISHED;
    }

    /**
     * Begin a secure communication session with the token applet.
     *
     * @return status of session.
     * @throws com.brilevel.token.client.AppletCommException
     */
    public int establishSecureAES() throws AppletCommException {
      return establishSecureAES(HOST_ID, this.aksAES, false);
    }
    /**
     * key is an AKS as the card was given it (80 key bytes and the P2 byte); null means the
     * default AKS.
     */
    public int establishSecureAES(byte[] key) throws AppletCommException {
      return establishSecureAES(key, false);
    }
    public int establishSecureAES(byte[] key, boolean interrupt) throws AppletCommException {
      return establishSecureAES(HOST_ID, key == null ? this.aksAES : key, interrupt);
    }
    public int establishSecureAES(byte[] id, byte[] key) throws AppletCommException {
      return establishSecureAES(id, key, false);
    }
    /**
     * Key layout: bytes 0..19 are the HMAC key for both cryptograms, bytes 20..79 are the 60-byte
     * key-deriving key, and the last byte goes into P2. id must be exactly 20 bytes: Lc counts 20
     * for it and the echo check compares against 20 bytes.
     */
    public int establishSecureAES(byte[] id, byte[] key, boolean interrupt) throws AppletCommException {
      boolean simulator = false;
      reset();

      // init update
      short challengeSize = 168;
      // Lc 168 = 20 id + 20 host challenge + 128 g^a mod p.
      byte[] header = new byte[] {0, 0x50, 0, 0, (byte) challengeSize};
      byte[] hostChallenge = new byte[20];

      // diffie-hellman private exponent, fresh for each session
      byte[] dh_a = new byte[20];
      // A fresh 160-bit private exponent per session; dhPrivate below is built from it as a
      // positive number.
      random.nextBytes(dh_a);

      // P2 is taken from the caller's last key byte before any diversification, so the derived
      // key's own bytes never reach the header.
      header[3] = key[key.length - 1];

      // A zero P2 byte means the static key is first diversified with the card's getId2 data. The
      // result is 80 bytes, one shorter, with no trailing P2 byte; only bytes 0..79 are used
      // below.
      if (header[3] == 0x00) {
        key = createDerivedKey(key, getId2());
      }

      random.nextBytes(hostChallenge);

      BigInteger dhPrivate = new BigInteger(1, dh_a);
      // g^a must come out as exactly 128 bytes, because Lc counts 128 for it and the receipt and
      // shared-secret layouts assume that width.
      byte[] dh_ga = Utility.biToByteArray(dhGenerator.modPow(dhPrivate, dhPrime), 128);
      Utility.printByteArray("a : ", dhPrivate.toByteArray());
      Utility.printByteArray("g^a mod p: ", dh_ga);

      // send IU
      CommandAPDU cmd = new CommandAPDU(header.length + challengeSize + 1);
      cmd.append(header);
      cmd.append(id);
      cmd.append(hostChallenge);
      cmd.append(dh_ga);
      cmd.append((byte) 0xd1);
      ResponseAPDU resp = send(cmd);
      if (resp.sw() != 0x9000) {
        System.out.println("initialize update failed.");
        return SESSION_INIT_UPDATE_FAILED;
      }
      // With interrupt set, this returns after the card has accepted initialize update but before
      // external authenticate, so no session keys are made and the client stays insecure.
      if (interrupt) {
        return SESSION_INIT_UPDATE_FAILED;
      }
      byte[] buffer = resp.getBuffer();
      // Response layout: 20 foreign id, 20 echo of our id, 20 derivation data, 128 g^b, then the
      // 20-byte card cryptogram, 208 bytes in all.
      byte[] foreignId = new byte[20];
      System.arraycopy(buffer, 0, foreignId, 0, foreignId.length);

      byte[] targetId = new byte[20];
      int offset = foreignId.length;
      System.arraycopy(buffer, offset, targetId, 0, targetId.length);
      // Arrays.equals also fails on a length mismatch, so any id that is not 20 bytes is rejected
      // here.
      if (!Arrays.equals(id, targetId)) {
        System.out.println("id info in iu response wrong.");
        return SESSION_INIT_UPDATE_FAILED;
      }
      offset += targetId.length;

      System.arraycopy(buffer, offset, derivedDataAES, 0, 20);
      offset += 20;


      byte[] dh_gb = new byte[128];
      System.arraycopy(buffer, offset, dh_gb, 0, 128);
      offset += 128;

      BigInteger peerPublic = new BigInteger(1, dh_gb);

      // build receipt
      byte[] recon = new byte[20 + 20 + 20 + 128 + 148];
      int rOff = 0;
      System.arraycopy(foreignId, 0, recon, rOff, foreignId.length);
      rOff += foreignId.length;
      System.arraycopy(id, 0, recon, rOff, id.length);
      rOff += id.length;
      System.arraycopy(hostChallenge, 0, recon, rOff, hostChallenge.length);
      rOff += hostChallenge.length;
      System.arraycopy(dh_ga, 0, recon, rOff, dh_ga.length);
      rOff += dh_ga.length;
      System.arraycopy(buffer, 40, recon, rOff, 148);
      rOff += 148;

      byte[] cardCryptogram = null;
      if (simulator) {
        cardCryptogram = hmac(key, 0, recon, 0, 256);
      }
      else {
        cardCryptogram = hmac(key, 0, recon, 0, rOff);
      }

      if (Utility.arrayCompare(cardCryptogram, 0, buffer, offset, 20) != 0) {
        System.out.println("Card Cryptogram did not verify.");
        Utility.printByteArray("buffer to hmac: ", recon, 0, rOff);
        Utility.printByteArray("key: ", key, 0, 20);
        Utility.printByteArray("computed card cryptogram", cardCryptogram);
        Utility.printByteArray("received card cryptogram", buffer, offset, 20);
        return SESSION_INIT_UPDATE_FAILED;
      }
      // end verify

      // external authenticate
      System.out.println("iu ok.");
      // External authenticate data is id || derivation data || g^b followed by their 20-byte HMAC,
      // so Lc is 188.
      int len = 20 + 20 + 128 + 20;
      header = new byte[] {4, (byte) 0x82, 0x03, 00, (byte) len};
      byte[] data = new byte[len];
      offset = 0;

      System.arraycopy(id, 0, data, offset, id.length);
      offset += id.length;
      System.arraycopy(derivedDataAES, 0, data, offset, 20);
      offset += 20;
      System.arraycopy(dh_gb, 0, data, offset, dh_gb.length);
      offset += dh_gb.length;

      Utility.printByteArray("hmac of buffer", data, 0, offset);

      // The HMAC is written into the last 20 bytes of data; offset must be 168 here, or the digest
      // will not fit.
      offset += hmac(key, 0, data, 0, offset, data, offset); // hmac senddata into senddata

      cmd = new CommandAPDU(header.length + data.length + 1);
      cmd.append(header);
      cmd.append(data);
      cmd.append((byte) 0x02); // le
      resp = send(cmd);

      if (resp.sw() != 0x9000) {
        System.out.println("external authenticate failed!");
        reset();
        return SESSION_EXT_AUTH_FAILED;
      }

      // derive the session keys from the shared diffie-hellman secret
      byte[] kdk = new byte[60];
      System.arraycopy(key, 20, kdk, 0, kdk.length);
      Utility.printByteArray("key deriving key", kdk);
      Utility.printByteArray("derived", derivedDataAES);
      // The shared secret g^ab mod p is fixed at 128 bytes and then reduced to its 20-byte SHA-1,
      // which becomes the sharedInfo of every derivation round.
      byte[] publicInfo = Utility.biToByteArray(peerPublic.modPow(dhPrivate, dhPrime), 128);
      Utility.printByteArray("public info: ", publicInfo);
      publicInfo = sha1.digest(publicInfo);
      Utility.printByteArray("hash of public info: ", publicInfo);
      // Each of the three rounds xors the 20-byte derivation data with the next 20 bytes of kdk.
      // The 60 bytes fill session (32) and then macSession (20); the last 8 bytes are dropped.
      createSessionFromSecret(kdk, derivedDataAES, publicInfo, session, macSession);
      Utility.printByteArray("sk:L ", session);
      Utility.printByteArray("mac: ", macSession);
      Utility.printByteArray("icv: ", prevMACAES);
      // reset() left the AES chaining value at zero, and the first protected command carries
      // sequence number 1.
      seqNumber = (byte) 1;

      // sessKey is shared by the DES and AES helpers, so after this only the AES encrypt and
      // decrypt calls fit the key.
      sessKey = new RawSecretKey(AES_KEY, session);

      setSecure(true);
      return SESSION_ESTABLISHED;
    }

    /**
     * Get the applet AID as configured in this security context.
     *
     * @return aid as configured.
     */
    public AppletID getAppletAID() {
      return appletAid;
    }

    /**
     * get the configured name of the applet.
     *
     * @return applet name.
     */
    public String getAppletName() {
      return appletName;
    }

    /**
     * Get the current state of the applet.
     *
     * @return state byte of applet.
     * @throws com.brilevel.token.client.AppletCommException
     */
    public int getAppletState() throws AppletCommException {
      byte[] status = displayStatus();
      // Byte 3 of the status response, sign-extended.
      return status[3];
    }

    /**
     * Return the applet version bytes of the applet.
     *
     * @return the version bytes only (not SW1SW2) of the applet.
     * @throws com.brilevel.token.client.AppletCommException
     */
    public byte[] getAppletVersionBytes() throws AppletCommException {
      // Byte 0 is skipped, then two length-prefixed fields, and the third one is returned.
      // Example: id = x,2,a,b,1,c,3,v1,v2,v3 returns v1 v2 v3.
      byte[] id = getId();
      short offset = 1;

      // skip two length-prefixed fields
      offset += 1 + unsignedByte(id[offset]);
      offset += 1 + unsignedByte(id[offset]);
      int length = unsignedByte(id[offset]);
      offset++;
      byte[] retval = new byte[length];
      System.arraycopy(id, offset, retval, 0, length);

      return retval;
    }

    /**
     * Return the auth pub key of the applet.
     *
     * @throws com.brilevel.token.client.AppletCommException if command failed.
     * @return bytes of auth public key without the SW1SW2.
     */
    public byte[] getAuthPubKey() throws AppletCommException {
      return chopStatusWord(getStatus((byte) 0x02, (byte) 0x9c));
    }

    /**
     * Selecting the card manager by AID means the token applet is no longer the selected
     * application afterwards. Errors yield partial text rather than an exception.
     */
    public String getCPLC() {
      StringBuffer r = new StringBuffer();
      try {
        byte[] selectHdr = new byte[] {0, (byte) 0xa4, 4, 0};
        CommandAPDU cmd = new CommandAPDU(5 + 1 + CM_AID.length);
        cmd.append(selectHdr);
        cmd.append((byte) CM_AID.length);
        cmd.append(CM_AID);
        cmd.append((byte) 0x20);
        ResponseAPDU resp = send(cmd);
        if ((short) resp.sw() != (short) 0x9000) {
          throw new AppletCommException("error to cplc: " + Integer.toHexString(resp.sw()));
        }
        byte[] selectResponse = chopStatusWord(resp.getBuffer());
        r.append("CM Select Response: " + Utility.printByteArrayToString(selectResponse) + Utility.newline);
        // GET DATA for tag 9F7F; the status word is not checked.
        byte[] cplc = sendBytes(GET_CPLC_CMD);
        r.append("CPLC: " + Utility.printByteArrayToString(cplc));
        return r.toString();
      }
      catch (AppletCommException ace) {
        System.err.println("Could not get CPLC from card: " + ace.getMessage());
        ace.printStackTrace();
        r.append("errors in command, not all data retrieved.");
        return r.toString();
      }
    }

    /**
     * Return the card jar path configured for this command set.
     *
     * @return
     */
    public String getCardJARPath() {
      return cardJar;
    }

    /**
     * Return the card profile used as configured for this command set.
     *
     * @return
     */
    public String getCardProfilePath() {
      return cardProfilePath;
    }

    /**
     * Return the card service associated with this command set.
     *
     * @return
     */
    public CardServiceVOP211 getCardService() {
      return cardService;
    }

    protected Cipher getCipher(String target) {
      Cipher retval = null;
      try {
        retval = Cipher.getInstance(target);
      }
      catch (NoSuchAlgorithmException nsae) {
        System.err.println("No algorithm found for ciphers." + nsae.getMessage());
        nsae.printStackTrace();
        throw new RuntimeException("Could not instance algorithms for ciphers: " + nsae.getMessage());
      }
      return retval;
    }

    /**
     * Return the Brilevel (token) certificate from the applet, without SW1SW2.
     *
     * @return full brilevel public key cert bytes.
     * @throws com.brilevel.token.client.AppletCommException
     */
    public byte[] getBrilevelCert() throws AppletCommException {
      return chopStatusWord(getStatus((byte) 0x03, (byte) 0x81));
    }

    /**
     * Return the Identification data of the applet from applet.
     *
     * @return full id string from applet, without SW1SW2.
     * @throws com.brilevel.token.client.AppletCommException if message failed.
     */
    public byte[] getId() throws AppletCommException {
      return chopStatusWord(getStatus((byte) 0x01, (byte) 0x17));

    }

    public byte[] getId2() throws AppletCommException {
      return chopStatusWord(getStatus((byte) 0x20, (byte) 0x14));
    }

    /**
     * Return the key index of the applet.
     *
     * @return
     */
    public int getKeyIndex() {
      return keyIndex;
    }

    /**
     * Return the integer keyset version number of the applet.
     *
     * @return
     */
    public int getKeySetVersion() {
      return keySetVersion;
    }

    /**
     * Return the current local cert from the applet, without SW1SW2.
     *
     * @return bytes of the local certificate.
     * @throws com.brilevel.token.client.AppletCommException if message failed.
     */
    public byte[] getLocalCert() throws AppletCommException {
      return chopStatusWord(getStatus((byte) 0x11, (byte) 0x81));
    }

    /**
     * Return the local public key from applet, without SW1SW2.
     *
     * @return bytes of local public key.
     * @throws com.brilevel.token.client.AppletCommException if message failed.
     */
    public byte[] getLocalPubKey() throws AppletCommException {
      return chopStatusWord(getStatus((byte) 0x10, (byte) 0x9c));
    }

    /**
     * Return the manufacturing string of the applet, not including the SW1SW2.
     *
     * @return
     * @throws com.brilevel.token.client.AppletCommException if query failed.
     */
    public String getManufacturingString() throws AppletCommException {

      return new String(chopByLength(getStatus((byte) 0x30, (byte) 0x80)));
    }

    /**
     * Return the LoadFile abstraction of the target installable card application used by this client.
     *
     * @return
     */
    public OPLoadFile getPack() {
      return pack;
    }

    /**
     * Get the package AID as configured in this client.
     *
     * @return AID of package
     */
    public AppletID getPackageAID() {
      return packAid;
    }

    /**
     * Get the configured package name.
     *
     * @return package name.
     */
    public String getPackageName() {
      return packName;
    }

    /**
     * Generic status query function.  Query is query type, le is the length expected from query.
     *
     * @param query
     * @param le
     * @return data from query.
     * @throws com.brilevel.token.client.AppletCommException if query failed.
     */
    public byte[] getStatus(byte query, byte le) throws AppletCommException {
      // The status word is not checked. A send failure is logged and null is returned instead of
      // being thrown.
      byte[] buffer = getStatusMessage(query, le);
      ResponseAPDU resp = null;
      try {
        CommandAPDU cmd = new CommandAPDU(buffer);
        resp = send(cmd);
        return resp.getBuffer();
      }
      catch (AppletCommException ace) {
        System.err.println("get status error: " + ace.getMessage());
        ace.printStackTrace();
      }
      return null;
    }

    /**
     * A 7-byte command: INS 0x34, P1 query, Lc 1, one data byte, then Le.
     */
    public byte[] getStatusMessage(byte query, byte le) {
      byte[] buffer = new byte[7];
      buffer[1] = 0x34;
      buffer[2] = query;
      buffer[4] = 0x01;
      buffer[5] = (byte) 0xDE;
      buffer[6] = le;
      return buffer;
    }

    protected byte[] hmac(byte[] message, int start, int length) {
      return hmac(macSession, 0, message, start, length);
    }

    /**
     * Uses only key[offset .. offset + 20). The shared digest is re-keyed on every call, so calls
     * must not interleave. Returns null if the key cannot be set.
     */
    public byte[] hmac(byte[] key, int offset, byte[] message, int start, int length) {
      byte[] hmacKey = new byte[20];
      System.arraycopy(key, offset, hmacKey, 0, 20);
      try {
        ((Parameterized) hmac_sha1).setParameter("key", hmacKey);
      }
      catch (Exception e) {
        System.err.println("could not set key for hmac sha: " + e.getMessage());
        e.printStackTrace();
        return null;
      }
      byte[] mesg = new byte[length];
      System.arraycopy(message, start, mesg, 0, length);
      byte[] retval = hmac_sha1.digest(mesg);
      return retval;
    }

    /**
     * Writes the 20-byte digest at out[oStart] and returns 20.
     */
    public short hmac(byte[] key, int offset, byte[] message, int start, int length, byte[] out, int oStart) {
      byte[] digest = hmac(key, offset, message, start, length);
      System.arraycopy(digest, 0, out, oStart, digest.length);
      return (short) digest.length;
    }

    /**
     * Whether Le fields of commands should be verified during execution of command sets.  Use only when debugging cards.
     *
     * @return whether le values should be verified in command sets.
     */
    public boolean isCheckLe() {
      return checkLe;
    }

    /**
     * Whether this security context will create secure connections with the applet.
     *
     * @return true if secure.
     */
    public boolean isSecure() {
      return isSecure;
    }

    /**
     * X9.63-style derivation: derived[off .. off + len) = SHA-1(secret || counter || sharedInfo)
     * for counter = 1, 2, ..., truncated to len. createSessionFromSecret always passes len 20, so
     * there it is one round with counter 1.
     */
    public void keyDerivationX963(byte[] secret, byte[] sharedInfo, byte[] derived, int off, int len) {
      int length = len;
      // round up to whole 20-byte digest rounds
      if (len % 20 != 0) {
        length += 20 - len % 20;
      }
      if (length / 20 > 255) {
        throw new ArrayIndexOutOfBoundsException("Cannot generate more than 255 rounds of key material.");
      }
      // Seed layout is secret, a 4-byte big-endian counter, then sharedInfo. The array is fresh,
      // so the three high counter bytes stay zero and only the last one is written.
      byte[] sd = new byte[secret.length + 4 + sharedInfo.length];
      byte[] rnd = new byte[length];

      System.arraycopy(secret, 0, sd, 0, secret.length);
      System.arraycopy(sharedInfo, 0, sd, secret.length + 4, sharedInfo.length);
      byte count = 0;
      while (count < rnd.length / 20) {
        // The counter starts at 1, not 0, and is rewritten in place before each digest.
        sd[secret.length + 3] = (byte) (count + 1);
        Utility.printByteArray("seed: " + count, sd);
        byte[] digest = sha1.digest(sd);
        System.arraycopy(digest, 0, rnd, count * 20, 20);
        count++;
      }
      // Only len bytes are copied out, so the tail of a partial last round is discarded. Example:
      // len 30 hashes two rounds (40 bytes) and keeps 30.
      System.arraycopy(rnd, 0, derived, off, len);
    }


    byte[] loadForSecureHeader = new byte[] {(byte) 0, 0x56, (byte) 0xff, (byte) 0xff};

    /**
     * The data follows the four header bytes directly, so authKey's first byte is sent as Lc; the
     * arrays from getAuthPubKey carry a leading length byte. P2 chooses auth key (1) or
     * certificate (2).
     */
    public byte[] loadAuthKeyForSecureMessage(byte[] authKey) {
      byte[] buffer = new byte[loadForSecureHeader.length + authKey.length];
      System.arraycopy(loadForSecureHeader, 0, buffer, 0, loadForSecureHeader.length);
      buffer[3] = 0x01;
      int offset = 4;
      System.arraycopy(authKey, 0, buffer, offset, authKey.length);
      offset += authKey.length;
      return buffer;
    }

    public byte[] loadCertForSecureMessage(byte[] cert) {
      byte[] buffer = new byte[loadForSecureHeader.length + cert.length];
      System.arraycopy(loadForSecureHeader, 0, buffer, 0, loadForSecureHeader.length);
      buffer[3] = 0x02;
      int offset = 4;
      System.arraycopy(cert, 0, buffer, offset, cert.length);
      offset += cert.length;
      return buffer;
    }

    /**
     * The auth key must be loaded before the certificate; the first failure stops the sequence.
     */
    public boolean loadCredentialsForSecure(byte[] authKey, byte[] cert) {
      try {
        CommandAPDU cmd = new CommandAPDU(loadAuthKeyForSecureMessage(authKey));
        ResponseAPDU resp = send(cmd);
        if (resp.sw() != 0x9000) {
          System.err.println("did not load auth key:" + Integer.toHexString(resp.sw()));
          return false;
        }
        cmd = new CommandAPDU(loadCertForSecureMessage(cert));
        resp = send(cmd);
        if (resp.sw() != 0x9000) {
          System.err.println("did not load cert:" + Integer.toHexString(resp.sw()));
          return false;
        }
      }
      catch (AppletCommException ace) {
        System.err.println("could not load credentials:" + ace.getMessage());
        ace.printStackTrace();
        return false;
      }
      return true;
    }

    /**
     * Get the MAC value (last 8 bytes) of the DES cbc encryption of the padded data
     * (length bytes starting at offset), using the previous MAC as icv.
     *
     * @param previousMAC a previous MAC.
     */
    protected byte[] mac(byte[] data, int offset, int length, /*use this mac as iv*/byte[] previousMAC) {
      // Returns the last 8 bytes of the CBC encryption under sessKey. A null previousMAC leaves
      // the cipher's own initial vector.
      byte[] encbuf = null;
      byte[] paddedData = new byte[length + 8];
      System.arraycopy(data, offset, paddedData, 0, length);
      byte padlength = padForMAC(paddedData, (short) 0, (short) length);

      System.out.println("derivedData");
      Utility.printByteArray(derivedData);
      System.out.println("session");
      Utility.printByteArray(session);

      System.out.println("padded data to mac:");
      Utility.printByteArray(paddedData, 0, length + padlength);
      System.out.println("icv: ");
      Utility.printByteArray(previousMAC);

      encbuf = encrypt(paddedData, 0, length + padlength, previousMAC);
      byte[] macbuf = new byte[8];
      System.out.println("entire encbuf: ");
      Utility.printByteArray(encbuf);
      System.arraycopy(encbuf, encbuf.length - 8, macbuf, 0, 8);

      return macbuf;
    }

    /**
     * Return a mac-ed version of this command, and put the mac value in the given array.
     *
     * @param cmd
     * @param macbuf
     * @return
     */
    protected CommandAPDU macCmd(CommandAPDU cmd, byte[] macbuf) {
      // resend cmd with MAC
      byte[] oldbuf = cmd.getBuffer();
      // The last byte is taken to be Le. It is left out of the MAC and put back at the end.
      int cmdLen = cmd.getLength() - 1;
      byte[] buffer = new byte[cmd.getLength() + 8]; // + 8-byte mac
      System.arraycopy(oldbuf, 0, buffer, 0, cmdLen);
      // Lc is raised by 8 before the MAC is computed, so the MAC covers the Lc the card will see.
      // Example: 5 header + 8 data + Le = 14 bytes becomes 22, with the MAC over the first 13 and
      // placed at bytes 13..20.
      buffer[4] += 8;
      // prevMAC chains this MAC to the previous command's MAC.
      byte[] macbuffer = mac(buffer, 0, cmdLen, prevMAC);
      System.arraycopy(macbuffer, 0, buffer, cmdLen, 8);
      System.arraycopy(macbuffer, 0, macbuf, 0, 8);
      buffer[buffer.length - 1] = oldbuf[cmdLen];
      CommandAPDU macCmd = new CommandAPDU(buffer);
      return macCmd;


    }

    /**
     * Expands a 16-byte key to 24 bytes as K1 | K2 | K1 for two-key triple DES. Any bytes past 16
     * are ignored.
     */
    byte[] makeKey(byte[] arr) {
      byte[] retval = new byte[24];
      System.arraycopy(arr, 0, retval, 0, 16);
      System.arraycopy(arr, 0, retval, 16, 8);
      return retval;
    }

    /**
     * Requires at least 32 bytes and keeps only the first 32.
     */
    byte[] makeKeyAES(byte[] arr) {
      byte[] retval = new byte[32];
      System.arraycopy(arr, 0, retval, 0, 32);
      return retval;
    }

    static final byte[] MANU_HEADER = new byte[] {0, 0x54,0,0,0};
    static Signer m_s = null;

    /**
     * Produce a brilevel manufacture string and sign it, return a boolean
     * indicating success or failure.
     *
     * @return
     */
    public boolean manufacture(Signer s) {
      // The default string is the current local date (medium) and time (full); it must still fit
      // the 127-byte limit.
      DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                                                     DateFormat.FULL);
      return manufacture(s, df.format(new Date()));
    }

    /**
     * The order is fixed: string, key generation, signer public key, then the signature over the
     * card's auth key. A false return can come after some steps have already changed the card.
     */
    public boolean manufacture(Signer s, String idString) {
      if (! setManufactureString(idString)) {
        return false;
      }
      if (! manufactureKey()) {
        return false;
      }
      byte appletType = 0;
      // Only these three subclasses get past here. Any other class returns false after the string
      // and key have already been sent.
      if (this instanceof InternalClient)
        appletType = 2;
      else if (this instanceof DataRecoveryClient)
        appletType = 3;
      else if (this instanceof AdminClient)
        appletType = 5;
      else
        return false;
      try {

        // get token brilevel public key
        byte[] brilevelPub = s.getPublic();
        // Lc is one byte, so the public key and the signature must each be at most 255 bytes. The
        // trailing 1 is Le.
        byte[] buffer = new byte[MANU_HEADER.length + brilevelPub.length + 1];
        System.arraycopy(MANU_HEADER, 0, buffer, 0, MANU_HEADER.length);
        buffer[2] = 0x02;
        buffer[4] = (byte) brilevelPub.length;
        System.arraycopy(brilevelPub, 0, buffer, MANU_HEADER.length, brilevelPub.length);
        buffer[buffer.length-1]= 1;
        CommandAPDU cmd = new CommandAPDU(buffer);
        ResponseAPDU resp = send(cmd);
        if (resp.sw() != 0x9000) {
          System.err.println("could not load brilevel pub key: " + Integer.toHexString(resp.sw()));
          return false;
        }

        // get raw auth bytes (leading length byte trimmed off)
        byte[] authKey = getAuthPubKey();
        byte[] ak = new byte[authKey.length - 1];
        System.arraycopy(authKey, 1, ak, 0, ak.length);

        // sign
        byte[] sig = null;
        sig = s.sign(ak);


        // send brilevel cert
        buffer = new byte[MANU_HEADER.length + sig.length + 1];
        System.arraycopy(MANU_HEADER, 0, buffer, 0, MANU_HEADER.length);
        buffer[2] = 0x03;
        buffer[4] = (byte) sig.length;
        System.arraycopy(sig, 0, buffer, MANU_HEADER.length, sig.length);
        buffer[MANU_HEADER.length + sig.length] = 1;
        cmd = new CommandAPDU(buffer);
        resp = send(cmd);
        if (resp.sw() != 0x9000) {
          System.err.println("could not load brilevel cert:" + Integer.toHexString(resp.sw()));
          return false;
        }
        buffer = resp.getBuffer();
        // Beyond 9000, the card must answer with a first byte of 1.
        if (buffer[0] != 1) {
          return false;
        }
        return true;
      }
      catch (AppletCommException ace) {
        System.err.println("error sending manu cmds: " + ace.getMessage());
        ace.printStackTrace();
      }
      return false;
    }

    public boolean manufactureKey() {
      byte[] buffer = new byte[6];

      System.arraycopy(MANU_HEADER, 0, buffer, 0, MANU_HEADER.length);
      buffer[2] = 0x00;
      buffer[3] = 0x00;
      buffer[4] = (byte) 0x01;
      buffer[5] = (byte) 0xDE;
      try {
        CommandAPDU cmd = new CommandAPDU(buffer);
        ResponseAPDU resp = send(cmd);
        if (resp.sw() != 0x9000) {
          System.err.println("could not manufacture (rsa key gen): " + Integer.toHexString(resp.sw()));
          return false;
        }
        else {
          return true;
        }
      }
      catch (AppletCommException ace) {
        System.err.println("could not manufacture: " + ace.getMessage());
        ace.printStackTrace();
        return false;
      }
    }


    /**
     * Pads with bytes 1, 2, ..., n-1 and then a final byte n-1, always adding 1..blocksize bytes.
     * Example: length 10 with blocksize 16 gives 01 02 03 04 05 05; a length of 16 gets a whole
     * extra block ending 0F 0F.
     */
    protected byte[] padForAESNewBuffer(byte[] buffer, short offset, short length, short blocksize) {
      byte padlength = (byte) (blocksize - (length % blocksize));
      padlength = padlength == 0 ? (byte) blocksize : padlength;
      System.out.println("len, padlen: " + length + ", " + padlength);
      byte[] retval = new byte[length + padlength];
      System.arraycopy(buffer, offset, retval, 0, length);
      short curr = 1;
      padlength -=1;
      while (curr <= padlength) {
        retval[length + curr - 1] = (byte) curr;
        curr++;
      }
      System.out.println("curr: " + curr);
      retval[length + curr - 1] = padlength;

      return retval;
    }

    protected byte padForMAC(byte[] buffer, short offset, short length) {
      return padForMAC(buffer, offset, length, (short) 8);
    }

    /**
     * Writes 0x80 and then zeros after buffer[offset + length], always adding 1..blocksize bytes;
     * a full block is added when length is already a multiple. Example: length 13 with blocksize
     * 16 adds 80 00 00. The caller must leave that much room after the data.
     */
    protected byte padForMAC(byte[] buffer, short offset, short length, short blocksize) {
      byte padlength = (byte) (blocksize - length % blocksize);
      padlength = padlength == 0 ? (byte) blocksize : padlength;
      offset += length;
      buffer[offset] = (byte) 0x80;

      for (int i = 1; i < padlength; i++) {
        buffer[offset + i] = (byte) 0;
      }
      return padlength;
    }

    /**
     * Same padding as padForMAC, but into a new array of length + padlength.
     */
    protected byte[] padForMACNewBuffer(byte[] buffer, short offset, short length, short blocksize) {
      byte padlength = (byte) (blocksize - length % blocksize);
      padlength = padlength == 0 ? (byte) blocksize : padlength;
      byte[] retval = new byte[padlength + length];
      System.arraycopy(buffer, offset, retval, 0, length);
      retval[length] = (byte) 0x80;

      for (int i = 1; i < padlength; i++) {
        retval[length + i] = (byte) 0;
      }

      return retval;
    }

    /**
     * Result is 02 || nonzero random bytes || 00 || data, exactly blocksize bytes with the data
     * right-aligned and no leading zero byte. The length check guarantees at least 8 random bytes.
     * Example: blocksize 128 and len 100 give random bytes at 1..26, a zero at 27 and the data at
     * 28..127.
     */
    protected byte[] pkcs1Pad(byte[] data, int offset, int len, int blocksize) {
      if (len > blocksize - 10) {
        throw new RuntimeException("Data " + len + "  too long for pkcs1pad for block " + blocksize + ".");
      }

      byte[] retval = new byte[blocksize];
      int i = 0;

      final int messageStart = (blocksize - len);
      System.arraycopy(data, offset, retval, messageStart, len);

      //prepend pkcs#1 format
      retval[i++] = 2; // type II padding

      byte[] rand = new byte[messageStart - i - 1];
      random.nextBytes(rand);
      System.arraycopy(rand, 0, retval, i, rand.length);

      // Random zero bytes are redrawn, since a zero would be read as the end of the padding.
      for (; i < (short) (messageStart - 1); i++) {
        while (retval[i] == 0) {
          //random cannot return zero for type II padding
          retval[i] = (byte) random.nextInt();
        }
      }

      retval[i] = 0;
      // message is intact

      return retval;
    }

    /**
     * Test queries of card, keys.
     *
     * @return
     */
    public String queryKeyString() {
      StringBuffer o = new StringBuffer();
      try {
        byte[] ak = getAuthPubKey();
        o.append("applet Auth key: " + Utility.printByteArrayToString(ak) + Utility.newline);
        byte[] cert = getBrilevelCert();
        o.append("applet cert: " + Utility.printByteArrayToString(cert) + Utility.newline);
      }
      catch (AppletCommException ace) {
        System.err.println("Could not run status queries on card: " + ace.getMessage());
        ace.printStackTrace();
        return null;
      }
      return o.toString();
    }

    /**
     * Test queries of card. If verifykey is true, and the signer has access to the Brilevel CA key, then the certificates in the card are verified.
     *
     * @param verifykey
     * @return
     */
    public String queryString(boolean verifykey) {
      StringBuffer o = new StringBuffer();
      try {
        byte[] b = getAppletVersionBytes();
        o.append("applet version: " + Utility.printByteArrayToString(b) + Utility.newline);
        b = displayStatus();
        o.append("applet status: " + Utility.printByteArrayToString(b) + Utility.newline);
        byte[] ak = getAuthPubKey();
        byte[] cert = getBrilevelCert();
        if (verifykey) {
          if (m_s == null) {
            try {
              m_s = new Signer("brilevel");
            }
            catch (Exception e) {
              System.err.println("could not create Signer for cert verification: " + e.getMessage());
            }
          }
          String verified = m_s.verify(chopByLength(ak), chopByLength(cert)) ? "verified" : "*** did not verify ***";
          o.append("Brilevel certificate: " + verified + Utility.newline);
        }
        o.append("manufactured: " + getManufacturingString() + Utility.newline);
      }
      catch (AppletCommException ace) {
        System.err.println("Could not run status queries on card: " + ace.getMessage());
        ace.printStackTrace();
        return null;
      }
      return o.toString();
    }

    /**
     * Clear the session keys and chaining state, and leave secure mode.
     */
    protected void reset() {
      // Zeroes in place and leaves secure mode. Arrays replaced since construction, such as
      // prevMAC after sendMACed, are the ones cleared.
      sessKey = null;
      for (int i = 0; i < session.length; i++) {
        session[i] = 0;
      }
      for (int i = 0; i < macSession.length; i++) {
        macSession[i] = 0;
      }
      setSecure(false);
      for (int i = 0; i < prevMAC.length; i++) {
        prevMAC[i] = 0;
      }
      for (int i = 0; i < prevMACAES.length; i++) {
        prevMACAES[i] = 0;
      }
      seqNumber = 0;
    }

    /**
     * Send command to card.
     *
     * @param cmd - cmd to send.
     * @return the response (may include the sw bytes) from card.
     * @throws com.brilevel.token.client.AppletCommException reraises CardTerminalException as AppletCommException
     * to prevent card-specific information from propagating too far.
     */
    public ResponseAPDU send(CommandAPDU cmd) throws AppletCommException {
      ResponseAPDU retval = null;
      try {
        retval = cardService.sendAPDU(cmd);
      }
      catch (CardTerminalException e) {
        System.err.println("couldn't send CardTerminalException: " + e.getMessage());
        e.printStackTrace();
        throw new AppletCommException("CardTerminal exception: " + e.getMessage());
      }
      displayAPDU(cmd, retval);
      return retval;
    }

    /**
     * P1 1 loads an auth key into slot which; Lc is one byte, and the trailing 1 is Le.
     */
    public boolean sendAks(byte[] authKey, byte which) {
      byte[] buffer = new byte[MANU_HEADER.length + authKey.length + 1];
      System.arraycopy(MANU_HEADER, 0, buffer, 0, MANU_HEADER.length);
      buffer[2] = 0x01;
      buffer[3] = which;
      buffer[4] = (byte) authKey.length;
      System.arraycopy(authKey, 0, buffer, 5, authKey.length);
      buffer[buffer.length - 1] = 1;
      try {
        CommandAPDU cmd = new CommandAPDU(buffer);
        ResponseAPDU resp = send(cmd);
        if (resp.sw() != 0x9000) {
          System.err.println("could not send aks " + Integer.toHexString(resp.sw()));
          return false;
        }
        else {
          return true;
        }
      }
      catch (AppletCommException ace) {
        System.err.println("could not send aks: " + ace.getMessage());
        ace.printStackTrace();
        return false;
      }
    }

    /**
     * Send bytes directly over connection expecting a single response.
     * @throws AppletCommException
     */
    public byte[] sendBytes(byte[] mesg) throws AppletCommException {
      CommandAPDU cmd = new CommandAPDU(mesg);
      ResponseAPDU retval = send(cmd);
      return retval.getBuffer();
    }

    public ResponseAPDU sendMACed(CommandAPDU cmd) throws AppletCommException {
      byte[] macbuf = new byte[8];
      ResponseAPDU retval = send(macCmd(cmd, macbuf));
      // This command's MAC becomes the chaining value for the next one. If send throws, the chain
      // is not advanced.
      prevMAC = macbuf; // icv for next mac sequence (except encryption)
      System.out.println("icv for next mac set to: ");
      Utility.printByteArray(prevMAC);

      return retval;
    }

    /**
     * send a cmd MAC-ed and encrypted with TDES.  Throws RuntimeException if not in secure mode.
     *
     * @param cmd
     * @return
     */
    public ResponseAPDU sendSecure(CommandAPDU cmd) throws AppletCommException {
      if (!isSecure) {
        throw new RuntimeException("wrong mode!");
      }
      // first MAC it
      byte[] macbuf = new byte[8];
      System.out.println("original cmd: ");
      displayAPDUCmd(cmd);
      cmd = macCmd(cmd, macbuf);
      System.out.println("mac-ed: ");
      displayAPDUCmd(cmd);
      // now encrypt cmd data
      cmd = wrap(cmd);
      System.out.println("enc-ed: ");
      displayAPDUCmd(cmd);
      ResponseAPDU retval = send(cmd);
      // The chain is advanced only after a send that did not throw; the MAC is over the plaintext
      // command, taken before wrap.
      prevMAC = macbuf;
      return retval;
    }

    public ResponseAPDU sendSecureAES(CommandAPDU cmd) throws AppletCommException {

      if (!isSecure) {
        throw new RuntimeException("wrong mode!");
      }
      System.out.println("original cmd: ");
      displayAPDUCmd(cmd);
      cmd = wrapAES(cmd);
      System.out.println("enc-ed: ");
      displayAPDUCmd(cmd);
      ResponseAPDU retval = send(cmd);
      return retval;
    }

    /**
     * Set profile name for use in generating card service.  Only effective after card re-opens card.
     *
     * @param v profile name
     */
    public void setCardProfilePath(String v) {
      cardProfilePath = v;
    }

    /**
     * Set the card service used for this client to the given service.
     *
     * @param cs
     */
    public void setCardService(CardServiceVOP211 cs) {
      cardService = cs;
    }

    /**
     * Turn on Le check mode.
     *
     * @param v
     */
    public void setCheckLe(boolean v) {
      checkLe = v;
    }

    public boolean setManufactureString(String s) {
      // build message and buffer
      byte[] data = s.getBytes();
      // At most 127 bytes in the platform's default charset. The command has no Le.
      if (data.length + 1 > 128) {
        System.err.println("manufacturing string was too long(" + (data.length + 1) + "): " +
                           s);
        return false;
      }
      byte[] buffer = new byte[MANU_HEADER.length + data.length];
      System.arraycopy(MANU_HEADER, 0, buffer, 0, MANU_HEADER.length);
      buffer[2] = (byte) 0x04;
      buffer[4] = (byte) data.length;
      System.arraycopy(data, 0, buffer, 5, data.length);

      System.out.println("Manufacturing string: " + s);

      try {
        CommandAPDU cmd = new CommandAPDU(buffer);
        ResponseAPDU resp = send(cmd);
        if (resp.sw() != 0x9000) {
          System.err.println("Card did not accept manufacturing string: " + s + " - " + Integer.toHexString(resp.sw()));
          return false;
        }
        else {
          return true;
        }
      }
      catch (AppletCommException ace) {
        System.err.println("could not load manufacture string: " + ace.getMessage());
        ace.printStackTrace();
        return false;
      }
    }

    /**
     * Defines whether this security context will make secure connections with the applet.  Use with caution, for debugging.
     *
     * @param v
     */
    public void setSecure(boolean v) {
      isSecure = v;
    }

    /**
     * Two hex digits per byte, and an odd trailing character is ignored; non-hex characters throw
     * NumberFormatException. Example: "A1F" gives { 0xA1 }.
     */
    public static byte[] stringToByteArray(String inp) {
      if (inp == null) {
        return null;
      }
      int len = inp.length() / 2;
      byte[] retval = new byte[len];
      int is = 0;
      for (int i = 0; i < len; i++) {
        retval[i] = (byte) (Byte.parseByte(inp.substring(is, is + 1), 16) << 4);
        is++;
        retval[i] += Byte.parseByte(inp.substring(is, is + 1), 16);
        is++;
      }
      return retval;
    }

    public static String stringify(byte[] barray) {
      if (barray == null) {
        return "null";
      }
      StringBuffer retval = new StringBuffer(barray.length);
      for (int i = 0; i < barray.length; i++) {
        int val = unsignedByte(barray[i]);
        retval.append(Utility.hexDigits(val >> 4, 1));
        retval.append(Utility.hexDigits(val & 0xf, 1));
      }
      return retval.toString();
    }

    public static int unsignedByte(byte b) {
      return 0xff & b;
    }

    public static final byte[] CM_AID = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x18, 0x43, 0x4D};
    public static final byte[] GET_CPLC_CMD = {(byte) 0x80, (byte) 0xCA, (byte) 0x9F, 0x7F, 0x79};

    /**
     * Prepare a data field and add mac, encrypt in place, build and return a new command buffer.
     *
     * @param cmd
     * @return
     */
    protected CommandAPDU wrap(CommandAPDU cmd) throws AppletCommException {
      // Expects a command already passed through macCmd: Lc includes the 8 MAC bytes, and Le
      // follows. The plaintext is the original Lc byte plus the data, so encLen = original Lc + 1.
      // The MAC itself stays in clear after the ciphertext.
      byte[] oldBuffer = cmd.getBuffer();
      int encStart = 5;
      int encLen = unsignedByte(oldBuffer[4]) + 1 - 8; // don't encrypt mac
      int offOldStartMAC = 5 + unsignedByte(oldBuffer[4]) - 8;
      byte[] buffer = null;
      CommandAPDU retval = null;

      // Without padding, the Lc byte is copied into the data field as well, so the command grows
      // by exactly one byte.
      if (encLen % 8 == 0) {
        retval = new CommandAPDU(cmd.getLength() + 1);
        buffer = retval.getBuffer();
        System.arraycopy(oldBuffer, 0, buffer, 0, 5);
        System.arraycopy(oldBuffer, 4, buffer, 5, cmd.getLength() - 4);
        buffer[4] = (byte) (encLen + 8);
        retval.setLength(cmd.getLength() + 1);
      }
      else {
        byte[] encData = new byte[encLen + 8];
        System.arraycopy(oldBuffer, 4, encData, 0, encLen);
        // first pad newdata, so it can be encrypted
        int padLen = padForMAC(encData, (short) 0, (short) encLen);
        int offset = 0;
        encLen += padLen;
        retval = new CommandAPDU(cmd.getLength() + 1 + padLen);
        buffer = retval.getBuffer();
        System.arraycopy(oldBuffer, offset, buffer, offset, 5);
        offset += 5;
        System.arraycopy(encData, 0, buffer, 5, encLen);
        offset += encLen;
        System.arraycopy(oldBuffer, offOldStartMAC, buffer, offset, (cmd.getLength() - offOldStartMAC));
        buffer[4] = (byte) (encLen + 8);
        retval.setLength(cmd.getLength() + 1 + padLen);
      }
      System.out.println("padded data before enc: ");
      Utility.printByteArray(buffer);

      // now encrypt in place
      int cipherLen = encrypt(buffer, 5, encLen, buffer, 5);
      // Encryption is in place, so any change in length would misplace the clear MAC and Le.
      if (cipherLen != encLen) {
        System.err.println("uhoh lengths do not match in wrapping of cmd");
        throw new AppletCommException("Lengths do not match after encrypt of apdu cmd");
      }
      return retval;
    }

    /**
     * Output layout: 5 header bytes, 1 sequence byte, AES-CBC ciphertext of the padded data, a
     * 20-byte HMAC, then Le if the input had one. Example: 10 data bytes pad to 16, so Lc = 16 + 1
     * + 20 = 37 and the command is 42 bytes, or 43 with Le. Lc is one byte, so the padded data may
     * be at most 234 bytes.
     */
    protected CommandAPDU wrapAES(CommandAPDU cmd) throws AppletCommException {
      byte[] oldBuf = cmd.getBytes();
      int oldLc = unsignedByte(oldBuf[4]);
      boolean includesLe = false;
      // An Le is assumed only when exactly one byte follows the data. Any other size mismatch is
      // just logged, and the data is still taken from Lc.
      if (oldBuf.length != 5 + oldLc) {
        if (oldBuf.length == 5 + oldLc + 1) {
          includesLe = true;
        }
        else {
          Utility.printByteArray("cleartext buffer has inconsistent size:", oldBuf);
        }
      }
      Utility.printByteArray("before padding: ", oldBuf, 5, oldLc);

      byte[] newData = padForAESNewBuffer(oldBuf, (short) 5, (short) oldLc, (short) 16);
      Utility.printByteArray("data to encrypt: ", newData);
      Utility.printByteArray("session key: ", session);
      Utility.printByteArray("icv: ", prevMACAES);
      // Encrypts in place, chained on the last ciphertext block of the previous command.
      encryptAES(newData, 0, newData.length, newData, 0, prevMACAES);
      // copy icv
      System.arraycopy(newData, newData.length - 16, prevMACAES, 0, 16);

      int len = 5 + 1 + newData.length + 20; // header, sequence number, data and hmac
      // one more byte for le
      if (includesLe) {
        len++;
      }
      byte[] newBuf = new byte[len];
      System.arraycopy(oldBuf, 0, newBuf, 0, 5);
      // The ciphertext starts at offset 6; byte 5 is left for the sequence number, which wraps
      // from 255 to 0.
      System.arraycopy(newData, 0, newBuf, 6, newData.length);

      // set sequence number
      newBuf[5] = seqNumber;
      // increment seq number
      seqNumber = (byte) (0xff & ((int) seqNumber + 1));
      // set the lc
      newBuf[4] = (byte) (newData.length + 1);
      // mac it
      Utility.printByteArray("data to mac: ", newBuf, 0, (5 + 1 + newData.length));
      // The HMAC covers the header with Lc = data + 1 (HMAC not yet counted), the sequence byte
      // and the ciphertext. Lc is raised to include the 20 HMAC bytes only afterwards, and the
      // card has to check in the same order.
      Utility.printByteArray("hmac session key: ", macSession);
      hmac(macSession, 0, newBuf, 0, (5 + 1 + newData.length), newBuf, (5 + 1 + newData.length));
      // final lc includes the hmac
      newBuf[4] = (byte) (newData.length + 1 + 20);
      // Le is carried over unchanged as the last byte.
      if (includesLe) {
        newBuf[newBuf.length - 1] = oldBuf[oldBuf.length - 1];
      }
      CommandAPDU retval = new CommandAPDU(newBuf);

      return retval;

    }

  }

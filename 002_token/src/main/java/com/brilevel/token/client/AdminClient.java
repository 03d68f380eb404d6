/*
 * Drives the admin-side card application through LoginClient. The constructor configures two
 * application identifiers, an on-card load file, a key file and a card profile, and creates one
 * RSA cipher. genKey asks the card for a new key pair. sendChallenge builds an RSA-encrypted nonce
 * under a key read back from the card and sends it. verifyAuthResp checks the card's reply by
 * recomputing a keyed hash over the user, password, salt and nonce with the inherited sha1 and
 * hmac_sha1 objects.
 */
package com.brilevel.token.client;

import com.gemplus.opencard.service.op.vop.vop211.CardServiceVOP211;

import cryptix.provider.rsa.RawRSAPublicKey;

import java.math.BigInteger;
import xjava.security.Cipher;
import java.security.NoSuchAlgorithmException;
import xjava.security.Parameterized;

import opencard.core.terminal.APDU;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

class AdminClient extends LoginClient {

  /**
   * Created once in the constructor and reused by every sendChallenge call; stays null if the RSA
   * lookup fails.
   */
  Cipher m_ciph;


  /**
   * Private, so an instance cannot be built without a card service and key file.
   */
  private AdminClient () { }

  public AdminClient(CardServiceVOP211 cardService, String keyFile) {
    // The two identifier byte tables, the load-file path, the key file and the flag go to
    // LoginClient unchanged.
    super(cardService,"Admin","com.brilevel.token", 
          new byte [] { 
                        (byte)0xA0,
                        0x00,
                        0x00,
                        0x01,
                        0x71,
                        (byte)0xFF,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x01,
                        0x01,
                      }, 
          new byte [] {
                        (byte)0xA0,
                        0x00,
                        0x00,
                        0x01,
                        0x71,
                        (byte)0xFF,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x00,
                        0x01,
                        0x05,
                      }, 
          "oncard\\GXP211_PK\\com\\decru\\token\\atkn\\token.jar",
          keyFile,
          true);
    setCardProfilePath("GXP211_PK.gsc");
    setCheckLe(true);
    
    try {
      // The lookup goes through the registered providers, so an RSA provider must be installed
      // before construction. On failure only a message is printed and m_ciph stays null, which
      // makes sendChallenge fall into its catch and return null.
      m_ciph = Cipher.getInstance("RSA");
    } catch ( NoSuchAlgorithmException e) {
      System.err.println("Could not get rsa cipher. rsa operations will fail: " 
                         + e.getMessage());
    }
  }

  public void cmdLineAuthenticate () {
    cmdLineAuthenticate("ATKN - ");
  }

  /**
   * Sends one fixed command APDU and returns the whole response buffer, or null on error.
   */
  public byte [] genKey () {
    System.out.println("generating MTKN Key Pair....");
    try {
      
      byte [] buffer = { 
                         0x04,
                         0x24,
                         0x01,
                         0x00,
                         0x01,
                         (byte)0xDE,
                         (byte)0x87,
                       };

      CommandAPDU cmd = new CommandAPDU(buffer);
      ResponseAPDU resp  = send(cmd);

      // Any status word other than 0x9000 gives null, as does any exception thrown while sending.
      if ((resp.sw()) != 0x9000) {
        System.out.println("cmd m gen key failed: " 
                           + Integer.toHexString(resp.sw()));
        return null;
      }
      System.out.println("M pub key ----->");
      Utility.printByteArray(resp.getBuffer(), 0, resp.getLength());
      
      // Unlike sendChallenge, this does not remove the status word with chopStatusWord.
      return resp.getBuffer();

    } catch(Exception ex) {
      System.err.println("Exception caught in createInitMessage : " + ex.getMessage() );
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * BigInteger reads bytes as two's complement, so a set high bit in the first byte would
   * otherwise give a negative modulus or exponent; for example {0x80} becomes {0x00,0x80} = 128
   * rather than -128.
   */
  public BigInteger makeBigInt (byte [] bytes, int offset, int len)
  {
    byte [] retval = null;

    if(bytes[offset] < 0) {
      // prepend a zero byte so the value stays positive
      retval = new byte[1+len];
        System.arraycopy(bytes, offset, retval, 1, len);
    } else {
      retval = new byte[len];
      System.arraycopy(bytes, offset, retval, 0, len);
    }
    BigInteger rv = new BigInteger(retval);
    System.out.println(retval.length + " converted : "+ rv.toString());
    return rv;
  }

  /**
   * Builds the challenge (nonce witness, RSA-encrypted nonce and salt)
   * and sends it to the card, returning the response without status word.
   */
  public byte [] sendChallenge (byte [] localKey,
                                byte [] nonce,
                                byte [] salt

                                )
  {
    // ISO 7816 header of class, instruction, P1, P2 and Lc; Lc is filled in below with the data
    // length.
    byte [] header = {0, 0x10, 1,0,0};
    
    // 0xA5 is 165 data bytes, laid out as the nonce digest, a zero delimiter, the encrypted block
    // and then the salt.
    int length = 0xA5;

    header[4] = (byte)length;
    byte [] data = new byte[length];
    byte [] witness = sha1.digest(nonce);
    int offset = 0;
    System.arraycopy(witness,0, data, offset, witness.length);
    offset += witness.length;
    data[offset] = 0; // delim
    offset++;

    // The 16 nonce bytes plus a zero delimiter form a 17-byte plaintext. offset is left at their
    // start, so the ciphertext written below replaces them.
    System.arraycopy(nonce, 0, data, offset, 16);
    data[offset+16] = 0; // delim

    try {
      // localKey is length-prefixed: one length byte, the modulus, one length byte, then the
      // exponent.
      int size = (localKey[0] & 0xFF);
      int off = 1;
      BigInteger modulus = makeBigInt(localKey, off, size); // made positive by makeBigInt
      off += size;
      size = (localKey[off] & 0xff);
      off++;
      BigInteger exponent = makeBigInt(localKey,off,size);
      
      RawRSAPublicKey key = new RawRSAPublicKey(modulus, 
                                                exponent);

      // Hands pkcs1Pad the 17 bytes at offset and a block size of 127.
      byte [] padmesg = pkcs1Pad(data,offset,17,127);
      m_ciph.initEncrypt(key);
      System.out.println("reported block size: " + m_ciph.getInputBlockSize());
      Utility.printByteArray("padded message: " + padmesg.length, padmesg);
      byte [] encmesg = m_ciph.doFinal(padmesg);
      System.arraycopy(encmesg, 0, data, offset, encmesg.length);
      offset+=encmesg.length;
      System.arraycopy(salt, 0, data, offset, salt.length);
      
      
      // Capacity covers the header, the data and one trailing Le byte of 20, the expected response
      // length.
      CommandAPDU cmd = new CommandAPDU(header.length + data.length + 1);
      
      cmd.append(header);
      cmd.append(data);
      cmd.append((byte)20);

      ResponseAPDU resp  = send(cmd);

      if ((resp.sw()) != 0x9000) {
        System.out.println("Error status word on challenge: " + Integer.toHexString(resp.sw()));
        return null;
      }

      return chopStatusWord(resp.getBuffer());
      
    } catch (Exception e) {
      System.err.println("exception in challenge: " + e.getMessage());
      e.printStackTrace();
      return null;
    }
    
  }


  public boolean verifyAuthResp (byte [] buffer,
                                 String user,
                                 String password,
                                 byte [] salt,
                                 byte [] nonce)
  {
    // Computes the password hash as sha1 over the password bytes followed by the salt.
    sha1.update(password.getBytes());
    byte [] password_hash = sha1.digest(salt);
    // The nonce serves as the HMAC key, so the expected reply changes with every challenge.
    try {
      ((Parameterized)hmac_sha1).setParameter("key", nonce);
    } catch ( Exception e) {
      System.err.println("could not set key for hmac sha: " + e.getMessage());
      e.printStackTrace();
      return false;
    }
    hmac_sha1.update(user.getBytes());
    byte [] computed = hmac_sha1.digest(password_hash);
    // Compares only the first computed.length bytes of buffer, and treats a zero result as a
    // match.
    if(Utility.arrayCompare(buffer,0,computed,0,computed.length)==0)
      return true;
    else
      return false;
  }

}

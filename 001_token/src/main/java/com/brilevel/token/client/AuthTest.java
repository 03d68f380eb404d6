/*
 * Computes an HMAC-SHA-1 of argv[1], keyed with argv[0], from the command line. Both strings are
 * turned into bytes by Client.stringToByteArray, and the key and result are printed.
 */
package com.brilevel.token.client;

import cryptix.provider.Cryptix;

import java.security.MessageDigest;
import xjava.security.Parameterized;
import java.security.Security;

public class AuthTest {


  public static void main(String[] argv) {
    // Cryptix is put at position 1 so that the "HMAC-SHA-1" lookup below finds it first.
    Security.insertProviderAt(new Cryptix(), 1);
    MessageDigest hmac_sha1 = null;

    //argv[0] is key.
    //argv[1] is data to hmac

    try {
      hmac_sha1 = MessageDigest.getInstance("HMAC-SHA-1");

      // With fewer than two arguments this throws ArrayIndexOutOfBoundsException, which the catch
      // reports as a key failure.
      byte[] key = Client.stringToByteArray(argv[0]);
      Utility.printByteArray("key", key);
     System.out.println("input: " + argv[1]);

     ((Parameterized)hmac_sha1).setParameter("key", key);
     byte[] hmac = hmac_sha1.digest(Client.stringToByteArray(argv[1]));
     Utility.printByteArray("hmac: ", hmac);
   }
   catch (Exception e) {
     System.err.println("could not set key for hmac sha: " + e.getMessage());
     e.printStackTrace();
   }
  }
}

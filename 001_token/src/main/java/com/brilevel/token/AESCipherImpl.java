/*
 * Wraps one AES cipher object and one 256-bit AES key for CBC encryption and decryption without
 * padding, so input lengths must be whole 16-byte blocks. The key lives in memory cleared on
 * deselect, so init must load it again before encryptCBC or decryptCBC after each deselect.
 */
package com.brilevel.token;

import javacard.security.AESKey;
import javacard.security.KeyBuilder;
import javacardx.crypto.Cipher;

/**
 * AES-256 in CBC mode for the CC channel of SecureApplet.
 */
public class AESCipherImpl {

    private Cipher cipher;
    private AESKey key;

    public AESCipherImpl() {
        cipher = Cipher.getInstance(Cipher.ALG_AES_BLOCK_128_CBC_NOPAD, false);
        key = (AESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_AES_TRANSIENT_DESELECT,
                KeyBuilder.LENGTH_AES_256, false);
    }

    /** Load the 32-byte key at keyOff. */
    void init(byte[] keyData, short keyOff) {
        key.setKey(keyData, keyOff);
    }

    short encryptCBC(byte[] in, short inOff, short len, byte[] iv, short ivOff,
            byte[] out, short outOff) {
        // Each call starts its own CBC chain from the caller's 16-byte IV.
        cipher.init(key, Cipher.MODE_ENCRYPT, iv, ivOff, (short) 16);
        return cipher.doFinal(in, inOff, len, out, outOff);
    }

    short decryptCBC(byte[] in, short inOff, short len, byte[] iv, short ivOff,
            byte[] out, short outOff) {
        cipher.init(key, Cipher.MODE_DECRYPT, iv, ivOff, (short) 16);
        return cipher.doFinal(in, inOff, len, out, outOff);
    }
}

/*
 * Supplies the cryptography shared by the token applets: card-wide manufacturing data and
 * certificate checks, RSA key encoding, HMAC-SHA1, two-slot key sets and three channels. The
 * public key handshake (createPkInitUpdate, receivePkInitUpdate, createPkExtAuth,
 * receivePkExtAuth) exchanges RSA-encrypted nonces and calls pkSession to fill the 3DES session
 * and MAC keys. wrap, the DES unwrap, macwrap and verifyApduMac then use those keys, chaining each
 * MAC through prev. The host channel runs initializeUpdateAES and then externalAuthenticateAES,
 * which derives the AES and HMAC session keys. After that, ccWrap and the CC unwrap use
 * sessionKey, macSessKey, previousMAC and seqNumber, advancing the last two on each message.
 */
package com.brilevel.token;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;
import javacard.framework.Util;
import javacard.security.DESKey;
import javacard.security.DHPrivateKey;
import javacard.security.KeyAgreement;
import javacard.security.KeyBuilder;
import javacard.security.KeyPair;
import javacard.security.MessageDigest;
import javacard.security.RSAPrivateKey;
import javacard.security.RSAPublicKey;
import javacard.security.RandomData;
import javacard.security.Signature;
import javacardx.crypto.Cipher;

/**
 * Base class of the token applets. Holds the manufacturing data (cert info,
 * issuer key and certificate), the RSA helpers and the three secure
 * channels: the AES channel with a host (CC), the DES token session between
 * two cards and the public key handshake that opens it.
 */
public abstract class SecureApplet extends Applet {

    /** 1024-bit MODP prime (RFC 2409 group 2) with a leading zero byte. */
    public static final byte[] DH_PRIME = {
        (byte)0x00, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
        (byte)0xFF, (byte)0xC9, (byte)0x0F, (byte)0xDA, (byte)0xA2, (byte)0x21, (byte)0x68, (byte)0xC2,
        (byte)0x34, (byte)0xC4, (byte)0xC6, (byte)0x62, (byte)0x8B, (byte)0x80, (byte)0xDC, (byte)0x1C,
        (byte)0xD1, (byte)0x29, (byte)0x02, (byte)0x4E, (byte)0x08, (byte)0x8A, (byte)0x67, (byte)0xCC,
        (byte)0x74, (byte)0x02, (byte)0x0B, (byte)0xBE, (byte)0xA6, (byte)0x3B, (byte)0x13, (byte)0x9B,
        (byte)0x22, (byte)0x51, (byte)0x4A, (byte)0x08, (byte)0x79, (byte)0x8E, (byte)0x34, (byte)0x04,
        (byte)0xDD, (byte)0xEF, (byte)0x95, (byte)0x19, (byte)0xB3, (byte)0xCD, (byte)0x3A, (byte)0x43,
        (byte)0x1B, (byte)0x30, (byte)0x2B, (byte)0x0A, (byte)0x6D, (byte)0xF2, (byte)0x5F, (byte)0x14,
        (byte)0x37, (byte)0x4F, (byte)0xE1, (byte)0x35, (byte)0x6D, (byte)0x6D, (byte)0x51, (byte)0xC2,
        (byte)0x45, (byte)0xE4, (byte)0x85, (byte)0xB5, (byte)0x76, (byte)0x62, (byte)0x5E, (byte)0x7E,
        (byte)0xC6, (byte)0xF4, (byte)0x4C, (byte)0x42, (byte)0xE9, (byte)0xA6, (byte)0x37, (byte)0xED,
        (byte)0x6B, (byte)0x0B, (byte)0xFF, (byte)0x5C, (byte)0xB6, (byte)0xF4, (byte)0x06, (byte)0xB7,
        (byte)0xED, (byte)0xEE, (byte)0x38, (byte)0x6B, (byte)0xFB, (byte)0x5A, (byte)0x89, (byte)0x9F,
        (byte)0xA5, (byte)0xAE, (byte)0x9F, (byte)0x24, (byte)0x11, (byte)0x7C, (byte)0x4B, (byte)0x1F,
        (byte)0xE6, (byte)0x49, (byte)0x28, (byte)0x66, (byte)0x51, (byte)0xEC, (byte)0xE6, (byte)0x53,
        (byte)0x81, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
        (byte)0xFF,    };
    /**
     * Generator loaded into the lazily built DH key; initializeUpdateAES raises it to the card's
     * random 20-byte exponent to produce g^b.
     */
    public static final byte[] DH_GENERATOR = {0x02};
    /** 768-bit MODP prime (RFC 2409 group 1). */
    public static final byte[] DH_PRIME_768 = {
        (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,
        (byte)0xC9, (byte)0x0F, (byte)0xDA, (byte)0xA2, (byte)0x21, (byte)0x68, (byte)0xC2, (byte)0x34,
        (byte)0xC4, (byte)0xC6, (byte)0x62, (byte)0x8B, (byte)0x80, (byte)0xDC, (byte)0x1C, (byte)0xD1,
        (byte)0x29, (byte)0x02, (byte)0x4E, (byte)0x08, (byte)0x8A, (byte)0x67, (byte)0xCC, (byte)0x74,
        (byte)0x02, (byte)0x0B, (byte)0xBE, (byte)0xA6, (byte)0x3B, (byte)0x13, (byte)0x9B, (byte)0x22,
        (byte)0x51, (byte)0x4A, (byte)0x08, (byte)0x79, (byte)0x8E, (byte)0x34, (byte)0x04, (byte)0xDD,
        (byte)0xEF, (byte)0x95, (byte)0x19, (byte)0xB3, (byte)0xCD, (byte)0x3A, (byte)0x43, (byte)0x1B,
        (byte)0x30, (byte)0x2B, (byte)0x0A, (byte)0x6D, (byte)0xF2, (byte)0x5F, (byte)0x14, (byte)0x37,
        (byte)0x4F, (byte)0xE1, (byte)0x35, (byte)0x6D, (byte)0x6D, (byte)0x51, (byte)0xC2, (byte)0x45,
        (byte)0xE4, (byte)0x85, (byte)0xB5, (byte)0x76, (byte)0x62, (byte)0x5E, (byte)0x7E, (byte)0xC6,
        (byte)0xF4, (byte)0x4C, (byte)0x42, (byte)0xE9, (byte)0xA6, (byte)0x3A, (byte)0x36, (byte)0x20,
        (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF,    };
    /** MAC padding of the DES token session. */
    public static final byte[] PAD = {(byte) 0x80, 0, 0, 0, 0, 0, 0, 0};
    /** [len] CLA INS P1 P2 Lc of an authorization sent to the ITKN. */
    static final byte[] HEADER_AUTH = {0, 0x04, 0x12, 0x02, 0, 0};

    /** Manufacturing string, [len][text], shared card-wide. */
    public static byte[] manuString = new byte[128];
    /**
     * Static, so every applet instance shares one SHA-1 object, created by whichever constructor
     * runs first; each user resets it or finishes with doFinal, so no digest state carries between
     * calls.
     */
    public static MessageDigest md;

    /** [0x10][16-byte token id][0x01][applet type][0x02][2 version bytes] */
    protected byte[] certInfo;
    /**
     * Issuer key that verifyBrilevelCert checks every certificate signature against; it must be
     * loaded before any certificate can pass.
     */
    protected RSAPublicKey brilevelPubKey;
    /** [0x80][signature by the issuer over authPub || certInfo] */
    protected byte[] brilevelCert;

    // CC channel (Internal only)
    protected ReceiverSessionStateMachine sessionState;
    protected byte[] derivedSessionData;
    protected byte[] sessionKey;
    protected byte[] macSessKey;
    /**
     * Last 16-byte ciphertext block of the latest CC command or response; it is the CBC IV of the
     * next one, so both sides must process messages in the same order.
     */
    protected byte[] previousMAC;
    /**
     * One-byte CC counter: unwrap requires the command's seq byte to equal it, and both unwrap and
     * ccWrap advance it, so it wraps every 256 messages.
     */
    protected byte[] seqNumber;
    protected byte secLevel;
    protected byte[] aks;
    protected short aksOffset;
    protected byte keySetVersion;
    protected short usingAksOffset;

    protected Cipher rsa;
    protected AESCipherImpl aescipher;

    private RandomData random;
    private Signature rsaSig;
    private Cipher rsaPkcs;
    private Cipher desEcb;
    private Cipher desCbc;
    private DESKey desKey;
    private KeyAgreement dh;
    private DHPrivateKey dhKey;
    /**
     * Transient DES scratch: bytes 0..8 are the running CBC-MAC block, bytes 8..16 hold a computed
     * or received MAC for comparison.
     */
    private byte[] blk;
    /**
     * Transient 128-byte staging area for exponents, which limits setFullExponent to keys of at
     * most 1024 bits.
     */
    private byte[] expBuf;

    protected SecureApplet(byte appletType) {
        random = RandomData.getInstance(RandomData.ALG_SECURE_RANDOM);
        // Only the first constructed instance creates the shared digest; later instances reuse it.
        if (md == null) {
            md = MessageDigest.getInstance(MessageDigest.ALG_SHA, false);
        }
        rsaSig = Signature.getInstance(Signature.ALG_RSA_SHA_PKCS1, false);
        rsaPkcs = Cipher.getInstance(Cipher.ALG_RSA_PKCS1, false);
        rsa = Cipher.getInstance(Cipher.ALG_RSA_NOPAD, false);
        desEcb = Cipher.getInstance(Cipher.ALG_DES_ECB_NOPAD, false);
        desCbc = Cipher.getInstance(Cipher.ALG_DES_CBC_NOPAD, false);
        desKey = (DESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DES_TRANSIENT_DESELECT,
                KeyBuilder.LENGTH_DES3_2KEY, false);
        // blk and expBuf are cleared on deselect, so no MAC or exponent bytes outlive the
        // selection.
        blk = JCSystem.makeTransientByteArray((short) 16, JCSystem.CLEAR_ON_DESELECT);
        expBuf = JCSystem.makeTransientByteArray((short) 128, JCSystem.CLEAR_ON_DESELECT);

        brilevelPubKey = (RSAPublicKey) KeyBuilder.buildKey(KeyBuilder.TYPE_RSA_PUBLIC,
                KeyBuilder.LENGTH_RSA_1024, false);
        brilevelCert = new byte[129];
        seqNumber = new byte[1];

        // Fixed 22-byte layout: tag 0x10 and the 16-byte id at 0..17, tag 0x01 and the applet type
        // at 17..19, tag 0x02 and two version bytes at 19..22; verifyBrilevelCert reads the type
        // back 4 bytes from the end.
        certInfo = new byte[22];
        certInfo[0] = 0x10;
        // The random source is created first in the constructor so this draw can use it; each
        // instance gets its own token id.
        getRandom(certInfo, (short) 1, (short) 16);
        certInfo[17] = 0x01;
        certInfo[18] = appletType;
        certInfo[19] = 0x02;
        certInfo[20] = 0x01;
        certInfo[21] = 0x00;
    }

    /*-----------------------------------------------------------------
     * Applet plumbing
     */

    public boolean select() {
        // Each selection starts with the CC channel closed, so a host must repeat the handshake
        // after any reselect.
        resetSession();
        return true;
    }

    public void deselect() {
        resetSession();
    }

    /**
     * Answers only the SELECT that chose this applet; any other SELECT routed here fails with
     * 6A82.
     */
    void processSelect(APDU apdu) {
        if (selectingApplet()) {
            return;
        }
        ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
    }

    void getStatus(APDU apdu) {
        // The command data is received first; getStatus(byte[], short) then writes the reply from
        // offset 0 of the same buffer, overwriting the command.
        apdu.setIncomingAndReceive();
        short len = getStatus(apdu.getBuffer(), (short) 0);
        apdu.setOutgoingAndSend((short) 0, len);
    }

    /** Writes the status selected by P1 at offset; returns its length. */
    abstract short getStatus(byte[] buffer, short offset);

    /**
     * Called by the DES unwrap before it rejects a bad command.
     */
    protected abstract void resetTokenSession();

    /**
     * Debug reset: the applets clear their own data; the CC session stays open, since BoxInitApplet
     * reads the last DRTKN signature of an ITKN replacement (INS 46, state SHARING) in the session
     * opened before the ITKN's debug reset.
     */
    void debugReset() {
    }

    /** Reset the CC channel. */
    void resetSession() {
        // sessionState may still be null if a subclass has not created it.
        if (sessionState != null) {
            sessionState.reset();
        }
        // derivedSessionData acts as the marker for the CC key arrays: once it is allocated,
        // sessionKey, macSessKey and previousMAC are assumed allocated too and are zeroed.
        if (derivedSessionData != null) {
            Util.arrayFillNonAtomic(derivedSessionData, (short) 0, (short) derivedSessionData.length, (byte) 0);
            Util.arrayFillNonAtomic(sessionKey, (short) 0, (short) sessionKey.length, (byte) 0);
            Util.arrayFillNonAtomic(macSessKey, (short) 0, (short) macSessKey.length, (byte) 0);
            Util.arrayFillNonAtomic(previousMAC, (short) 0, (short) previousMAC.length, (byte) 0);
        }
        seqNumber[0] = 0;
    }

    /*-----------------------------------------------------------------
     * Manufacturing data and key encodings
     */

    short sendCertInfo(byte[] buffer, short offset) {
        // The buffer needs 22 free bytes from offset.
        Util.arrayCopyNonAtomic(certInfo, (short) 0, buffer, offset, (short) 22);
        return 22;
    }

    short sendCert(byte[] buffer, short offset) {
        Util.arrayCopyNonAtomic(brilevelCert, (short) 0, buffer, offset, (short) 129);
        return 129;
    }

    /** [modLen][modulus][expLen][exponent] */
    short sendPub(RSAPublicKey key, byte[] buffer, short offset) {
        // The modulus is written one byte in so that its length can be stored before it; a
        // 1024-bit key gives 128, stored as a signed byte and read back with 0xff.
        short len = key.getModulus(buffer, (short) (offset + 1));
        buffer[offset] = (byte) len;
        short eOff = (short) (offset + 1 + len);
        buffer[eOff] = (byte) key.getExponent(buffer, (short) (eOff + 1));
        // Length of the whole encoding, e.g. a 128-byte modulus and 3-byte exponent give 1 + 128 +
        // 1 + 3 = 133.
        return (short) (eOff + 1 + (short) (0xff & buffer[eOff]) - offset);
    }

    short receivePub(byte[] buffer, short offset, RSAPublicKey key) {
        // Length bytes are masked with 0xff, so 0x80 reads as 128, not -128; the return value
        // equals sendPub's for the same encoding, letting callers step past the key to the next
        // field.
        short len = (short) (0xff & buffer[offset]);
        key.setModulus(buffer, (short) (offset + 1), len);
        short eOff = (short) (offset + 1 + len);
        key.setExponent(buffer, (short) (eOff + 1), (short) (0xff & buffer[eOff]));
        return (short) (eOff + 1 + (short) (0xff & buffer[eOff]) - offset);
    }

    /** [len][exponent], or [len][modulus] */
    short sendPriv(RSAPrivateKey key, byte[] buffer, short offset, boolean modulus) {
        short len;
        if (modulus) {
            len = key.getModulus(buffer, (short) (offset + 1));
        } else {
            len = key.getExponent(buffer, (short) (offset + 1));
        }
        buffer[offset] = (byte) len;
        // Length plus its prefix byte, e.g. 129 for a 128-byte modulus.
        return (short) (len + 1);
    }

    /** modulus: set the modulus from a public key encoding; else the exponent from [len][exponent]. */
    void receivePriv(byte[] buffer, short offset, RSAPrivateKey key, boolean modulus) {
        short len = (short) (0xff & buffer[offset]);
        if (modulus) {
            key.setModulus(buffer, (short) (offset + 1), len);
        } else {
            setFullExponent(key, buffer, (short) (offset + 1), len);
        }
    }

    /**
     * The exponent goes in at the key's full length, zero-led: jcardsim keeps a key's longer
     * buffer for a shorter exponent and then reads its stale last byte too. src may be expBuf.
     */
    private void setFullExponent(RSAPrivateKey key, byte[] src, short offset, short len) {
        // Key size in bytes, 128 for a 1024-bit key; the exponent is right-aligned in that width,
        // e.g. a 127-byte exponent lands at expBuf[1..128) after one zero byte.
        short size = (short) (key.getSize() / 8);
        // Copy before the zero fill: when src is expBuf itself, filling first would wipe the
        // exponent's leading bytes.
        Util.arrayCopyNonAtomic(src, offset, expBuf, (short) (size - len), len);
        Util.arrayFillNonAtomic(expBuf, (short) 0, (short) (size - len), (byte) 0);
        key.setExponent(expBuf, (short) 0, size);
    }

    void createKeyPair(KeyPair kp, byte[] scratch1, byte[] scratch2) {
        kp.genKeyPair();
        // A pair made again keeps its private key's buffer in jcardsim, so its exponent goes in
        // again as a received one does.
        RSAPrivateKey key = (RSAPrivateKey) kp.getPrivate();
        // getExponent writes the generated exponent to expBuf from 0 and returns its length, which
        // setFullExponent then moves to the right end of the key width.
        setFullExponent(key, expBuf, (short) 0, key.getExponent(expBuf, (short) 0));
    }

    void getRandom(byte[] buffer, short offset, short len) {
        random.generateData(buffer, offset, len);
    }

    void setRandom(byte[] buffer, short offset, short len) {
        random.setSeed(buffer, offset, len);
    }

    void zeroVolatile(byte[] buffer, short offset, short len) {
        Util.arrayFillNonAtomic(buffer, offset, len, (byte) 0);
    }

    /*-----------------------------------------------------------------
     * RSA
     */

    /** RSA SHA-1 PKCS#1 signature; returns its length. */
    short asymSign(byte[] data, short dOff, short dLen, byte[] sig, short sOff,
            RSAPrivateKey key, byte[] temp, short tOff, short tLen) {
        // SHA-1 with PKCS#1 padding; the signature is as long as the key modulus, 128 bytes for
        // 1024-bit keys.
        rsaSig.init(key, Signature.MODE_SIGN);
        return rsaSig.sign(data, dOff, dLen, sig, sOff);
    }

    boolean asymSignVerify(byte[] data, short dOff, short dLen, byte[] sig, short sOff, short sLen,
            RSAPublicKey key, byte[] temp, short tOff, short tLen) {
        rsaSig.init(key, Signature.MODE_VERIFY);
        return rsaSig.verify(data, dOff, dLen, sig, sOff, sLen);
    }

    /**
     * Verify an issuer certificate over pub || certInfo. Returns the applet
     * type of the certificate (and loads the key into out), or 0xFF.
     */
    byte verifyBrilevelCert(byte[] data, short dOff, short dLen, byte[] sig, short sOff, short sLen,
            RSAPublicKey out, byte[] temp, short tOff, short tLen) {
        // A signature mismatch returns 0xFF before out is touched, so out keeps its old value on
        // failure.
        if (!asymSignVerify(data, dOff, dLen, sig, sOff, sLen, brilevelPubKey, temp, tOff, tLen)) {
            return (byte) 0xFF;
        }
        if (out != null) {
            // The signed data starts with the subject's public key in sendPub format, so it is
            // loaded straight from dOff.
            receivePub(data, dOff, out);
        }
        // certInfo closes the signed data, so the applet type sits 4 bytes before its end (index
        // 18 of 22).
        return data[(short) (dOff + dLen - 4)];
    }

    /** PKCS#1 encryption in place; returns the growth of the data. */
    short rsaEncrypt(byte[] buffer, short offset, short len, RSAPublicKey key,
            byte[] temp, short tOff, short tLen) {
        rsaPkcs.init(key, Cipher.MODE_ENCRYPT);
        // Ciphertext goes to temp and is copied back over the input, so buffer must have room for
        // the full result; e.g. 16 plaintext bytes under a 1024-bit key become 128 and the method
        // returns 112.
        short out = rsaPkcs.doFinal(buffer, offset, len, temp, tOff);
        Util.arrayCopyNonAtomic(temp, tOff, buffer, offset, out);
        return (short) (out - len);
    }

    /** PKCS#1 decryption in place; returns the plaintext length. */
    short rsaDecrypt(byte[] buffer, short offset, short len, RSAPrivateKey key,
            byte[] temp, short tOff, short tLen) {
        rsaPkcs.init(key, Cipher.MODE_DECRYPT);
        // The plaintext is copied to offset; the ciphertext bytes past its end stay in buffer.
        short out = rsaPkcs.doFinal(buffer, offset, len, temp, tOff);
        Util.arrayCopyNonAtomic(temp, tOff, buffer, offset, out);
        return out;
    }

    /*-----------------------------------------------------------------
     * HMAC-SHA1 (RFC 2104); temp needs 84 bytes.
     */

    short hmac(byte[] key, short kOff, short kLen, byte[] data, short dOff, short dLen,
            byte[] out, short oOff, byte[] temp, short tOff, short tLen) {
        short i;
        // Inner pad: the key is zero-extended to the 64-byte SHA-1 block and XORed with 0x36; only
        // the first 64 key bytes are used.
        for (i = 0; i < 64; i++) {
            temp[(short) (tOff + i)] = (byte) ((i < kLen ? key[(short) (kOff + i)] : 0) ^ 0x36);
        }
        md.reset();
        md.update(temp, tOff, (short) 64);
        // doFinal writes the inner hash to temp[tOff+64..+84) and resets the digest for the outer
        // pass.
        md.doFinal(data, dOff, dLen, temp, (short) (tOff + 64));
        for (i = 0; i < 64; i++) {
            // XOR with 0x36 ^ 0x5c turns the inner pad block into the outer pad block in place,
            // without reading the key again.
            temp[(short) (tOff + i)] ^= (byte) (0x36 ^ 0x5c);
        }
        md.update(temp, tOff, (short) 64);
        // Outer hash over the pad block and the 20-byte inner hash; returns 20, the SHA-1 length.
        return md.doFinal(temp, (short) (tOff + 64), (short) 20, out, oOff);
    }

    /*-----------------------------------------------------------------
     * Key sets: two slots in one array
     */

    short incrementAksOffset(byte[] keys, short offset, short slotLen) {
        // Steps to the next slot and wraps at the array end, e.g. with slotLen 80 in a 160-byte
        // array, offset 0 gives 80 and 80 gives 0.
        return (short) ((short) (offset + slotLen) % (short) keys.length);
    }

    /** Fill the other slot with a new random key; return its offset. */
    short newAKS(byte[] keys, short offset, short slotLen) {
        // The new key goes into the following slot while the current offset stays unchanged, so
        // the old key remains usable until commitAKS.
        short next = incrementAksOffset(keys, offset, slotLen);
        getRandom(keys, next, slotLen);
        return next;
    }

    /** Make the other slot current. */
    short commitAKS(byte[] keys, short offset, short slotLen) {
        // Returns the same offset newAKS filled; the caller must store it to switch keys.
        return incrementAksOffset(keys, offset, slotLen);
    }

    /** Copy keyLen key bytes; return the version byte that follows them. */
    byte receiveAKS(byte[] src, short offset, byte[] keys, short keyOff, short keyLen) {
        // Util.arrayCopy is atomic, so the key is written whole or not at all; the version byte
        // must follow the key directly in src.
        Util.arrayCopy(src, offset, keys, keyOff, keyLen);
        return src[(short) (offset + keyLen)];
    }

    /*-----------------------------------------------------------------
     * DES token session (OP style C-MAC and C-DECRYPTION, 2-key 3DES)
     */

    /** Append 80 00.. up to the next multiple of 8; return the pad length. */
    short padForMAC(byte[] buffer, short offset, short len) {
        // Always adds 1 to 8 bytes: len 13 gives 80 00 00, len 16 gives a full 8-byte block;
        // buffer needs that room after the data.
        short p = (short) (8 - (short) (len % 8));
        Util.arrayCopyNonAtomic(PAD, (short) 0, buffer, (short) (offset + len), p);
        return p;
    }

    /** 3DES CBC-MAC over padded data with the given ICV (null = zero). */
    void macBuffer(byte[] data, short offset, short len, byte[] icv, short icvOff,
            byte[] key, byte[] out, short outOff) {
        // desKey is shared by MAC, encryption and session derivation, so the 16-byte key is loaded
        // on every call.
        desKey.setKey(key, (short) 0);
        desEcb.init(desKey, Cipher.MODE_ENCRYPT);
        if (icv == null) {
            Util.arrayFillNonAtomic(blk, (short) 0, (short) 8, (byte) 0);
        } else {
            // The ICV is copied into blk first, so out may be the same array as icv, as wrap does
            // with prev.
            Util.arrayCopyNonAtomic(icv, icvOff, blk, (short) 0, (short) 8);
        }
        // Full 3DES on every block: each 8-byte block is XORed into the running value and
        // encrypted, so len must be a multiple of 8.
        for (short i = 0; i < len; i += 8) {
            for (short j = 0; j < 8; j++) {
                blk[j] ^= data[(short) (offset + i + j)];
            }
            desEcb.doFinal(blk, (short) 0, (short) 8, blk, (short) 0);
        }
        Util.arrayCopyNonAtomic(blk, (short) 0, out, outOff, (short) 8);
    }

    boolean macVerify(byte[] data, short offset, short len, byte[] key, byte[] mac, short macOff) {
        // The MAC, computed with a zero ICV, goes to blk[8..16), leaving blk[0..8) as the working
        // block.
        macBuffer(data, offset, len, null, (short) 0, key, blk, (short) 8);
        return Util.arrayCompare(blk, (short) 8, mac, macOff, (short) 8) == 0;
    }

    /** Session key = 3DES-ECB(key, card challenge / host challenge mix). */
    void createSession(byte[] key, short kOff, byte[] div, short dOff, byte[] chal, short cOff,
            byte[] derived, short drOff, byte[] sess, short sOff) {
        // Bytes 0..4 of derived take challenge bytes 4..8, and bytes 8..12 take challenge bytes
        // 0..4; bytes 4..8 and 12..16 are not written here and must already hold the caller's
        // values.
        Util.arrayCopyNonAtomic(chal, (short) (cOff + 4), derived, drOff, (short) 4);
        Util.arrayCopyNonAtomic(chal, cOff, derived, (short) (drOff + 8), (short) 4);
        desKey.setKey(key, kOff);
        desEcb.init(desKey, Cipher.MODE_ENCRYPT);
        // One 16-byte ECB encryption under key[kOff..+16) yields the 16-byte session key.
        desEcb.doFinal(derived, drOff, (short) 16, sess, sOff);
    }

    /**
     * MAC then encrypt CLA INS P1 P2 Lc data at offset into
     * CLA INS P1 P2 Lc' enc(Lc data pad) MAC; returns the growth.
     */
    short wrap(byte[] buffer, short offset, short len, byte[] sess, byte[] mac, byte[] prev) {
        short lcOff = (short) (offset + 4);
        // Lc grows by 8 before MACing, so the MAC covers the Lc the receiver sees after
        // decryption.
        buffer[lcOff] += 8;
        short p = padForMAC(buffer, offset, len);
        // The MAC chains from prev and is written back to prev, making it the ICV of the next
        // command.
        macBuffer(buffer, offset, (short) (len + p), prev, (short) 0, mac, prev, (short) 0);
        short encLen = (short) (len - 4);
        // The encryption pad starts at the same byte as the MAC pad (lcOff + encLen = offset +
        // len); when Lc and data already fill whole blocks, no pad is added.
        if ((short) (encLen % 8) != 0) {
            encLen += padForMAC(buffer, lcOff, encLen);
        }
        desKey.setKey(sess, (short) 0);
        desCbc.init(desKey, Cipher.MODE_ENCRYPT);
        // In-place CBC; no IV is passed, so the chain starts from zeros.
        desCbc.doFinal(buffer, lcOff, encLen, buffer, lcOff);
        // The ciphertext moves one byte right to make room for the outer Lc; Util.arrayCopy
        // handles the overlap.
        Util.arrayCopy(buffer, lcOff, buffer, (short) (lcOff + 1), encLen);
        buffer[lcOff] = (byte) (encLen + 8);
        Util.arrayCopyNonAtomic(prev, (short) 0, buffer, (short) (lcOff + 1 + encLen), (short) 8);
        // Example: header plus 11 data bytes (len 16) gives encLen 12 padded to 16 and a new frame
        // of 5 + 16 + 8 = 29 bytes, so growth is 13.
        return (short) (5 + encLen + 8 - len);
    }

    /**
     * Receive, decrypt and check a wrapped command. Returns the APDU buffer
     * with the plaintext length at 4 and the plaintext at 5.
     */
    byte[] unwrap(APDU apdu, byte[] sess, byte[] mac, byte[] prev) {
        apdu.setIncomingAndReceive();
        byte[] buffer = apdu.getBuffer();
        // The outer Lc holds ciphertext plus the 8-byte MAC, e.g. Lc 24 means 16 ciphertext bytes;
        // empty or partial-block ciphertext is rejected.
        short encLen = (short) ((short) (0xff & buffer[4]) - 8);
        if (encLen <= 0 || (short) (encLen % 8) != 0) {
            unwrapFailed();
        }
        // The received MAC is saved first because the plaintext shift and MAC padding below can
        // overwrite it.
        Util.arrayCopyNonAtomic(buffer, (short) (5 + encLen), blk, (short) 8, (short) 8);
        desKey.setKey(sess, (short) 0);
        desCbc.init(desKey, Cipher.MODE_DECRYPT);
        desCbc.doFinal(buffer, (short) 5, encLen, buffer, (short) 5);
        // The first plaintext byte is the inner Lc, which the sender raised by 8; the resulting
        // data length must fit in the decrypted bytes after that byte.
        short dataLen = (short) ((short) (0xff & buffer[5]) - 8);
        if (dataLen < 0 || (short) (dataLen + 1) > encLen) {
            unwrapFailed();
        }
        // Rebuilds CLA INS P1 P2 Lc data as the sender MACed it: the inner Lc goes back into the
        // header and the data moves down one byte.
        buffer[4] = buffer[5];
        Util.arrayCopy(buffer, (short) 6, buffer, (short) 5, dataLen);
        short len = (short) (5 + dataLen);
        len += padForMAC(buffer, (short) 0, len);
        // The saved MAC is placed after the padded plaintext and compared with the MAC computed
        // from prev.
        Util.arrayCopyNonAtomic(blk, (short) 8, buffer, len, (short) 8);
        macBuffer(buffer, (short) 0, len, prev, (short) 0, mac, blk, (short) 0);
        if (Util.arrayCompare(blk, (short) 0, buffer, len, (short) 8) != 0) {
            unwrapFailed();
        }
        // prev advances only after the MAC has been verified.
        Util.arrayCopyNonAtomic(blk, (short) 0, prev, (short) 0, (short) 8);
        // Lc now holds the plain data length, e.g. 11 for inner Lc 19.
        buffer[4] = (byte) dataLen;
        return buffer;
    }

    private void unwrapFailed() {
        // throwIt does not return, so every caller stops at its failed check.
        resetTokenSession();
        ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
    }

    /** C-MAC only: append the MAC of CLA INS P1 P2 Lc' data; returns 8. */
    short macwrap(byte[] buffer, short offset, short len, byte[] mac, byte[] prev) {
        // As in wrap, Lc counts the MAC before MACing; the MAC then overwrites the padding at
        // offset + len, and prev keeps it as the next ICV.
        buffer[(short) (offset + 4)] += 8;
        short p = padForMAC(buffer, offset, len);
        macBuffer(buffer, offset, (short) (len + p), prev, (short) 0, mac, prev, (short) 0);
        Util.arrayCopyNonAtomic(prev, (short) 0, buffer, (short) (offset + len), (short) 8);
        return 8;
    }

    boolean verifyApduMac(byte[] buffer, byte[] mac, byte[] prev) {
        // Lc includes the 8 trailing MAC bytes, so len is header plus data; the header Lc is left
        // as received because the sender MACed that value.
        short len = (short) (5 + (short) (0xff & buffer[4]) - 8);
        // The received MAC is saved to blk[8..16) because the padding overwrites it.
        Util.arrayCopyNonAtomic(buffer, len, blk, (short) 8, (short) 8);
        short p = padForMAC(buffer, (short) 0, len);
        macBuffer(buffer, (short) 0, (short) (len + p), prev, (short) 0, mac, blk, (short) 0);
        if (Util.arrayCompare(blk, (short) 0, blk, (short) 8, (short) 8) != 0) {
            return false;
        }
        // prev advances only on a match; a failed check returns false without throwing or
        // resetting.
        Util.arrayCopyNonAtomic(blk, (short) 0, prev, (short) 0, (short) 8);
        return true;
    }

    /*-----------------------------------------------------------------
     * Public key handshake that opens the token session: the initiator
     * sends RSA(peer, nI), the receiver answers RSA(peer, nI || nR), the
     * initiator returns RSA(peer, nR). Session keys from nI || nR.
     */

    short createPkInitUpdate(RSAPublicKey peer, byte ownType, byte[] buffer, byte[] derived,
            byte[] nonce, short nOff, byte[] temp, short tOff, short tLen) {
        // The 16-byte nonce is kept in nonce so that createPkExtAuth can compare it with the
        // receiver's reply.
        getRandom(nonce, nOff, (short) 16);
        Util.arrayCopyNonAtomic(nonce, nOff, buffer, (short) 6, (short) 16);
        // len is the full ciphertext length, 16 plus the growth, e.g. 128 for a 1024-bit peer key.
        short len = (short) (16 + rsaEncrypt(buffer, (short) 6, (short) 16, peer, temp, tOff, tLen));
        return pkCommand(buffer, (byte) 0x56, (byte) 0x00, ownType, len);
    }

    short receivePkInitUpdate(byte[] buffer, RSAPrivateKey own, byte ownType, RSAPublicKey peer,
            byte[] peerCreds, short credOff, byte[] derived, byte[] sess, byte[] mac, byte[] prev,
            byte[] nonceA, short aOff, byte[] nonceB, short bOff, byte[] temp, short tOff, short tLen) {
        // The command data must decrypt to exactly 16 bytes, the initiator's nonce; anything else
        // gives status 6300.
        if (rsaDecrypt(buffer, (short) 5, (short) 128, own, temp, tOff, tLen) != 16) {
            ISOException.throwIt((short) 0x6300);
        }
        Util.arrayCopyNonAtomic(buffer, (short) 5, nonceA, aOff, (short) 16);
        getRandom(nonceB, bOff, (short) 16);
        // Session keys are derived as soon as both nonces exist, so this side holds them before
        // the initiator answers.
        pkSession(nonceA, aOff, nonceB, bOff, derived, sess, mac, prev, temp, tOff);
        Util.arrayCopyNonAtomic(nonceA, aOff, buffer, (short) 6, (short) 16);
        Util.arrayCopyNonAtomic(nonceB, bOff, buffer, (short) 22, (short) 16);
        // Reply data is nI || nR at buffer[6..38), encrypted for the peer.
        short len = (short) (32 + rsaEncrypt(buffer, (short) 6, (short) 32, peer, temp, tOff, tLen));
        return pkCommand(buffer, (byte) 0x52, (byte) 0x02, ownType, len);
    }

    short createPkExtAuth(byte[] buffer, RSAPrivateKey own, byte ownType, RSAPublicKey peer,
            byte[] peerCreds, short credOff, byte[] nonce, short nOff, byte[] derived,
            byte[] sess, byte[] mac, byte[] prev, byte[] temp, short tOff, short tLen) {
        // The reply must decrypt to 32 bytes whose first 16 equal the nonce sent by
        // createPkInitUpdate; the receiver's nonce follows at buffer[21..37).
        if (rsaDecrypt(buffer, (short) 5, (short) 128, own, temp, tOff, tLen) != 32
                || Util.arrayCompare(buffer, (short) 5, nonce, nOff, (short) 16) != 0) {
            ISOException.throwIt((short) 0x6300);
        }
        pkSession(nonce, nOff, buffer, (short) 21, derived, sess, mac, prev, temp, tOff);
        // nR moves to the data position and goes back encrypted for the peer.
        Util.arrayCopyNonAtomic(buffer, (short) 21, buffer, (short) 6, (short) 16);
        short len = (short) (16 + rsaEncrypt(buffer, (short) 6, (short) 16, peer, temp, tOff, tLen));
        return pkCommand(buffer, (byte) 0x52, (byte) 0x03, ownType, len);
    }

    boolean receivePkExtAuth(byte[] buffer, RSAPrivateKey own, byte[] nonce, short nOff,
            byte[] temp, short tOff, short tLen) {
        // True only for a 16-byte plaintext equal to nonce; no keys change here.
        return rsaDecrypt(buffer, (short) 5, (short) 128, own, temp, tOff, tLen) == 16
                && Util.arrayCompare(buffer, (short) 5, nonce, nOff, (short) 16) == 0;
    }

    /** Frame [len] 00 ins p1 p2 Lc data(at 6) Le; returns the frame length. */
    private short pkCommand(byte[] buffer, byte ins, byte p1, byte p2, short dataLen) {
        // buffer[0] holds the length of the frame that follows it.
        buffer[1] = 0x00;
        buffer[2] = ins;
        buffer[3] = p1;
        buffer[4] = p2;
        buffer[5] = (byte) dataLen;
        // Le goes after the data: 0x01 for INS 52 P1 03 and 0x87 for the other two commands.
        buffer[(short) (6 + dataLen)] = (byte) (ins == 0x52 && p1 == 0x03 ? 0x01 : 0x87);
        buffer[0] = (byte) (6 + dataLen);
        // E.g. 128 data bytes give buffer[0] = 134 and a return value of 135.
        return (short) (7 + dataLen);
    }

    /** Token session keys from nI || nR: SHA-1(nI||nR||01), SHA-1(nI||nR||02). */
    private void pkSession(byte[] nI, short iOff, byte[] nR, short rOff, byte[] derived,
            byte[] sess, byte[] mac, byte[] prev, byte[] temp, short tOff) {
        // temp[tOff..+33) becomes nI || nR || counter; each hash lands at tOff+40, clear of that
        // input.
        Util.arrayCopyNonAtomic(nI, iOff, temp, tOff, (short) 16);
        Util.arrayCopyNonAtomic(nR, rOff, temp, (short) (tOff + 16), (short) 16);
        for (short i = 0; i < 16; i++) {
            // derived gets nI XOR nR, starting at index 0.
            derived[i] = (byte) (nI[(short) (iOff + i)] ^ nR[(short) (rOff + i)]);
        }
        short h = (short) (tOff + 40);
        temp[(short) (tOff + 32)] = 0x01;
        md.reset();
        md.doFinal(temp, tOff, (short) 33, temp, h);
        // Only the first 16 of the 20 SHA-1 bytes are kept, giving a 2-key 3DES key.
        Util.arrayCopyNonAtomic(temp, h, sess, (short) 0, (short) 16);
        temp[(short) (tOff + 32)] = 0x02;
        md.reset();
        md.doFinal(temp, tOff, (short) 33, temp, h);
        Util.arrayCopyNonAtomic(temp, h, mac, (short) 0, (short) 16);
        // The MAC chain restarts from a zero ICV, and temp is zeroed so that neither the nonces
        // nor the keys stay in scratch.
        Util.arrayFillNonAtomic(prev, (short) 0, (short) 8, (byte) 0);
        Util.arrayFillNonAtomic(temp, tOff, (short) 60, (byte) 0);
    }

    /*-----------------------------------------------------------------
     * CC channel (AES) with a host. K = keys[kOff..+80): K[0..20) is the
     * HMAC key of the handshake, K[20..80) the key deriving key.
     */

    /**
     * Initialize update: data hostId(20) hostChal(20) g^a(128). Replies
     * ownId hostId D(20) g^b(128) HMAC(K, ownId hostId hostChal g^a D g^b),
     * 208 bytes at 0. Keeps SHA-1(g^ab) in dhPriv for the external
     * authenticate. temp needs 336 bytes.
     */
    short initializeUpdateAES(byte[] buf, byte[] derived, byte[] dhPriv, byte[] gb,
            byte[] ownId, byte[] foreignId, byte[] keys, short kOff, RSAPrivateKey engine,
            byte[] temp, short tOff, short tLen) {
        // hostId is kept in foreignId for externalAuthenticateAES to check.
        Util.arrayCopyNonAtomic(buf, (short) 5, foreignId, (short) 0, (short) 20);
        Util.arrayCopyNonAtomic(ownId, (short) 0, temp, tOff, (short) 20);
        // temp becomes ownId || hostId || hostChal || g^a, 188 bytes; D at 188 and g^b at 208 are
        // added below, 336 bytes in all.
        Util.arrayCopyNonAtomic(buf, (short) 5, temp, (short) (tOff + 20), (short) 168);
        // D is a fresh 20-byte card challenge kept in derived.
        getRandom(derived, (short) 0, (short) 20);
        Util.arrayCopyNonAtomic(derived, (short) 0, temp, (short) (tOff + 188), (short) 20);
        // dhPriv first holds the 20-byte DH exponent; it is replaced by SHA-1(g^ab) below, so the
        // exponent is used only within this call.
        getRandom(dhPriv, (short) 0, (short) 20);
        modPow(DH_GENERATOR, (short) 0, (short) DH_GENERATOR.length, dhPriv, gb, (short) 0);
        Util.arrayCopyNonAtomic(gb, (short) 0, temp, (short) (tOff + 208), (short) 128);
        // g^ab is computed from g^a at temp offset 60 into buf[0..128), which is free because the
        // command data was already copied out.
        modPow(temp, (short) (tOff + 60), (short) 128, dhPriv, buf, (short) 0);
        md.reset();
        md.doFinal(buf, (short) 0, (short) 128, dhPriv, (short) 0);
        // Everything in dhPriv after the 20-byte hash is zeroed.
        Util.arrayFillNonAtomic(dhPriv, (short) 20, (short) (dhPriv.length - 20), (byte) 0);
        // The HMAC over the 336 bytes in temp goes to buf[188..208), with buf[0..84) as scratch;
        // the reply fields then overwrite that scratch.
        hmac(keys, kOff, (short) 20, temp, tOff, (short) 336, buf, (short) 188, buf, (short) 0, (short) 84);
        Util.arrayCopyNonAtomic(temp, tOff, buf, (short) 0, (short) 40);
        Util.arrayCopyNonAtomic(temp, (short) (tOff + 188), buf, (short) 40, (short) 148);
        // Reply: ownId and hostId (40), D and g^b (148), HMAC (20), 208 bytes in all.
        return 208;
    }

    /**
     * External authenticate: data hostId D g^b HMAC(K, hostId D g^b).
     * On success derives the session: T = X9.63 rounds over
     * (D xor KDK[20i..]) || 00000001 || SHA-1(g^ab); sess = T[0..32),
     * mac = T[32..52), prev = 0, seq = 1.
     */
    boolean externalAuthenticateAES(byte[] buf, byte[] derived, byte[] dhPriv, byte[] gb,
            byte[] foreignId, byte[] keys, short kOff, byte[] sess, byte[] mac, byte[] prev,
            byte[] seq, byte[] temp, short tOff, short tLen) {
        // hostId at 5, D at 25 and g^b at 45 must echo the values from initializeUpdateAES; a
        // mismatch returns false without changing state.
        if (Util.arrayCompare(buf, (short) 5, foreignId, (short) 0, (short) 20) != 0
                || Util.arrayCompare(buf, (short) 25, derived, (short) 0, (short) 20) != 0
                || Util.arrayCompare(buf, (short) 45, gb, (short) 0, (short) 128) != 0) {
            return false;
        }
        // HMAC over buf[5..173) goes to temp[tOff..+20) with scratch from tOff+20; it must equal
        // the 20 bytes at buf[173].
        hmac(keys, kOff, (short) 20, buf, (short) 5, (short) 168, temp, tOff, temp, (short) (tOff + 20), (short) 84);
        if (Util.arrayCompare(temp, tOff, buf, (short) 173, (short) 20) != 0) {
            return false;
        }
        // Each 44-byte KDF block is built at tOff+100, past the 60 output bytes at tOff..tOff+60,
        // so outputs never overwrite the input.
        short s = (short) (tOff + 100);
        for (short i = 0; i < 3; i++) {
            for (short j = 0; j < 20; j++) {
                // Round i XORs D with KDK bytes 20i..20i+20, so the three rounds together use
                // keys[kOff+20..kOff+80).
                temp[(short) (s + j)] = (byte) (derived[j] ^ keys[(short) (kOff + 20 + i * 20 + j)]);
            }
            Util.arrayFillNonAtomic(temp, (short) (s + 20), (short) 3, (byte) 0);
            // The 4-byte counter is 00 00 00 01 in every round; rounds differ only by their KDK
            // slice.
            temp[(short) (s + 23)] = 1;
            Util.arrayCopyNonAtomic(dhPriv, (short) 0, temp, (short) (s + 24), (short) 20);
            md.reset();
            md.doFinal(temp, s, (short) 44, temp, (short) (tOff + i * 20));
        }
        // Of the 60 derived bytes, 32 become the AES-256 session key and the next 20 the HMAC key;
        // the last 8 are not used.
        Util.arrayCopyNonAtomic(temp, tOff, sess, (short) 0, (short) 32);
        Util.arrayCopyNonAtomic(temp, (short) (tOff + 32), mac, (short) 0, (short) 20);
        // Clears the outputs, HMAC scratch and KDF block (tOff..tOff+144), then the stored g^ab
        // hash.
        Util.arrayFillNonAtomic(temp, tOff, (short) 144, (byte) 0);
        Util.arrayFillNonAtomic(dhPriv, (short) 0, (short) 20, (byte) 0);
        Util.arrayFillNonAtomic(prev, (short) 0, (short) 16, (byte) 0);
        // The first command expected is sequence 1.
        seq[0] = 1;
        return true;
    }

    /**
     * Receive and check a CC command CLA INS P1 P2 Lc seq C HMAC. Returns
     * the APDU buffer with the plaintext length at 4 and the plaintext at 5.
     */
    byte[] unwrap(APDU apdu, byte[] temp, short tOff, short tLen) {
        apdu.setIncomingAndReceive();
        byte[] buf = apdu.getBuffer();
        short lc = (short) (0xff & buf[4]);
        // Lc = 1 seq byte + ciphertext + 20 HMAC bytes, so n = Lc - 21, e.g. Lc 53 gives n 32; n
        // must be whole AES blocks and fit in temp, and the seq byte must match seqNumber.
        short n = (short) (lc - 21);
        if (n <= 0 || (short) (n % 16) != 0 || n > tLen || buf[5] != seqNumber[0]) {
            ccFailed();
        }
        // The sender MACed with an Lc that did not yet count the HMAC, so Lc is lowered by 20 for
        // the check (53 becomes 33) and restored afterwards.
        buf[4] = (byte) (lc - 20);
        // The HMAC covers CLA INS P1 P2 Lc seq and the ciphertext, 6 + n bytes.
        hmac(macSessKey, (short) 0, (short) 20, buf, (short) 0, (short) (6 + n), temp, tOff,
                temp, (short) (tOff + 20), (short) 84);
        buf[4] = (byte) lc;
        if (Util.arrayCompare(temp, tOff, buf, (short) (6 + n), (short) 20) != 0) {
            ccFailed();
        }
        // The key is reloaded each time because the AES key is cleared on deselect; aes() also
        // creates the cipher on first use, so it must run before aescipher is used.
        aes().init(sessionKey, (short) 0);
        aescipher.decryptCBC(buf, (short) 6, n, previousMAC, (short) 0, temp, tOff);
        // The last ciphertext block becomes the IV of the next message in either direction.
        Util.arrayCopyNonAtomic(buf, (short) (6 + n - 16), previousMAC, (short) 0, (short) 16);
        // The counter advances only after the HMAC has passed.
        seqNumber[0]++;
        // padding 01 02 .. k k
        short k = temp[(short) (tOff + n - 1)];
        if (k < 0 || k > 15) {
            ccFailed();
        }
        short dataLen = (short) (n - 1 - k);
        for (short i = 0; i < k; i++) {
            if (temp[(short) (tOff + dataLen + i)] != (byte) (i + 1)) {
                ccFailed();
            }
        }
        // The plaintext replaces the command data at 5, and Lc becomes its length.
        Util.arrayCopyNonAtomic(temp, tOff, buf, (short) 5, dataLen);
        buf[4] = (byte) dataLen;
        return buf;
    }

    private void ccFailed() {
        // A failed check closes the CC channel, clearing its keys and counter, before the 6982
        // error.
        resetSession();
        ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
    }

    /**
     * Wrap b[1..1+len) = CLA INS P1 P2 Lc data into
     * CLA INS P1 P2 Lc' seq C HMAC; returns the growth.
     */
    short ccWrap(byte[] b, short len, byte[] temp, short tOff, short tLen) {
        // d is the data length after the 5 header bytes; padding adds 1 to 16 bytes, e.g. d 10
        // gives n 16.
        short d = (short) (len - 5);
        short n = (short) (d + padForAES(b, (short) 6, d));
        aes().init(sessionKey, (short) 0);
        // Encrypts into temp because the ciphertext is copied back one byte further right than the
        // plaintext, leaving b[6] for the sequence byte.
        aescipher.encryptCBC(b, (short) 6, n, previousMAC, (short) 0, temp, tOff);
        // The response's last block becomes the IV of the host's next command.
        Util.arrayCopyNonAtomic(temp, (short) (tOff + n - 16), previousMAC, (short) 0, (short) 16);
        Util.arrayCopyNonAtomic(temp, tOff, b, (short) 7, n);
        // Lc first counts only seq and ciphertext, the value the receiving unwrap MACs with; it
        // grows by 20 once the HMAC is appended.
        b[5] = (byte) (1 + n);
        b[6] = seqNumber[0];
        // HMAC over b[1..7+n), that is CLA INS P1 P2 Lc seq and the ciphertext, written right
        // after the ciphertext.
        hmac(macSessKey, (short) 0, (short) 20, b, (short) 1, (short) (6 + n), b, (short) (7 + n),
                temp, tOff, tLen);
        b[5] = (byte) (1 + n + 20);
        seqNumber[0]++;
        // The new body is 5 header + 1 seq + n + 20 HMAC bytes, e.g. len 15 with n 16 gives 42
        // bytes and growth 27; b[0] is not updated here.
        return (short) (26 + n - len);
    }

    /** Pad with 01 02 .. (p-1) (p-1) to a multiple of 16; return p. */
    private short padForAES(byte[] b, short off, short len) {
        // p is 1..16, a full 16 when len is already a multiple of 16; the bytes read 01 02 ..
        // (p-1) and the last one repeats p-1 (p 1 gives a single 00), the layout unwrap checks.
        short p = (short) (16 - (short) (len % 16));
        short i;
        for (i = 1; i < p; i++) {
            b[(short) (off + len + i - 1)] = (byte) i;
        }
        b[(short) (off + len + p - 1)] = (byte) (p - 1);
        return p;
    }

    private AESCipherImpl aes() {
        // The AES cipher is built on first CC use, not in the constructor.
        if (aescipher == null) {
            aescipher = new AESCipherImpl();
        }
        return aescipher;
    }

    /** out[oOff..+128) = base^x mod DH_PRIME, x = 20 bytes. */
    private void modPow(byte[] base, short bOff, short bLen, byte[] x, byte[] out, short oOff) {
        // The DH key and agreement are built once, on first use; the prime is taken from DH_PRIME
        // past its leading zero byte.
        if (dh == null) {
            dhKey = (DHPrivateKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DH_PRIVATE,
                    KeyBuilder.LENGTH_DH_1024, false);
            dhKey.setP(DH_PRIME, (short) 1, (short) 128);
            dhKey.setG(DH_GENERATOR, (short) 0, (short) DH_GENERATOR.length);
            dh = KeyAgreement.getInstance(KeyAgreement.ALG_DH_PLAIN, false);
        }
        // Only the exponent changes between calls: 20 bytes from x.
        dhKey.setX(x, (short) 0, (short) 20);
        dh.init(dhKey);
        // ALG_DH_PLAIN returns base^x mod p without hashing; a shorter result is right-aligned to
        // 128 bytes with zero fill, e.g. 127 bytes move up by one.
        short len = dh.generateSecret(base, bOff, bLen, out, oOff);
        if (len < 128) {
            Util.arrayCopy(out, oOff, out, (short) (oOff + 128 - len), len);
            Util.arrayFillNonAtomic(out, oOff, (short) (128 - len), (byte) 0);
        }
    }
}

package com.brilevel.token.client;

import cryptix.provider.Cryptix;
import cryptix.provider.rsa.BaseRSAPrivateKey;
import cryptix.provider.rsa.BaseRSAPublicKey;
import cryptix.provider.rsa.RawRSAPrivateKey;
import cryptix.provider.rsa.RawRSAPublicKey;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import xjava.security.Cipher;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.util.Arrays;
import java.util.Random;

/**
 * Utility for the generation, storage and use of RSA keys. This
 * class depends on and can be used with the Cryptix JCE.
 *
 * The signer generates an RSA 1024-bit keypair. It signs data
 * with the SHA-1 hash. The keys are stored by hierarchy of files. A
 * keyfile prefix is given, then for a key named "key" four files are created:
 *
 *   key_enc.priv - the raw encoded version of the private key
 *   key_enc.pub  - the raw encoded version of the public key
 *    key.priv    - TKS suitable private key ( with magic bytes )
 *    key.pub     - TKS suitable public key ( with magic bytes )
 *
 * The signer can compute or verify signatures for the given key.
 */
public final class Signer
{
    // suffixes for file names when writing out keys
    public static final
    String ENC_PUB_SUFFIX = "_enc.pub";
    public static final
    String ENC_PRIV_SUFFIX = "_enc.priv";
    public static final
    String TKN_PUB_SUFFIX = ".pub";
    public static final
    String TKN_PRIV_SUFFIX = ".priv";

    Signature m_sig;
    KeyPair m_pair;
    Cipher m_ciph;
    MessageDigest m_md;
    Random m_rand = new SecureRandom();

    /**
     * Creates a Signer using a newly generated keypair.
     */
    public Signer()
    {
        try {
            // SHA-1 hash, RSA, PKCS#1 padding
            m_sig = Signature.getInstance("SHA-1/RSA/PKCS#1");
            m_ciph = Cipher.getInstance("RSA");
            m_md = MessageDigest.getInstance("SHA-1");
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(1024, new SecureRandom());
            m_pair = kpg.genKeyPair();

        } catch (Exception e) {
            System.err.println("error in constructor: "+e.getMessage());
            e.printStackTrace();
            System.exit(-1);
        }
    }

    /**
     * Creates a Signer using an existing keypair stored in the given
     * file hierarchy.
     */
    public Signer(String filePrefix)
    {
        try {
            // SHA-1 hash, RSA, PKCS#1 padding
            m_sig = Signature.getInstance("SHA-1/RSA/PKCS#1");
            m_ciph = Cipher.getInstance("RSA");
            m_md = MessageDigest.getInstance("SHA-1");
            FileInputStream is = new FileInputStream(filePrefix+ENC_PUB_SUFFIX);
            PublicKey pub = new RawRSAPublicKey(is);
            is.close();
            is = new FileInputStream(filePrefix+ENC_PRIV_SUFFIX);
            PrivateKey priv = new RawRSAPrivateKey(is);
            is.close();
            m_pair = new KeyPair(pub, priv);
        } catch (java.io.IOException e) {
            System.err.println("error in loading key pair "+e.getMessage());
            e.printStackTrace();
            System.exit(-1);
         } catch (NoSuchAlgorithmException nsae) {
            System.err.println("error in loading key pair"+
                               "constructor "+nsae.getMessage());
            nsae.printStackTrace();
            System.exit(-1);
        }
    }

    /**
     * Add the cryptix Java Cryptography Extensions based provider to the
     * set of security providers. Must call before signer methods work.
     */
    public static boolean addProvider()
    {
        Security.insertProviderAt(new Cryptix(), 1);
        return true;
    }

    /**
     * Retrieve the public key for this signer in the TIS format.
     */
    public byte[] getPublic()
    {
        byte[] retval = new byte[133];
        BaseRSAPublicKey pub = (BaseRSAPublicKey)m_pair.getPublic();
        int offset = 0;

        byte[] barr = pub.getModulus().toByteArray();
        if (barr.length == 129) {
            // we have a leading byte to strip...
            retval[offset] = (byte)0x80;
            offset++;
            System.arraycopy(barr, 1, retval, offset, 128);
            offset += 128;
        } else if (barr.length == 128) {
            // just insert the kind byte (0x80)
            retval[offset] = (byte)0x80;
            offset++;
            System.arraycopy(barr, 0, retval, offset, 128);
            offset += 128;
        } else {
            // we havent handled this modulus size
            System.err.println("bad public key modulus size: "+barr.length);
            retval[offset] = (byte)barr.length;
            offset++;
            System.arraycopy(barr, 0, retval, offset, barr.length);
            offset += barr.length;
        }

        barr = pub.getExponent().toByteArray();
        if (barr.length != 3) {
            System.err.println("bad public key exponent size: "+barr.length);
        }
        retval[offset] = (byte)barr.length;
        offset++;
        System.arraycopy(barr, 0, retval, offset, barr.length);
        return retval;
    }

    /**
     * Main driver to generate keys, signature, and plain text from the
     * command line.
     */
    public static void main(String[] args)
    {
        // need to initialize the provider
        addProvider();

        KeyPair thePair = null;
        boolean newkey = false;
        boolean verify = false;
        String keyfile = "brilevelKey";
        String toBeSigned = "data.out";
        String signFile = "sign.out";


        // process the command line
        for (int i = 0; i < args.length; i++) {
            String arg = args[i].toLowerCase();
            if (arg.equals("-genkey")) {
                // generate new keys
                newkey = true;
            } else if (arg.equals("-keyfile")) {
                i++;
                keyfile = args[i];
            } else if (arg.equals("-infile")) {
                i++;
                toBeSigned = args[i];
            } else if (arg.equals("-outfile")) {
                i++;
                signFile = args[i];
            } else if (arg.equals("-verify")) {
                verify = true;
            } else {
                System.err.println("unknown parameter "+args[i]);
            }
        }

        Signer s = null;
        // if new keys then generate and store
        if (newkey) {
            System.out.println("generating key pair...");
            s = new Signer();
            if (s.writeKeyPair(keyfile)) {
                System.out.println("done writing new keypair.");
            }
        } else {
            // otherwise load up prior key pair
            s = new Signer(keyfile);
            System.out.println("done loading...");
        }

        // get the file to be signed
        try {
            FileInputStream is = new FileInputStream(toBeSigned);
            byte[] buff = new byte[is.available()];
            is.read(buff);
            is.close();
            byte[] in = Client.stringToByteArray(new String(buff));

            // if verify then get the supplied signature for the data
            // file outside of the sign that is to be verified.
            if (verify) {
                is = new FileInputStream(signFile);
                buff = new byte[is.available()];
                is.read(buff);
                is.close();
                byte[] sig = Client.stringToByteArray(new String(buff));
                Utility.printByteArray("verifying signature ", sig);
                Utility.printByteArray("on data ", in);
                // now verify
                if (s.verify(in, sig)) {
                    System.out.println("signature verified.");
                } else {
                    System.out.println("signature NOT CORRECT!");
                }
            } else {
                // otherwise we sign the data and store the signature
                Utility.printByteArray("signing data ", in);
                buff = s.sign(in);
                PrintWriter pw = new PrintWriter(new FileOutputStream(signFile));
                pw.write(Client.stringify(buff));
                pw.close();
                Utility.printByteArray("signature saved.", buff);
            }
        } catch (IOException e) {
            System.err.println("couldnt get input/output files: "+
                               e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sign the given byte data with this signer's private key.
     */
    public byte[] sign(byte[] data)
    {
        try {
            m_sig.initSign(m_pair.getPrivate());
            m_sig.update(data);
            byte[] retval = m_sig.sign();
            // the signature may come back with an extra or a missing
            // byte; this code normalizes it to 128 bytes
            if (retval.length == 129) {
                Utility.printByteArray("extra byte: ", retval);
                // slice the extra byte
                byte[] temp = retval;
                retval = new byte[128];
                System.arraycopy(temp, 1, retval, 0, retval.length);
            } else if (retval.length == 127) {
                // missing byte, insert a zero
                Utility.printByteArray("missing byte: ", retval);
                byte[] temp = retval;
                retval = new byte[128];
                System.arraycopy(temp, 0, retval, 1, temp.length);
            }
            Utility.printByteArray("data: ", data);
            Utility.printByteArray("signature "+retval.length+":", retval);
            return retval;
        } catch (Exception e) {
            System.err.println("signing error: "+e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Alternate method for signing, that does not use PKCS#1 padding.
     * The padding is implemented directly assuming an underlying RSA
     * implementation.
     */
    public byte[] sign2(byte[] data)
    {
        // store the hash of the data
        byte[] hash = m_md.digest(data);

        byte[] hash2 = new byte[128];
        // and build up some random stuff for padding
        m_rand.nextBytes(hash2);
        // move a le zero for sign rep...
        hash2[0] = 0;
        // and copy the hash into it
        System.arraycopy(hash, 0, hash2, 1, hash.length);

        Utility.printByteArray("trying to sign: "+hash2.length, hash2);

        byte[] sig = null;
        try {
            // now sign with private but without PKCS#1 pad
            m_ciph.initDecrypt(m_pair.getPrivate());
            System.out.println("block size: "+m_ciph.getInputBlockSize()+
                               ", "+m_ciph.getOutputBlockSize());
            sig = m_ciph.doFinal(hash2);

        } catch (KeyException e) {
            System.err.println("key exception in sign: "+e.getMessage());
            e.printStackTrace();
            return null;
        }
        Utility.printByteArray("sig: "+sig.length, sig);
        return sig;
    }

    /**
     * Verfies a signature for the given data. Returns true if the signature
     * is correct.
     */
    public boolean verify(byte[] data, byte[] sig)
    {
        try {
            m_sig.initVerify(m_pair.getPublic());
            m_sig.update(data);
            return m_sig.verify(sig);
        } catch (Exception e) {
            System.err.println("verification error: "+e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Alternate method for verifying signatures that were generated with
     * sign2().
     */
    public boolean verify2(byte[] data, byte[] sig)
    {
        // first hash the data
        byte[] hash = m_md.digest(data);

        byte[] hash2 = null;
        try {

            // now decrypt without PKCS#1 padding assuming the
            // public key
            m_ciph.initEncrypt(m_pair.getPublic());
            hash2 = m_ciph.doFinal(sig);
        } catch (KeyException e) {
            System.err.println("key exception in sign verify: "+e.getMessage());
            e.printStackTrace();
            return false;
        }

        // and now compare the base hash with the de-coded hash, which
        // sign2 put after the leading zero
        return Arrays.equals(hash, Arrays.copyOfRange(hash2, 1, 1 + hash.length));
    }

    /**
     * Writes out the pair to a hierarchy of files using the given prefix to
     * build the complete file name. The prefix is appended with various
     * suffixes.
     */
    public boolean writeKeyPair(String fprefix)
    {
        try {
            // this writes out the key pair in the raw format
            System.out.println("writing pub raw to "+fprefix+ENC_PUB_SUFFIX);
            FileOutputStream os = new FileOutputStream(fprefix+ENC_PUB_SUFFIX);
            os.write(m_pair.getPublic().getEncoded());
            os.close();

            System.out.println("writing priv raw to "+fprefix+ENC_PRIV_SUFFIX);
            os = new FileOutputStream(fprefix+ENC_PRIV_SUFFIX);
            os.write(m_pair.getPrivate().getEncoded());
            os.close();

            // this writes it out in the TLV format used by the
            // security module... all modulus and exponents written
            // in hex format.
            System.out.println("writing pub suitable for TKNs to "
                               +fprefix+TKN_PUB_SUFFIX);
            PrintWriter pw =
                new PrintWriter(new FileOutputStream(fprefix+TKN_PUB_SUFFIX));
            BaseRSAPublicKey k = (BaseRSAPublicKey)m_pair.getPublic();
            // modulus
            byte[] barr = k.getModulus().toByteArray();
            // there is this possible leading bits below for big modulus
            if (barr.length == 129) {
                pw.write("80");
                // drop the leading sign byte
                pw.write(Client.stringify(barr).substring(2));
            } else {
                System.err.println(barr.length+
                                  " modulus length not of expected length (0x81)");
                pw.write(Utility.hexByte((byte)barr.length));
                pw.write(Client.stringify(barr));
            }
            // exponent
            barr = k.getExponent().toByteArray();
            pw.write(Utility.hexByte((byte)barr.length));
            pw.write(Client.stringify(barr));
            pw.close();
            System.out.println("writing priv for TKNS to "
                               +fprefix+TKN_PRIV_SUFFIX);

            pw = new PrintWriter(new FileOutputStream(fprefix+TKN_PRIV_SUFFIX));
            BaseRSAPrivateKey priv = (BaseRSAPrivateKey)m_pair.getPrivate();
            // modulus
            barr = priv.getModulus().toByteArray();
            Utility.printByteArray("priv mod: ", barr);
            if (barr.length == 129) {
                pw.write("80");
                pw.write(Client.stringify(barr).substring(2));
            } else {
                System.err.println(barr.length+
                                  " modulus length not of expected length (0x81)");
                pw.write(Utility.hexByte((byte)barr.length));
                pw.write(Client.stringify(barr));
            }

            // exponent
            barr = priv.getExponent().toByteArray();
            Utility.printByteArray("priv exp: ", barr);
            if (barr.length == 129) {
                pw.write("80");
                pw.write(Client.stringify(barr).substring(2));
            } else {
                System.err.println(barr.length+
                                  " exponent length not of expected length (0x81)");
                pw.write(Utility.hexByte((byte)barr.length));
                pw.write(Client.stringify(barr));
            }
            
            pw.close();

        } catch (java.io.IOException e) {
            System.err.println("couldnt write new key pair: "+e.getMessage());
            e.printStackTrace();
            return false;
        }

        return true;
    }
}

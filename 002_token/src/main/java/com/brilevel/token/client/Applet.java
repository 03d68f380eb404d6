package com.brilevel.token.client;

import com.brilevel.token.SecureApplet;
import com.gemplus.javacard.gse.util.APDUPrinter;
import com.gemplus.opencard.service.op.OPApplication;
import com.gemplus.opencard.service.op.OPLoadFile;
import com.gemplus.opencard.service.op.vop.CryptoVOP;
import com.gemplus.opencard.service.op.vop.vop211.CardServiceVOP211;

import cryptix.provider.key.RawKey;
import cryptix.provider.key.RawSecretKey;

import xjava.security.Cipher;
import xjava.security.FeedbackCipher;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import opencard.core.terminal.APDU;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.applet.AppletID;
import opencard.opt.applet.ID;

/**
 * represents a basic applet on card, methods are here to easy sending and
 * provide the ability to be transmitted over a secure channel (provided the
 * card supports a version of secure channel)
 **/
public class Applet {
    /*
     * for debugging to see the contents of the APDUs sent and received
     */
    protected APDUPrinter printer = new APDUPrinter();
    /*
     * default jar location for the token applet
     */
    protected String cardJar = "out\\com\\decru\\token\\javacard\\token.jar";
    /* default location of properties file used for secure channel */
    protected String keyFile = "keyfile.properties";
    /*
     * normally the applet, package, package aid, and applet aid (publicly
     * avail) and drive what gets loaded on the card
     */
    protected String appletName = null;

    protected String packName = null;

    protected AppletID packAid = null;

    protected AppletID appletAid = null;

    /* whether commands are sent over a secure channel */
    protected boolean isSecure = false;

    /*
     * the load file describing the package and applet to put on the card
     */
    protected OPLoadFile pack;

    protected SecureRandom random;

    /*
     * these variables are used for establishing a secure channel. the prevMAC
     * val is set by sendMACed and sendSecure to the last MAC, which is used as
     * the IV of the next MAC computation
     */
    protected int keySetVersion = 13;

    protected int keyIndex = 0;

    public static final String CRYPTIX_DES_ECB = "DES-EDE3/ECB";

    public static final String CRYPTIX_DES_CBC = "DES-EDE3/CBC";

    public static final String CRYPTIX_DES_KEY = "DES-EDE3";

    /*
     * data items for creating a secure channel
     */
    private byte[] derivedData = new byte[16];

    private byte[] session;

    private RawSecretKey sessKey;

    private byte[] prevMAC = new byte[8];

    protected byte[] keyDivData = { 'C', 'M', 0x01, 0x02, 0x03, 0x04, 0x05,
                                    0x06, 0x07, 0x08 };

    // placeholder static keys
    private byte[][] aks = { new byte[16], new byte[16], new byte[16] };

    /**
     * creates an applet without any values set
     **/
    protected Applet() {
    }

    /**
     * allows user to set the applet variables themselves(i.e. without having to
     * go through a file
     **/
    public Applet (String appletName, String packageName, byte[] bpack,
                   byte[] bapplet, String jar, String kf, boolean isSec) {
        /* set these values up for later use */
        this.appletName = appletName;
        packName = packageName;
        cardJar = jar;
        keyFile = kf;

        packAid = new AppletID(bpack);
        appletAid = new AppletID(bapplet);
        isSecure = isSec;

        /* set up the expectation of what we're going to load */
        pack = new OPLoadFile(packName);
        pack.setAID(packAid.getBytes());
        pack.setSecurityDomainAID(null);
        pack.setLoadParameters(null);

        OPApplication applet = new OPApplication(pack, appletName);
        applet.setAID(appletAid.getBytes());
        applet.setInstanceAID(appletAid.getBytes());
        applet.setIsToInstallFlag(true);
        applet.setSecurityDomainFlag(false);
        applet.setSelectableFlag(true);

        pack.addApplication(applet);
    }

    /**
     * prints out the apdu as well as make short human readable string out of it
     **/
    private void displayAPDU(CommandAPDU termCmd, ResponseAPDU cardResp) {
        printer.printAPDU(termCmd.getBuffer(), cardResp.getBuffer());
    }

    /**
     * prints out formatted display of what is being sent to the card
     **/
    private void displayAPDUCmd(CommandAPDU termCmd) {
        printer.printAPDUCmd(termCmd.getBuffer());
    }

    protected int establishSecure(CardServiceVOP211 serv)
    throws AppletCommException {
        reset();

        // P1 carries keySetVersion and P2 keyIndex, so both must fit in one byte; values above 255
        // are silently truncated by the cast.
        byte header[] = { (byte) 0x80, 0x50, (byte) keySetVersion,
                          (byte) keyIndex, 0x08
        };

        byte hostChallenge[] = new byte[8];
        CryptoVOP cvop = serv.getCryptoVOP();
        // use the card service's random source for the host challenge
        cvop.generateRandom(hostChallenge);

        // derivedData gets host challenge bytes 0-3 at offset 4 and bytes 4-7 at offset 12; the
        // card's bytes fill offsets 0 and 8 below, giving 16 bytes of derivation input.
        System.arraycopy(hostChallenge, 0, derivedData, 4, 4);
        System.arraycopy(hostChallenge, 4, derivedData, 12, 4);

        CommandAPDU cmd = new CommandAPDU(header.length + hostChallenge.length
                                          + 1);
        cmd.append(header);
        cmd.append(hostChallenge);
        cmd.append((byte) 0x1c);
        // Sent plain, because no session key exists yet.
        ResponseAPDU resp = send(serv, cmd);

        /*
         * did not retrieve a good status in return
         */
        if (resp.sw() != 0x9000) {
            System.out.println("initialize update failed.");
            // Return codes: 0 success, 1 initialize update status rejected, 2 card cryptogram
            // mismatch, 3 external authenticate status not 9000.
            return 1;
        }

        byte buffer[] = resp.getBuffer();
        // Response bytes 12-15 go to derivedData offset 8 and bytes 16-19 to offset 0; the card
        // cryptogram is read from bytes 20-27 further down.
        System.arraycopy(buffer, 12, derivedData, 8, 4);
        System.arraycopy(buffer, 16, derivedData, 0, 4);
        /*
         * derive the session key from the static key
         */
        try {
            RawSecretKey staticKey =
                    new RawSecretKey(CRYPTIX_DES_KEY, makeKey(aks[0]));
            Cipher ecb = getCipher(CRYPTIX_DES_ECB);
            ecb.initEncrypt(staticKey);

            // ECB over the 16 derivation bytes gives a 16-byte session value, which makeKey turns
            // into the session key.
            session = ecb.doFinal(derivedData);

        } catch (KeyException e) {
            System.err
            .println("could not build session key because of key exception: "
                     + e.getMessage());
            e.printStackTrace();
            throw new AppletCommException(
                    "Could not build sesion key becaues of key exception: "
                    + e.getMessage());
        }

        /* verify the card cryptogram */
        byte[] crypto_input = new byte[24]; // 24 bytes of input for the card
        // cryptogram
        byte offset = 0;
        // Card cryptogram input: 8 host challenge bytes, derivedData 8-11, derivedData 0-3, then
        // PAD from offset 16. PAD must be no longer than 8 bytes or this copy overruns the 24-byte
        // array.
        System.arraycopy(hostChallenge, 0, crypto_input, 0,
                         hostChallenge.length);
        offset += hostChallenge.length;
        System.arraycopy(derivedData, 8, crypto_input, offset, 4);
        offset += 4;
        System.arraycopy(derivedData, 0, crypto_input, offset, 4);
        offset += 4;
        System.arraycopy(SecureApplet.PAD, 0, crypto_input, offset,
                         (short) SecureApplet.PAD.length);
        /*
         * the session string becomes the session key
         */
        sessKey = new RawSecretKey(CRYPTIX_DES_KEY, makeKey(session));
        try {
            Cipher des = getCipher(CRYPTIX_DES_CBC);
            des.initEncrypt(sessKey); // sess init
            System.out.println("card cryptogram (pre enc)");
            Utility.printByteArray(crypto_input);
            byte crypted[] = des.doFinal(crypto_input);
            System.out.println("crypted data");
            Utility.printByteArray(crypted, 0, crypted.length);
            Utility.printByteArray(crypted, crypted.length - 8, 8);
            Utility.printByteArray(buffer, 20, 8);
            // Only the last 8 bytes of the CBC output are the cryptogram; they are compared with
            // response bytes 20-27.
            if (Utility.arrayCompare(crypted, crypted.length
                                              - 8, buffer, 20, 8) != 0) {
                System.err.println("mac did not verify");
                reset();

                return 2;
            }
        } catch (KeyException e) {
            reset();
            System.err.println("KeyException verifying mac: " + e.getMessage());
            e.printStackTrace();
            throw new AppletCommException("KeyException verifying mac: "
                                          + e.getMessage());
        }

        /*
         * the host creates its cryptogram for external authenticate
         */
        byte macHeader[] = { (byte) 0x84, (byte) 0x82, 0x03, 0x00, 0x08 };
        header = macHeader;

        Cipher des = null;
        offset = 0;
        // Host cryptogram input reverses the order used above: card-supplied bytes first
        // (derivedData 8-11, 0-3), then host challenge (4-7, 12-15). Only the first 16 bytes are
        // passed to mac(), so stale bytes 16-23 are ignored.
        System.arraycopy(derivedData, 8, crypto_input, offset, 4);
        offset += 4;
        System.arraycopy(derivedData, 0, crypto_input, offset, 4);
        offset += 4;
        System.arraycopy(derivedData, 4, crypto_input, offset, 4);
        offset += 4;
        System.arraycopy(derivedData, 12, crypto_input, offset, 4);
        offset += 4;

        // Null ICV, so the cipher's default IV is used for this MAC.
        byte hostCryptogram[] = mac(crypto_input, 0, offset, null);

        cmd = new CommandAPDU(header.length + hostCryptogram.length + 1);
        cmd.append(header);
        cmd.append(hostCryptogram);
        cmd.append((byte) 0x00);

        // reset() above zeroed prevMAC, so the command MAC chain starts from a zero ICV; prevMAC
        // then holds this MAC for the next command.
        resp = sendMACed(serv, cmd);

        if (resp.sw() != 0x9000) {
            System.out.println("external authenticate failed!");
            reset();

            return 3;
        }

        // Only reached when both cryptograms check out; sendSecure refuses to run until this flag
        // is set.
        setSecure(true);

        return 0;
    }

    public boolean isSecure() {
        return isSecure;
    }

    /**
     * get the internal aid of the applet we're destined for "activation" upon
     * the card.
     * 
     * @return the internal aid of the applet we're destined for "activation"
     *         upon the card.
     */
    public AppletID getAppletAID() {
        return appletAid;
    }

    /**
     * gets the internal applet name so we can be destined for "activation" upon
     * the card.
     * 
     * @return the internal applet name for the applet we're destined for
     *         "activation" upon the card.
     */
    public String getAppletName() {
        return appletName;
    }

    /**
     * get the path to the jar file that we load in case someone is looking for
     * it
     * 
     * @return the path to the jar file that we load in case someone is looking
     *         for it
     */
    public String getCardJARPath() {
        return cardJar;
    }

    /**
     * Turns NoSuchAlgorithmException into an unchecked exception so callers need not declare it.
     */
    protected Cipher getCipher(String target) {
        try {
            Cipher retval = Cipher.getInstance(target);
            return retval;
        } catch (NoSuchAlgorithmException e) {
            System.err.println("No algorithm found for ciphers."
                               + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(
                    "Could not instance algorithms for ciphers: "
                    + e.getMessage());
        }
    }

    /**
     * get the key index of the current secure channel in use
     * 
     * @return the key index of the current secure channel in use
     */
    public int getKeyIndex() {
        return keyIndex;
    }

    /**
     * get the key set version currently in use
     * 
     * @return the key set version
     */
    public int getKeySetVersion() {
        return keySetVersion;
    }

    public OPLoadFile getPack() {
        return pack;
    }

    /**
     * get the internal aid of the package we're going to load upon the card.
     * 
     * @return the internal aid of the package on the card.
     */
    public AppletID getPackageAID() {
        return packAid;
    }

    /**
     * gets the internal package name we're going to load upon the card.
     * 
     * @return the internal name of the package on the card.
     */
    public String getPackageName() {
        return packName;
    }

    /**
     * CBC-MAC: pads a copy of data, CBC-encrypts it under sessKey with prevMAC as IV when
     * non-null, and returns the last 8 bytes. The copy is length + 8 long so up to 8 pad bytes
     * fit. Example: length 13 pads 3 to 16 bytes; length 16 pads a full 8 to 24.
     */
    protected byte[] mac(byte data[], int offset, int length, byte prevMAC[]) {
        byte encbuf[] = null;
        byte paddedData[] = new byte[length + 8];
        System.arraycopy(data, offset, paddedData, 0, length);
        byte padlength = padForMAC(paddedData, (short) 0, (short) length);
        System.out.println("padded data to mac:");
        Utility.printByteArray(paddedData, 0, length + padlength);

        System.out.println("icv: ");
        Utility.printByteArray(prevMAC);
        Cipher descbc = getCipher(CRYPTIX_DES_CBC);
        try {
            if (prevMAC != null) {
                ((FeedbackCipher) descbc).setInitializationVector(prevMAC);
            }
            descbc.initEncrypt(sessKey);

            encbuf = descbc.doFinal(paddedData, 0, length + padlength);
        } catch (KeyException e) {
            System.err.println("KeyException computing mac: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("KeyException computing mac: "
                                       + e.getMessage());
        }

        /*
         * the right most 8 bytes are the mac value
         */
        byte macbuf[] = new byte[8];
        System.out.println("entire encbuf: ");
        Utility.printByteArray(encbuf);

        System.arraycopy(encbuf, encbuf.length - 8, macbuf, 0, 8);

        return macbuf;
    }

    /**
     * creates the mac for the command buffer based on the macing variables that
     * we maintain, then returns the command with the mac appended and changes
     * the macbuf array to contain the mac
     * 
     */
    protected CommandAPDU macCmd(CommandAPDU cmd, byte macbuf[]) {
        // Assumes the command ends with an Le byte; cmdLen covers header and data only.
        byte oldbuf[] = cmd.getBuffer();
        int cmdLen = cmd.getLength() - 1; // subtract le byte, we'll add it
        // later
        byte buffer[] = new byte[cmd.getLength() + 8];
        System.arraycopy(oldbuf, 0, buffer, 0, cmdLen);

        // Lc is raised before the MAC is computed, so the MAC covers the final Lc. Lc must be at
        // most 247 for the sum to stay in one byte.
        buffer[4] += 8; // the data length grows by the 8 byte mac
        byte macbuffer[] = mac(buffer, 0, cmdLen, prevMAC);
        System.arraycopy(macbuffer, 0, buffer, cmdLen, 8);
        // macbuf is an out parameter of at least 8 bytes; callers store it as the next ICV.
        System.arraycopy(macbuffer, 0, macbuf, 0, 8);
        // The Le byte is moved behind the appended MAC.
        buffer[buffer.length - 1] = oldbuf[cmdLen];
        CommandAPDU macCmd = new CommandAPDU(buffer);

        return (macCmd);
    }

    /**
     * Builds a 24-byte triple DES key K1 K2 K1 from the first 16 bytes of arr; arr needs at least
     * 16 bytes.
     */
    byte[] makeKey(byte arr[]) {
        byte retval[] = new byte[24];

        System.arraycopy(arr, 0, retval, 0, 16);
        System.arraycopy(arr, 0, retval, 16, 8);
        return retval;
    }

    /**
     * pads the buffer starting at the offset by PAD one less the length to the
     * nearest 8 byte block
     * 
     * @param buffer
     *        the buffer to pad
     * @param offset
     *        the initial offset into the buffer to begin padding
     * @param length
     *        the total length of the data (up until the point at which the data
     *        begins)
     * @return the amount written to the array.
     */
    protected byte padForMAC(byte buffer[], short offset, short length) {
        // length % 8 is 0-7, so padlength is always 1-8: 5 bytes of data get 3 pad bytes, 8 bytes
        // get 8. The buffer needs room for offset + length + 8 bytes, and PAD must hold at least
        // padlength bytes.
        byte padlength = (byte) (8 - length % 8);
        padlength = (padlength == 0 ? (byte) 8 : padlength); // if data was
        // 8 byte
        // aligned
        // pad the
        // whole 8
        // bytes
        System.arraycopy(SecureApplet.PAD, 0, buffer, offset + length,
                         padlength);
        return padlength;
    }

    /**
     * reset to a basic state
     */
    protected void reset() {
        // After reset, sendSecure throws until establishSecure succeeds again.
        sessKey = null;

        session = null;
        setSecure(false);
        // Zeroes prevMAC in place rather than replacing it, so the next MAC chain starts from an
        // all-zero ICV.
        for (int i = 0; i < prevMAC.length; i++) {
            prevMAC[i] = 0x00;
        }

    }

    /**
     * simply sends, no checking
     * 
     * @param serv
     *        the CardServiceVOP211 to send the command.
     * @param cmd
     *        the command APDU to send
     * @return the response
     * @throws AppletCommException
     *         when there is an unknown error sending the request to the card
     */
    public ResponseAPDU send(CardServiceVOP211 serv, CommandAPDU cmd)
    throws AppletCommException {
        ResponseAPDU retval = null;
        try {
            retval = serv.sendAPDU(cmd);

        } catch (CardTerminalException e) {
            System.err.println("couldn't send CardTerminalException: "
                               + e.getMessage());
            e.printStackTrace();
            throw new AppletCommException("CardTerminal exception: "
                                          + e.getMessage());
        }
        // Only reached on success; a terminal exception is rethrown as AppletCommException before
        // anything is printed.
        displayAPDU(cmd, retval);
        return retval;
    }

    /**
     * sends the apdu to our applet over a MACed connection, without
     * encrypting anything
     * 
     * @param serv
     *        the CardServiceVOP211 to send the command.
     * @param cmd
     *        the command APDU to send
     * @return the response
     * @throws AppletCommException
     *         when there is an unknown error sending the request to the card
     */
    public ResponseAPDU sendMACed(CardServiceVOP211 serv, CommandAPDU cmd)
    throws AppletCommException {
        byte macbuf[] = new byte[8];
        ResponseAPDU retval = send(serv, macCmd(cmd, macbuf));
        /*
         * save the new MAC
         */
        prevMAC = macbuf;
        return retval;
    }

    /**
     * 
     * @param serv
     *        the service to use to send the command
     * @param cmd
     *        the incoming command to send in secure format
     * @return the response from the card
     * @throws AppletCommException
     *         if there's a trouble sending or wrapping the command
     */
    public ResponseAPDU sendSecure(CardServiceVOP211 serv, CommandAPDU cmd)
    throws AppletCommException {
        if (!isSecure)
            throw new RuntimeException("wrong mode!");

        byte macbuf[] = new byte[8];
        System.out.println("original cmd: ");
        displayAPDUCmd(cmd);
        // The MAC is computed over the plaintext command, before wrap encrypts the data.
        cmd = macCmd(cmd, macbuf);
        System.out.println("mac-ed: ");
        displayAPDUCmd(cmd);
        cmd = wrap(cmd);
        System.out.println("enc-ed: ");
        displayAPDUCmd(cmd);
        ResponseAPDU retval = send(serv, cmd);

        prevMAC = macbuf;
        return retval;
    }

    /**
     * sets the internal variable of the applet to the value passed should set
     * to true if this is to be a secure applet and false if applet is not
     * secure.
     * 
     * @param v
     *        the value to set this applet to use secure messaging.
     */
    public void setSecure(boolean v) {
        isSecure = v;
    }

    /**
     * wrap the MACed command apdu, padding and encrypting its data and
     * adjusting the length byte accordingly
     * 
     * @param cmd
     *        the command to wrap
     * @return the wrapped command
     * @throws AppletCommException
     *         if the encrypted length does not match
     */
    protected CommandAPDU wrap(CommandAPDU cmd) throws AppletCommException{
        byte oldBuffer[] = cmd.getBuffer();
        int encStart = 5;
        // oldBuffer[4] is the Lc of the MACed command, which already counts the 8-byte MAC. It is
        // read as a signed byte, so this arithmetic holds only for Lc up to 127.
        int encLen = oldBuffer[4] + 1 - 8; // add one to see the whole of oldbuf
        // length
        // (including le
        int offOldStartMAC = 5 + oldBuffer[4] - 8;
        byte buffer[] = null;
        CommandAPDU retval = null;

        if (encLen % 8 == 0) { // see if it's 8 byte aligned just get bigger at
            // the end
            retval = new CommandAPDU(cmd.getLength() + 1); // add one for le

            buffer = retval.getBuffer();
            System.arraycopy(oldBuffer, 0, buffer, 0, 5); // prime
            System.arraycopy(oldBuffer, 4, buffer, 5, cmd.getLength() - 4);
            buffer[4] = (byte) (encLen + 8); // encrypted data plus the mac
            retval.setLength(cmd.getLength() + 1);
        } else {
            /* data needs padding */
            byte encData[] = new byte[encLen + 8];
            System.arraycopy(oldBuffer, 4, encData, 0, encLen);
            // Padding makes encLen a multiple of 8, as CBC encryption of the block needs.
            int padLen = padForMAC(encData, (short) 0, (short) encLen);
            int offset = 0;
            encLen += padLen; // include the padding

            retval = new CommandAPDU(cmd.getLength() + 1 + padLen); // add one
            // for le
            // and the
            // padding
            buffer = retval.getBuffer();

            System.arraycopy(oldBuffer, 0, buffer, offset, 5); // prime
            offset += 5;
            System.arraycopy(encData, 0, buffer, 5, encLen); // copy the raw
            // data
            // after it
            offset += encLen;
            System.arraycopy(oldBuffer, offOldStartMAC, buffer, offset, cmd
                                                                        .getLength()
                                                                        - offOldStartMAC);
            buffer[4] = (byte) (encLen + 8); // padded encrypted data plus the
            // mac
            retval.setLength(cmd.getLength() + 1 + padLen);
        }
        Cipher cipher = getCipher(CRYPTIX_DES_CBC);
        int cipherLen = 0;
        System.out.println("padded data before enc: ");
        Utility.printByteArray(buffer);
        try {
            cipher.initEncrypt(sessKey);
            // Encrypts in place from offset 5; the trailing MAC and Le are left in the clear.
            cipherLen = cipher.doFinal(buffer, 5, encLen, buffer, 5);
        } catch (KeyException e) {
            System.err
            .println("KeyException wrapping apdu: " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException("KeyException wrapping apdu: "+e.getMessage());
        }
        // The ciphertext must exactly fill the encLen bytes reserved for it, otherwise the Lc
        // written above would be wrong.
        if (cipherLen != encLen) {
            System.err.println("uhoh lengths do not match in wrapping of cmd");
            throw new AppletCommException("Lengths do not match after encrypt of apdu cmd");
        }
        return retval;
    }
};

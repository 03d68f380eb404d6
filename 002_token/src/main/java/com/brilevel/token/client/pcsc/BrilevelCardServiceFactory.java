/*
 * Works out which applet an inserted card carries and maps that type to the card service class to
 * create. The framework calls getCardType first. It reads a type byte from the historical bytes
 * when they follow a fixed ten-byte layout, and otherwise probes the card with the *_OLD select
 * commands through trySelect on a temporarily allocated channel. getClasses then turns the type
 * number into an enumeration of at most one implementation class, loading and caching that class
 * on first use.
 */
package com.brilevel.token.client.pcsc;

import com.brilevel.token.client.Utility;

import java.util.Enumeration;
import java.util.Vector;

import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.CardType;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * Card service factory for the ATKN, DRTKN and ITKN card applets.
 */
public class BrilevelCardServiceFactory extends CardServiceFactory {
    
    /**
     * Replaced on every getClasses call, so a later call does not change an enumeration already
     * returned.
     */
    Vector dcr_classes;
    
    /**
     * Complete select commands. The current and *_OLD sets differ in the bytes after the length
     * byte, and within a set the commands differ only in the byte before the last. getCardType
     * probes only the *_OLD ones, while DataRecoveryClient.manualSelect sends SELECT_DRTKN and
     * falls back to SELECT_DRTKN_OLD.
     */
    public static final byte SELECT_ITKN[] = new byte[] { 0x00, (byte) 0xA4, 0x04,
            0x00,
            0x10, (byte) 0xA0, 0x00, 0x00, 0x01, 0x71, (byte) 0xFF, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x02, 0x00 };
    
    public static final byte SELECT_DRTKN[] = new byte[] { 0x00, (byte) 0xA4, 0x04,
            0x00,
            0x10, (byte) 0xA0, 0x00, 0x00, 0x01, 0x71, (byte) 0xFF, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x03, 0x00 };
    
    public static final byte SELECT_MTKN[] = new byte[] { 0x00, (byte) 0xA4, 0x04,
            0x00,
            0x10, (byte) 0xA0, 0x00, 0x00, 0x01, 0x71, (byte) 0xFF, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x04, 0x00 };
    
    public static final byte SELECT_ATKN[] = new byte[] { 0x00, (byte) 0xA4, 0x04,
            0x00,
            0x10, (byte) 0xA0, 0x00, 0x00, 0x01, 0x71, (byte) 0xFF, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x05, 0x00 };
    
    public static final byte SELECT_ITKN_OLD[] = new byte[] { 0x00, (byte) 0xA4, 0x04, 0x00,
            0x10, (byte) 0xDE, (byte) 0xC8, 0x11, 0x00, 0x18, (byte) 0xFF, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x02, 0x00 };
    
    public static final byte SELECT_DRTKN_OLD[] = new byte[] { 0x00, (byte) 0xA4, 0x04,
            0x00,
            0x10, (byte) 0xDE, (byte) 0xC8, 0x11, 0x00, 0x18, (byte) 0xFF, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x03, 0x00 };
    
    public static final byte SELECT_MTKN_OLD[] = new byte[] { 0x00, (byte) 0xA4, 0x04,
            0x00,
            0x10, (byte) 0xDE, (byte) 0xC8, 0x11, 0x00, 0x18, (byte) 0xFF, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x04, 0x00 };
    
    public static final byte SELECT_ATKN_OLD[] = new byte[] { 0x00, (byte) 0xA4, 0x04,
            0x00,
            0x10, (byte) 0xDE, (byte) 0xC8, 0x11, 0x00, 0x18, (byte) 0xFF, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x05, 0x00 };
    
    /**
     * Five-byte prefix that the historical bytes must start with before getCardType reads a type
     * byte from them.
     */
    public static final byte BRILEVEL[] = new byte[] { (byte)'D', (byte)'e', (byte)'c', (byte)'r', (byte)'u' };
    
    protected CardType getCardType(CardID cid, CardServiceScheduler scheduler)
    throws CardTerminalException {
        
        // Becomes true only when the historicals match the whole layout, including the 0x02
        // marker. The type then comes from cardID and no select is sent.
        boolean v2_1SmartCardID = false;
        byte cardID = (byte)0xFF;
        
        // historicals: "Brilevel", 0x01, card type, 0x02, plus two more bytes
        byte[] histBytes = cid.getHistoricals();
        // 5 + 1 + 1 + 1 + 2 = 10 bytes: "Brilevel", 0x01, the type, 0x02 and two more. Any other
        // length goes straight to the probes.
        if( histBytes.length == (BRILEVEL.length + 1 + 1 + 1 + 2) &&
                Utility.arrayCompare(BRILEVEL, 0, histBytes, 0, BRILEVEL.length) == 0) {
            // Example: ten historical bytes made of the BRILEVEL prefix, then 0x01, 0x05, 0x02 and
            // two more bytes, put 0x05 in cardID, set the flag and give CardType(5). With 0x03 at
            // index 7, cardID is still read but the probes decide.
            int currentIndex = BRILEVEL.length;
            if (histBytes[currentIndex] == 1) {
                currentIndex++;
                cardID = histBytes[currentIndex];
                currentIndex++;
                if(histBytes[currentIndex] == 2) {
                    v2_1SmartCardID = true;
                }
            }
        }
        
        CardType result = CardType.UNSUPPORTED;
        
        CardChannel cch = null;
        
        try {
            
            // The channel is allocated even when the historicals already decided the type. The
            // finally block releases it on each exit, including the early returns.
            cch = scheduler.allocateCardChannel(this, false);
            
            if (cch != null) {

                // Only 0x02, 0x03 or 0x05 match a case in getClasses, so any other byte read here
                // gets no class there.
                if (v2_1SmartCardID == true) {
                    return new CardType(cardID);
                }
                
                // The probes run in this order and the first select answered with 0x9000 wins. A
                // CardTerminalException from a probe leaves the method. An
                // InvalidCardChannelException is logged below and ends in UNSUPPORTED.
                if (trySelect(cch, SELECT_ATKN_OLD)) {
                    return new CardType(5);
                }
                
                if (trySelect(cch, SELECT_DRTKN_OLD)) {
                    return new CardType(3);
                }
                
                if (trySelect(cch, SELECT_ITKN_OLD)) {
                    return new CardType(2);
                }
                
                if (trySelect(cch, SELECT_MTKN_OLD)) {
                    return new CardType(4);
                }
                
            } else {
                throw new CardTerminalException("Could not allocate card channel for card type determination.");
            }
        } catch (InvalidCardChannelException ccex) {
            
            System.err.println("InvalidCardchannelException: "+ccex.getMessage());
            ccex.printStackTrace();
            
        } finally {
            
            scheduler.releaseCardChannel(cch);
        }
        
        return result;
    }
    
    
    /**
     * Filled lazily by getClasses and shared by all factory instances, so later calls reuse the
     * loaded class.
     */
    static Class internalCardServiceImplClass;
    static Class dataRecoveryCardServiceImplClass;
    static Class adminCardServiceImplClass;
    
    /**
     * Get the appropriate classes for the card type detected.
     * Throws NoClassDefFoundError if a class cannot be loaded.
     **/
    protected Enumeration getClasses(CardType cardType) {
        
        dcr_classes = new Vector();
        
        // Only types 5, 3 and 2 map to a class. Any other type returns an empty enumeration.
        switch (cardType.getType()) {
            case 5:
                if (adminCardServiceImplClass == null)
                    adminCardServiceImplClass = loadClass("com.brilevel.token.client.pcsc.AdminCardServiceImpl");
                dcr_classes.addElement(adminCardServiceImplClass);
                
                break;
                
            case 3:
                if (dataRecoveryCardServiceImplClass == null)
                    dataRecoveryCardServiceImplClass = loadClass("com.brilevel.token.client.pcsc.DataRecoveryCardServiceImpl");
                dcr_classes.addElement(dataRecoveryCardServiceImplClass);
                
                break;         
                
            case 2:
                if (internalCardServiceImplClass == null)
                    internalCardServiceImplClass = loadClass("com.brilevel.token.client.pcsc.InternalCardServiceImpl");
                dcr_classes.addElement(internalCardServiceImplClass);
                break;
                
            default:
                break;    
        }
        
        return dcr_classes.elements();
    }
    
    /**
     * Send the given select APDU over the card channel.
     * 
     * @param cc
     * @param select
     * @return true if the card answered 0x9000
     * @throws InvalidCardChannelException
     * @throws CardTerminalException
     */
    protected boolean trySelect(CardChannel cc, byte select[])
    throws InvalidCardChannelException, CardTerminalException {
        
        boolean retval = false;
        
        ResponseAPDU resp;
        
        CommandAPDU cmd = new CommandAPDU(select);
        
        resp = cc.sendCommandAPDU(cmd);
        
        // Only the exact status word 0x9000 counts, and any other status word makes this probe
        // false.
        if (resp.sw() == 0x9000)
            retval = true;
        
        return retval;
    }
    
    /**
     * Wraps the checked ClassNotFoundException in an unchecked NoClassDefFoundError with the same
     * message, so getClasses declares nothing.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}

/*
 * Identifies which kind of token is in the reader and names the card service class for it.
 * getCardType reads the type from a fixed layout in the ATR historical bytes. If that fails, it
 * probes the card with the SELECT_* commands through trySelect. getClasses then switches on the
 * resulting type number (2 to 5) and picks one implementation class, loading each class once and
 * caching it in a static field.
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

public class BrilevelCardServiceFactory extends CardServiceFactory
{
    /**
     * Rebuilt on every getClasses call, it holds at most one class: the one matching the card
     * type.
     */
    Vector dcr_classes; /*Vector containing all available classes for brilevel cards */
	
	/**
	 * These are the command APDUs sent by trySelect when the historical bytes do not identify the
	 * card. A 0x9000 reply to one of them fixes the type as 5, 3, 2 or 4.
	 */
	public static final byte[] SELECT_ITKN_OLD = {(byte)0x00, (byte)0xa4, (byte)0x04, (byte)0x00, (byte)0x10, (byte)0xde, (byte)0xc8, (byte)0x11, (byte)0x00, (byte)0x18, (byte)0xff, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x02, (byte)0x00};
	public static final byte[] SELECT_DRTKN_OLD = {(byte)0x00, (byte)0xa4, (byte)0x04, (byte)0x00, (byte)0x10, (byte)0xde, (byte)0xc8, (byte)0x11, (byte)0x00, (byte)0x18, (byte)0xff, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x03, (byte)0x00};
	public static final byte[] SELECT_MTKN_OLD = {(byte)0x00, (byte)0xa4, (byte)0x04, (byte)0x00, (byte)0x10, (byte)0xde, (byte)0xc8, (byte)0x11, (byte)0x00, (byte)0x18, (byte)0xff, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x04, (byte)0x00};
	public static final byte[] SELECT_ATKN_OLD = {(byte)0x00, (byte)0xa4, (byte)0x04, (byte)0x00, (byte)0x10, (byte)0xde, (byte)0xc8, (byte)0x11, (byte)0x00, (byte)0x18, (byte)0xff, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x05, (byte)0x00};
	/**
	 * The historical bytes must start with this prefix before the type byte is read from them.
	 */
	public static final byte[] BRILEVEL = { (byte)'D', (byte)'e', (byte)'c', (byte)'r', (byte)'u' };
	
	public BrilevelCardServiceFactory()
	{
	
		System.out.println("dcrCardServiceFactory...");
	}
	
	/**
	 * Loads a card service class by name, turning a missing class into a
	 * NoClassDefFoundError.
	 *
	 * @param name the class name of the card service
	 */
	private static Class loadClass(String name)
	{
	    try
		{
	    return Class.forName(name);
	    }
		catch (ClassNotFoundException x)
		{ throw new NoClassDefFoundError(x.getMessage()); }
	}
	
	/**
	 * Determines the card type from the ATR historical bytes, or else by
	 * trying to select each known applet.
	 */
	protected CardType getCardType(CardID cid, CardServiceScheduler cs) throws CardTerminalException
	{
		System.out.println("getCardType...");
        
        // Stays -1 unless the historical bytes pass all checks; only foundType decides whether it
        // is used.
        byte retval = -1;
		boolean foundType=false;
		byte[] historical = cid.getHistoricals();
		Utility.printByteArray("atr historical bytes",historical);
		System.out.println("expected length"+(BRILEVEL.length+1+1+1+2));
		System.out.println("brilevel present: " + Utility.arrayCompare(BRILEVEL, 0, historical, 0, BRILEVEL.length));
		// make sure we have an expected length
		if(historical.length!=(BRILEVEL.length+1+1+1+2))
		{
			retval=-1;
		}
		// make sure the historicals start with "Brilevel"
		else if(Utility.arrayCompare(BRILEVEL, 0, historical, 0, BRILEVEL.length)!=0)
		{
			retval=-1;
		}
		else
		{
			// make sure tlv data length 01
			int offset = BRILEVEL.length;
			if(historical[offset]!=0x01)
			{
				retval=-1;
			}
			else
			{   // fetch retval
				++offset;
				// Example: the prefix followed by 01 04 02 xx xx gives retval 4, which getClasses
				// maps to the management service. Any byte is accepted here, so a 7 yields
				// CardType(7) and later an empty class list.
				retval=historical[offset]; 
				
				// now confirm length value
				++offset;
				if(historical[offset]!=0x02)
				{
					retval=-1;
				}
				else
				{
					System.out.println("retval: "+retval);
					foundType=true;
				}
			}
		}
		
			// The channel is allocated before foundType is checked, so a null channel throws even
			// when the historical bytes already gave the type.
			CardChannel dchan = null;
			try {
				dchan = 
					cs.allocateCardChannel(this, false);
				if (dchan == null)
					throw new CardTerminalException(
								       "Could not allocate card channel for card type determination.");
				
				if(foundType)
				{
					return new CardType(retval);
				}
				else if (trySelect(dchan, SELECT_ATKN_OLD)) {
					return new CardType(5);
				} else if (trySelect(dchan, SELECT_DRTKN_OLD)) {
					return new CardType(3);
				} else if (trySelect(dchan, SELECT_ITKN_OLD)) {
				   return new CardType(2);
				} else if (trySelect(dchan, SELECT_MTKN_OLD)) {
					return new CardType(4);
				}
			} catch (InvalidCardChannelException e) {
				System.err.println("InvalidCardchannelException: " +e.getMessage());
				e.printStackTrace();
			} finally {
				// Runs on every path, including the early returns above, so the channel is
				// released after each attempt.
				cs.releaseCardChannel(dchan);
			}
			return CardType.UNSUPPORTED;
	}
	
	protected Enumeration getClasses(CardType cardType)
		{
			System.out.println("getClasses...: "+cardType.getType());
		
			// Types outside 2 to 5 match no case, and the method returns an empty enumeration.
			dcr_classes = new Vector();
			switch(cardType.getType())
			{
				case 5:
					// The class is loaded on first use and cached in the static field. A missing
					// class raises NoClassDefFoundError from loadClass.
					dcr_classes.addElement(adminCardServiceImplClass != null
						       ? adminCardServiceImplClass
						       : (adminCardServiceImplClass
							  = loadClass("com.brilevel.token.client.pcsc.AdminCardServiceImpl")));
					break;
				case 4:
					dcr_classes.addElement(managementCardServiceImplClass != null
						       ? managementCardServiceImplClass
						       : (managementCardServiceImplClass
							  = loadClass("com.brilevel.token.client.pcsc.ManagementCardServiceImpl")));
					break;
				case 3:
					dcr_classes.addElement(dataRecoveryCardServiceImplClass != null
						       ? dataRecoveryCardServiceImplClass
						       : (dataRecoveryCardServiceImplClass
							  = loadClass("com.brilevel.token.client.pcsc.DataRecoveryCardServiceImpl")));
					break;
				case 2:
					dcr_classes.addElement(internalCardServiceImplClass != null
						       ? internalCardServiceImplClass
						       : (internalCardServiceImplClass
							  = loadClass("com.brilevel.token.client.pcsc.InternalCardServiceImpl")));
					break;
			}
			return (dcr_classes.elements());
		}
	
	/**
	 * These class caches are shared by all factory instances and filled lazily by getClasses. Each
	 * stays null until its card type is first seen.
	 */
	static Class internalCardServiceImplClass;
	static Class dataRecoveryCardServiceImplClass;
	static Class managementCardServiceImplClass;
	static Class adminCardServiceImplClass;
	
	/**
	 * Returns true only for status word 0x9000; any other status gives false. Terminal and channel
	 * exceptions propagate to getCardType.
	 */
	protected boolean trySelect(CardChannel dchan, byte[] sel)
		throws InvalidCardChannelException, CardTerminalException
	{
		CommandAPDU cmd = new CommandAPDU(sel);
		ResponseAPDU resp = dchan.sendCommandAPDU(cmd);
		if (resp.sw() == 0x9000) {
			return true;
		} else {
			return false;
		}
	}

}

/*
 * Implements the card service by sending each command APDU over a card channel that is allocated
 * for that single call and released afterwards. The two send methods differ only in logging. Both
 * look at the Le byte first and wrap terminal errors as CardServiceException.
 */
package com.brilevel.token.client.pcsc;

import com.brilevel.token.client.Utility;

import opencard.core.service.CardChannel;
import opencard.core.service.CardService;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

public class BrilevelCardServiceImpl extends CardService implements BrilevelCardService {

	/**
	 * Sends the command over the card channel, logging command and response.
	 */
	public ResponseAPDU sendCommand(CommandAPDU command) throws CardServiceException {
		ResponseAPDU retval = null;

		byte[] cmd = command.getBuffer();
		
		// Assumes a short APDU with Lc at index 4, so the length is a 5-byte header plus Lc data
		// bytes plus one Le byte. Example: Lc 0x10 gives 22, and if the command is 22 bytes long,
		// index 21 is Le.
		int m = cmd[4]&0xFF;
		int instructionLength = 5 + m + 1;
		
		if(instructionLength==command.getLength())
		{ // the byte after the data is the Le byte
			--instructionLength;
			// A zero Le only prints a warning; the command is still sent unchanged.
			if(cmd[instructionLength]==0)
			{
				System.out.println("!!!!! LE = 00 !!!!!");
			}
		}

		try {
			// The channel is released in finally, so none is held between commands even when
			// sending fails.
			allocateCardChannel();
			CardChannel chan = getCardChannel();
			System.out.println("command:"+command.getLength());
			System.out.println(command.toString());
			retval = chan.sendCommandAPDU(command);
			System.out.println("resp:");
			System.out.println(retval.toString());
		} catch (CardTerminalException cte)
		{
			System.err.println("card terminal exception: " + cte.getMessage());
			cte.printStackTrace();
			// Only the message is carried over into the CardServiceException.
			throw new CardServiceException(cte.getMessage());
		} finally {
			releaseCardChannel();
		}
		return retval;
	} 
	
	/**
	 * Sends the command over the card channel, logging only the header and
	 * the status word.
	 */
	public ResponseAPDU sendCommandSilent(CommandAPDU command) throws CardServiceException {
		
		ResponseAPDU retval = null;

		byte[] cmd = command.getBuffer();
		
		int m = cmd[4]&0xFF;
		int instructionLength = 5 + m + 1;
		
		if(instructionLength==command.getLength())
		{ // the byte after the data is the Le byte
			--instructionLength;
			if(cmd[instructionLength]==0)
			{
				System.out.println("!!!!! LE = 00 !!!!!");
			}
		}

		try {
			allocateCardChannel();
			CardChannel chan = getCardChannel();
			System.out.println("command: "+command.getLength());
			// Logs only the leading bytes of the command, not the full APDU.
			Utility.printByteArray(cmd,0,4);
			retval = chan.sendCommandAPDU(command);
			System.out.println("\nresp: "+Integer.toHexString(retval.sw())+"\n");
		} catch (CardTerminalException cte)
		{
			System.err.println("card terminal exception: " + cte.getMessage());
			cte.printStackTrace();
			throw new CardServiceException(cte.getMessage());
		} finally {
			releaseCardChannel();
		}
		return retval;
	} 
	
}

/*
 * Base service that the type-specific services extend. Each call allocates a channel, sends the
 * APDU and releases the channel, then records whether the exchange failed. sendCommand and
 * sendCommandSilent differ only in how much they log. warmReset needs the scheduler that
 * initialize stores.
 */
package com.brilevel.token.client.pcsc;

import com.brilevel.token.client.Utility;

import opencard.core.service.CardChannel;
import opencard.core.service.CardService;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

public class BrilevelCardServiceImpl extends CardService implements
		BrilevelCardService {

	/**
	 * Each send clears this after a success and sets it, with the message, on a terminal failure,
	 * so it reflects only the latest send.
	 */
	boolean errorCond = false;

	String errorString = "";

	CardServiceScheduler m_scheduler;

	/**
	 * Package-private, so it is only reachable through subclasses in this package.
	 */
	BrilevelCardServiceImpl() {

	}
	
	public String getErrorString() {
		return errorString;
	}

	protected void initialize(CardServiceScheduler scheduler, SmartCard card,
			boolean exclusive) throws CardServiceException {

		super.initialize(scheduler, card, exclusive);
		m_scheduler = scheduler;
	}

	public boolean isErrorCondition() {
		return errorCond;
	}

	public ResponseAPDU sendCommand(CommandAPDU command)
			throws CardServiceException {

		ResponseAPDU response = null;

		byte buffer[] = command.getBuffer();

		// warn if the command carries a trailing Le byte of zero
		int len = buffer[4] & 0xFF;
		// Byte 4 is read as the data length, so the buffer needs at least five bytes. With a data
		// length of 16 the expected total is 16 + 5 + 1 = 22. A 22-byte command whose byte 21 is
		// zero prints the warning.
		len = len + 5 + 1;

		if (len == command.getLength()) {
			len--;
			if (buffer[len] == 0) {
				System.out.println("!!!!! LE = 00 !!!!!");
			}
		}

		try {
			allocateCardChannel();
			CardChannel chan = getCardChannel();
			System.out.println("command:" + command.getLength());
			System.out.println(command.toString());

			response = chan.sendCommandAPDU(command);

			System.out.println("resp:");
			System.out.println(response.toString());

			errorCond = false;
			errorString = "";
		} catch (CardTerminalException cte) {

			// The error state is recorded before the exception is rethrown as a
			// CardServiceException, and the finally block still releases the channel.
			errorCond =true;
			errorString = cte.getMessage();

			System.err.println("card terminal exception: " + cte.getMessage());
			cte.printStackTrace();

			throw new CardServiceException(cte.getMessage());

		} finally {
			releaseCardChannel();
		}

		return response;
	}

	public ResponseAPDU sendCommandSilent(CommandAPDU command)
			throws CardServiceException {
	
		ResponseAPDU response = null;

		byte buffer[] = command.getBuffer();

		// warn if the command carries a trailing Le byte of zero
		int len = buffer[4] & 0xFF;
		len = len + 5 + 1;

		if (len == command.getLength()) {
			len--;
			if (buffer[len] == 0) {
				System.out.println("!!!!! LE = 00 !!!!!");
			}
		}

		try {
			allocateCardChannel();
			CardChannel chan = getCardChannel();
			System.out.println("command: " + command.getLength());
			Utility.printByteArray(buffer, 0, 4);

			response = chan.sendCommandAPDU(command);

			System.out.println("\nresp: "+Integer.toHexString(response.sw())+"\n");

			errorCond = false;
			errorString = "";
		} catch (CardTerminalException cte) {

			errorCond =true;
			errorString = cte.getMessage();

			System.err.println("card terminal exception: " + cte.getMessage());
			cte.printStackTrace();

			throw new CardServiceException(cte.getMessage());
		} finally {
			releaseCardChannel();
		}

		return response;
	}
	

	public byte[] warmReset() throws CardServiceException,
			CardTerminalException {
		// Before initialize the scheduler is null, so this returns null without touching the card.
		// Unlike the send methods, terminal exceptions propagate unchanged and errorCond is left
		// alone.
		if (m_scheduler == null) {
			System.out.println("warmReset: scheduler null");
			return null;
		}
		byte retval[] = null;
		try {
			allocateCardChannel();
			CardChannel chan = getCardChannel();
			CardID id = m_scheduler.reset(chan, true);
			retval = id.getATR();

		} finally {
			releaseCardChannel();
		}

		return retval;
	}
}

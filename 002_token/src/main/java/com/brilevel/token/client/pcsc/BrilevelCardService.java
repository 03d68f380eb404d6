/*
 * Operations every card service here offers: raw APDU exchange with full or brief logging, a warm
 * reset returning the card's new ATR, and the error flag and message from the last exchange.
 */
package com.brilevel.token.client.pcsc;

import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.service.CardServiceInterface;

public interface BrilevelCardService extends CardServiceInterface {

	public String getErrorString();

	public boolean isErrorCondition();

	public byte[] warmReset() throws CardServiceException, CardTerminalException;

	public ResponseAPDU sendCommand(CommandAPDU c) throws CardServiceException;
	
	public ResponseAPDU sendCommandSilent(CommandAPDU c) throws CardServiceException;

}

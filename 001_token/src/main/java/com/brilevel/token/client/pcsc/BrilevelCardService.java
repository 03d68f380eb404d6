/*
 * Declares the card service contract for sending command APDUs to the card, with a fully logged
 * and a tersely logged variant.
 */
package com.brilevel.token.client.pcsc;

import opencard.core.service.CardServiceException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.service.CardServiceInterface;

public interface BrilevelCardService extends CardServiceInterface
{
	public ResponseAPDU sendCommand(CommandAPDU command) throws CardServiceException;

	public ResponseAPDU sendCommandSilent(CommandAPDU command) throws CardServiceException;

}

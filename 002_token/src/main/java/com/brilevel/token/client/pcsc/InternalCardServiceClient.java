/*
 * Adapts an InternalCardService to the InternalClient base class. send and sendSilent pass each
 * APDU to the service's sendCommand or sendCommandSilent. Both turn a CardServiceException into an
 * AppletCommException carrying the same message.
 */
package com.brilevel.token.client.pcsc;

import com.brilevel.token.client.AppletCommException;

import opencard.core.service.CardServiceException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

public class InternalCardServiceClient extends InternalClient {

	// util class to implement operation
	InternalCardService cs = null;

	/**
	 * Being private, this constructor keeps outside code from creating a client without a service.
	 */
	private InternalCardServiceClient() {

	}

	public InternalCardServiceClient(InternalCardService c) {
		System.out.println("*****in InternalCardServiceClient.\n");
		cs = c;
	}

	public ResponseAPDU send(CommandAPDU cmd) throws AppletCommException {
		try {

			ResponseAPDU resp = cs.sendCommand(cmd);
			return resp;
		} catch (CardServiceException cse) {

			throw new AppletCommException(cse.getMessage());
		}
	}
	
	public ResponseAPDU sendSilent(CommandAPDU cmd) throws AppletCommException {
		try {
			ResponseAPDU resp = cs.sendCommandSilent(cmd);
			return resp;			
		} catch (CardServiceException cse) {

			throw new AppletCommException(cse.getMessage());
		}
	}

}

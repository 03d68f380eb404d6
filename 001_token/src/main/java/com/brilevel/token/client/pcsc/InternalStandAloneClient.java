package com.brilevel.token.client.pcsc;

import com.brilevel.token.client.AppletCommException;

import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * Internal client with no card behind it. Its message builders return the command bytes for a
 * page to relay to a remote ITKN; anything that would go to a card fails.
 */
public class InternalStandAloneClient extends InternalClient {

	public InternalStandAloneClient() {
	}

	public ResponseAPDU send(CommandAPDU cmd) throws AppletCommException {
		throw new AppletCommException("no internal card present");
	}

	public ResponseAPDU sendSilent(CommandAPDU cmd) throws AppletCommException {
		throw new AppletCommException("no internal card present");
	}

}

/*
 * Adapts an AdminCardService into an AdminClient. Each send or sendSilent call goes straight to
 * the service's sendCommand or sendCommandSilent, and a CardServiceException is rethrown as an
 * AppletCommException that keeps only its message.
 */
package com.brilevel.token.client.pcsc;

import com.brilevel.token.client.AppletCommException;

import opencard.core.service.CardServiceException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

public class AdminCardServiceClient extends AdminClient {
    AdminCardService cs = null;
    private AdminCardServiceClient() {
    }

    public AdminCardServiceClient(AdminCardService c) {
    	System.out.println("*****in AdminCardServiceClient.\n");
    	cs = c;
    }

    /**
     * The status word is not checked here; sendBytes in Client rejects anything other than 0x9000.
     */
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

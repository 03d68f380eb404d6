package com.brilevel.token.client.pcsc;

import com.brilevel.token.client.AppletCommException;

import opencard.core.service.CardServiceException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

public class ManagementCardServiceClient extends ManagementClient {

  /**
   * Stays null if the private constructor is used; send and sendSilent would then throw
   * NullPointerException.
   */
  ManagementCardService cs = null;

  /** 
   * creates a <code>ManagementCardServiceClient</code> with null service
   */
  private ManagementCardServiceClient() {}

  /** 
   * creates a <code>ManagementCardServiceClient</code> for the given service
   * @param c a <code>ManagementCardService</code> value
   */
  public ManagementCardServiceClient(ManagementCardService c) {
    System.out.println("*****in ManagementCardServiceClient.\n");
    cs = c;
  }

  /** 
   * send cmd
   * @param cmd a <code>CommandAPDU</code> value
   * @return a <code>ResponseAPDU</code> value
   * @exception AppletCommException if an error occurs
   */
  public ResponseAPDU send(CommandAPDU cmd) throws AppletCommException {
    try {
      ResponseAPDU resp = cs.sendCommand(cmd);
      return resp;
    }
    catch (CardServiceException cse) {
      // Only the message is carried over; the original exception and its stack trace are dropped.
      throw new AppletCommException(cse.getMessage());
    }
  }

  /** 
   * send cmd silent
   * @param cmd a <code>CommandAPDU</code> value
   * @return a <code>ResponseAPDU</code> value
   * @exception AppletCommException if an error occurs
   */
  public ResponseAPDU sendSilent(CommandAPDU cmd) throws AppletCommException {
    try {
      ResponseAPDU resp = cs.sendCommandSilent(cmd);
      return resp;
    }
    catch (CardServiceException cse) {
      // Same wrapping as send: only the message survives.
      throw new AppletCommException(cse.getMessage());
    }
  }

}

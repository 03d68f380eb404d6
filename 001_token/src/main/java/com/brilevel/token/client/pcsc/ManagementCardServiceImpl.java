/*
 * Card service that creates one management client bound to itself and returns it from getMC.
 */
package com.brilevel.token.client.pcsc;

public class ManagementCardServiceImpl extends BrilevelCardServiceImpl
    implements ManagementCardService {

  ManagementCardServiceClient mc = null;
  public ManagementCardServiceImpl() {
    System.out.println("*****in ManagementCardServiceImpl.");
    // Passing this makes the client's send and sendSilent go through this service.
    mc = new ManagementCardServiceClient(this);
  }
 
  public ManagementClient getMC() {
    return mc;
  }
}

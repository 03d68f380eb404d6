/*
 * Card service that builds one AdminCardServiceClient wired back to itself, so getAC always
 * returns that same client.
 */
package com.brilevel.token.client.pcsc;

public class AdminCardServiceImpl extends BrilevelCardServiceImpl implements AdminCardService {
    AdminCardServiceClient ac = null;

    public AdminCardServiceImpl() {
    	System.out.println("*****in AdminCardServiceImpl.");
    	ac = new AdminCardServiceClient(this);
    }

    public AdminClient getAC() { return ac; }

}

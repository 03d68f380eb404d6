/*
 * Card service for type 3 cards. The constructor builds one DataRecoveryCardServiceClient around
 * this service, and authenticate and getDC both delegate to that client.
 */
package com.brilevel.token.client.pcsc;

public class DataRecoveryCardServiceImpl extends BrilevelCardServiceImpl implements
		DataRecoveryCardService {
	/*
	 * This implementation implements authentication (done by
	 * DataRecoveryCardServiceClient)
	 */

	DataRecoveryCardServiceClient dc = null;

	public DataRecoveryCardServiceImpl() {
		System.out.println("*****in DataRecoveryCardServiceImpl.");
		dc = new DataRecoveryCardServiceClient(this);

	}
	
	public int authenticate(String username, String password) {
		return dc.authenticate(username, password);
	}
	
	public DataRecoveryClient getDC() {
		return dc;
	}

}

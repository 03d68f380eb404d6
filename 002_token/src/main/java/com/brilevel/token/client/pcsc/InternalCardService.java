/*
 * Card service that also supplies an InternalClient through getIC.
 */
package com.brilevel.token.client.pcsc;

public interface InternalCardService extends BrilevelCardService {

	public InternalClient getIC();

}

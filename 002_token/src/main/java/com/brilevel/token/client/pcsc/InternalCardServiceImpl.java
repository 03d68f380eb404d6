package com.brilevel.token.client.pcsc;

public class InternalCardServiceImpl extends BrilevelCardServiceImpl implements
		InternalCardService {

	/* just an impl. card operations are done through InternalCardServiceClient */

	InternalCardServiceClient ic= null;
	
	/**
	 * getIC returns the client created here, bound to this service.
	 */
	public InternalCardServiceImpl() {
		super();
		System.out.println("*****in InternalCardServiceImpl.");

		ic = new InternalCardServiceClient(this);
	
	}

	public InternalClient getIC() {
		return ic;
	}

}

package com.brilevel.token.client.pcsc;

import com.brilevel.token.client.AppletCommException;

import opencard.core.event.EventGenerator;
import opencard.core.service.CardRequest;
import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;

/**
 * Command-line tool that recovers the master key from two secret shares
 * using two data recovery cards.
 */
public class SoftwareRecovery {

  // cached BrilevelCardService class, loaded on first use
  private static Class brilevelCardServiceClass;

  /**
   * Converts the checked exception to an Error, which the catch of Exception in
   * waitForRecoveryCard does not stop.
   */
  private static Class loadClass(String s) {
	
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError (e.getMessage());
    }
  }
  
  /** Start Open Card Framework
    */
  public boolean initOCF() throws AppletCommException {
    System.out.println("init ocf called.");
    try {
      // Unlike the applet, no listener is registered here. Cards are obtained by blocking in
      // waitForCard.
      EventGenerator.getGenerator();
	    
      if (SmartCard.isStarted() ) {
	System.err.println("already started!");
      } else {
	SmartCard.start();										
	CardServiceRegistry csr = CardServiceRegistry.getRegistry();		    
	// add brilevel service card
	csr.add (new BrilevelCardServiceFactory());										
      }
      return true;
    } catch (Exception e) {			
      System.err.println("Could not connect to reader/start ocf: " + e.getMessage());		    
      e.printStackTrace();
      throw new AppletCommException("Could not start ocf: " + e.getMessage());
    }
  }
    
  public static void main (String[] args) {
    SoftwareRecovery sra = new SoftwareRecovery();
    try {
      // start ocf
      try {
	sra.initOCF();
      } catch (AppletCommException ace) {
	System.out.println ("ocf did not start: " + ace.getMessage());
	ace.printStackTrace();
	// System.exit does not return, so the finally block and its stopOCF are not reached on these
	// exit paths.
	System.exit(-1);
      }
	    
      // wait for recovery smartcard 1 
      System.out.println ("waiting for first recovery card...");
      // A null result (the message is printed by waitForRecoveryCard) ends the run like the
      // other failures here.
      DataRecoveryClient dc = sra.waitForRecoveryCard(false);
      if (dc == null) System.exit(-1);
      byte[] id1 = null;
      try {
	id1 = dc.getId();
      } catch (AppletCommException ace) {
	System.out.println ("could not get id from first card: " + ace.getMessage());
	ace.printStackTrace();
	System.exit(-1);
      }
      // wait for recovery smartcard 2
      System.out.println ("waiting for second recovery card...");
      dc = sra.waitForRecoveryCard(true);
      if (dc == null) System.exit(-1);
      byte[] id2 = null;
      try {
	id2 = dc.getId();
      } catch (AppletCommException ace) {
	System.out.println ("could not get id from second card: " + ace.getMessage());
	ace.printStackTrace();
	System.exit(-1);
      }
	    
      // authenticate to the card
      dc.authenticate    ("user",
			  "PASSWORD_PLACEHOLDER"
			  );
      // recover secret 1 
      String secretshare = "9cf29eff7c0d9c3df4c1997556c11b885994e2aa08b8d18ea7c0d4ae1c8c400f8488b063081bf9f58f19742ffe2ca5690dd2e186dfc12eb8a5e12d7a90d961d9939c3d7158b55f59ba8a07ec03b8e40356dabf2a82a155eb5b6cc25c5a912446bf3cbb7d3af0e6cd875b515d7cdccdfa6627d1bee3da9abc4048a7d40fa474ec";
      // Share 1 is recovered on the second inserted card, after authenticating to it.
      byte[] secret1 = dc.recoverSecret (Client.stringToByteArray(secretshare),
					 (byte) 0xf0);
      // recover secret 2
      System.out.println ("please switch cards again...");
      // Each switch needs a newly inserted card, which must be authenticated before the second
      // share.
      dc = sra.waitForRecoveryCard(true);
      if (dc == null) System.exit(-1);
      dc.authenticate    ("user",
			  "PASSWORD_PLACEHOLDER"
			  );
      String secretshare2 = "296e67911dbeaa561603d21aaf6b5e4918e5f3cd7258842508e499bbb0043e0f8f44ad72feb4b7a1793a8b97d0caf8ec2e89e3ff87157ef1af861c7e93bd52d18d4ae6309751822ed7654a7b82d6207bf1eb9a6bdeb2db09d151b5d2661757baed9146771fde3439f40daa3f00b46a6f5dff68e4346001f1d4c204a7fa7963bf";
      byte[] secret2 = dc.recoverSecret (Client.stringToByteArray(secretshare2),
					 (byte) 0xf0);
      // recover key
      if (secret1 == null || secret2 == null) System.exit(-1);
      byte[] mk = InternalClient.xorArray (secret1, secret2);
      // XOR is order-independent, so which card recovered which share does not change the key.
      System.out.println ("recovered master key = " + Client.stringify(mk));
    } finally {
      // stop ocf
      sra.stopOCF();
    }
  }

  public void stopOCF() {
    try {
      SmartCard.shutdown();
    } catch (Exception e) {
      System.err.println("Exception in stopOCF: " + e.getMessage());
      e.printStackTrace();
    }
  }

  /** 
   * Waits for a card and returns its data recovery client, or null if the
   * card is not a recovery card or something fails.  With remove set, a
   * newly inserted card is requested.
   */
  public DataRecoveryClient waitForRecoveryCard (boolean remove) {
    try {
      // The first card passes false; every later switch passes true to change the request
      // behaviour.
      int card_behavior = CardRequest.ANYCARD;
      if (remove) {
	card_behavior = CardRequest.NEWCARD;
      }
      // create a new card request
      CardRequest cr = 
	new CardRequest (card_behavior, 
			 null, 
			 brilevelCardServiceClass != null ? brilevelCardServiceClass :
			 (brilevelCardServiceClass = loadClass ("com.brilevel.token.client.pcsc.BrilevelCardService")));
      SmartCard sc;
      sc = SmartCard.waitForCard (cr);
      BrilevelCardService dcrcs;
      dcrcs = (BrilevelCardService) sc.getCardService
	(brilevelCardServiceClass != null ? brilevelCardServiceClass :
	 (brilevelCardServiceClass = loadClass ("com.brilevel.token.client.pcsc.BrilevelCardService"))
	 , false);
      // Any other service type yields null after the message.
      if (dcrcs instanceof DataRecoveryCardService) {
	return ((DataRecoveryCardService) dcrcs).getDC();
      } else {
	System.out.println ("Card is not a Recovery Card.");
      }
    } catch (Exception e) {
      System.err.println("Could not get recovery client: " + e.getMessage());
      e.printStackTrace();
    }
    return null;
  }
}

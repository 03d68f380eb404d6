/*
 * Command-line and applet driver for AdminClient. main parses options and registers the Cryptix
 * provider. init then picks a card terminal by name, and start connects, builds the AdminClient,
 * optionally loads and installs the card application, and selects it. main then runs a fixed
 * sequence: manufacture, a user login and key generation, an admin login, reading keys and
 * certificates, and a challenge whose reply is verified.
 */
package com.brilevel.token.client;

import cryptix.provider.Cryptix;

import java.security.Security;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalRegistry;

public class AdminClientApplet extends ClientApplet {
    /**
     * Limits load and install to the first start of this instance that reaches a connection.
     */
    protected boolean first = true;
    protected boolean loading = false;
    protected String defaultTarget = "gcr410_com1";
    /**
     * Rebuilt on each start after a successful connect; null until then or when connecting fails.
     */
    protected AdminClient ac=null;
    protected CardTerminal termAC = null;
    
    public AdminClientApplet () {
    	super();
    	keyFile = "gse.properties";
    }
    
    public AdminClientApplet(String target, String keyFile) {
    	defaultTarget = target;
    	this.keyFile = keyFile;
    }
    
    /**
     * Returns the same client as getClient.
     */
    public AdminClient getAC() {
    	return ac;
    }

    public AdminClient getClient() {
    	return ac;
    }
    
    public void init() {
    	init(defaultTarget);
    }
    
    /**
     * super.init runs first; afterwards every terminal in the inherited enumeration is printed
     * before one is chosen.
     */
    public void init(String termTarget) {
    	super.init();
    	System.out.println("examining terminals...");
    	
    	if (terminals != null) {
	
	    while (terminals.hasMoreElements()) {
		CardTerminal curr = (CardTerminal)terminals.nextElement();
		System.out.println("Found OCF Card Terminal:");
		System.out.println("\t- Name = " + curr.getName());
		System.out.println("\t- Type = " + curr.getType());
		System.out.println("\t- Adress = " + curr.getAddress()+"\n");
	    }
	    
	    // Picks the terminal registered under termTarget, which becomes the one start connects to.
	    term = CardTerminalRegistry.getRegistry().cardTerminalForName(termTarget);
	    System.out.println("terminal set to " + term.getName());
    	} else System.out.println("uhoh terminals null!");
    }
    
    
    public boolean isLoading() { return loading; }

    public static void main(String argv[]) {
    	
	boolean loadp = false;
	String target = "Simulator";
	String keyFile = "GXP211_PK.properties";
	// -load turns on loading, -card switches to the physical reader, and -target consumes the next
	// argument, exiting with -1 if it is missing.
	for (int i = 0; i < argv.length; i++) {
	    	if (argv[i].toLowerCase().equals("-load"))
			loadp = true;
	    	if (argv[i].toLowerCase().equals("-card")) {
	    		keyFile = "GXP211_PK.properties";
	    		target = "gcr410_com1";
	    	}
	    	if (argv[i].toLowerCase().equals("-target")) {
	    		if ((++i) == argv.length) {
			    System.err.println("-target needs <target>");
			    System.exit(-1);
			}
			target = argv[i];
	    	}
		
	}
	
	// Position 1 makes Cryptix the first provider consulted, so the RSA cipher lookup in
	// AdminClient's constructor, run inside start, finds it.
	Security.insertProviderAt(new Cryptix(),1);

	AdminClientApplet clientapp = null;

	clientapp = new AdminClientApplet(target, keyFile);
	
	System.out.println("----- start of " + "Admin" + " client application -----");
    	clientapp.init();	
    	// Must precede start, which reads the loading flag.
    	clientapp.setLoading(loadp);
    	clientapp.start();
	System.out.println("init & started... ");
    	// ac is still null when the connection failed, so nothing further can run.
    	if (clientapp.ac == null) {
    	    System.exit(-1);
    	}

    	clientapp.ac.manufacture(new Signer("brilevel"));
    	clientapp.ac.authenticate("homer", "<user-password>");
    	
	if(clientapp.ac.genKey()==null) {
	    System.out.println("gen key failed!");
	}
	
	clientapp.ac.authenticate("admin", "<admin-password>");
	try {
	    Utility.printByteArray("auth key",clientapp.ac.getAuthPubKey());
	    Utility.printByteArray("brilevel cert",clientapp.ac.getBrilevelCert());
	    byte[] localPubKey = clientapp.ac.getLocalPubKey();
	    Utility.printByteArray("local key",localPubKey);
	    Utility.printByteArray("local cert",clientapp.ac.getLocalCert());
	    
	    /**
	     * skip the leading byte of the local key
	     */
	    byte[] localKey = new byte[133];
            // The copy starts with the modulus length byte that sendChallenge expects.
            System.arraycopy(localPubKey, 1, localKey, 0, 133);
	    
    	    // Fixed nonce 0,1,...,15.
    	    byte[] nonce = new byte[16];
	    for(int i = 0; i < nonce.length; i++)
		nonce[i] = (byte)i;    	    
	    clientapp.ac.displayStatus();
	    // The same array serves as both nonce and salt, and verifyAuthResp receives it the same
	    // way.
	    byte [] resp = clientapp.ac.sendChallenge(localKey, nonce, nonce);
	    if(clientapp.ac.verifyAuthResp(resp,"admin","<admin-password>", nonce, nonce))
		System.out.println("user auth verified.");
	    else
		System.out.println("user cryptogram failed!");
	} catch (Exception e) {
	    System.out.println("error getting keys/certs: " + e.getMessage());
	    e.printStackTrace();
	}	
	clientapp.stop();
	System.out.println("----- end of " + "Admin" + " client application -----");
	System.exit(0);
    }
    
    public void setLoading(boolean v) {
    	loading = v;
    }
    
    /**
     * Order matters: connect, build the client, then load and install only on the first pass, then
     * select.
     */
    public void start () {
    	super.start();
    	
    	try {
    		if (connect(term)) {
    			System.out.println("keyfile: "+super.keyFile);
    			ac = new AdminClient(super.cardService, super.keyFile);
    			if (first) {
    				if (isLoading()) {
    					load(ac);
    					install(ac);
    				}
				
    				first = false;
    			}
			
    			select(ac);
    		} else System.err.println("applet not started because of error connecting.");
    	} catch (AppletCommException e) {
    		// Only records and reports the failure if no earlier error was set, so an existing
    		// error code is kept.
    		if (error_cond == NO_ERROR) {
			error_cond = ERROR_UNKNOWN;
	
			System.err.println("Could not select application: " + e.getMessage());
			e.printStackTrace();
    		}
    	}
    }
}

/*
 * Test tool that connects to a card terminal, prepares an InternalClient, opens a secure session,
 * signs a fixed four-byte message and verifies the signature. main builds the applet with a target
 * name and key file. init chooses the terminal, and start then connects, optionally loads and
 * installs, and selects the applet. start must follow init because it reads the term field that
 * init sets, and setLoading must come before start.
 */
package com.brilevel.token.client;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalRegistry;

public class SignatureTestApplet extends ClientApplet
{

    protected InternalClient ic   = null;

    /**
     * Limits load and install to the first start call on this instance.
     */
    protected boolean        first   = true;
    protected boolean        loading = false;

    /**
     * Terminal name used by the no-argument init; the two-argument constructor replaces it.
     */
    protected String        defaultTarget = "Simulator";

   

    public SignatureTestApplet()
    {
        keyFile = "gse.properties";
    }


    public SignatureTestApplet(String target, 
								String keyFile)
    {
        defaultTarget = target;
		this.keyFile = keyFile;
    }



    public InternalClient getClient()
    {
        return ic;
    }

    public void init()
    {
        init(defaultTarget);
    }


    /**
     * The terminal is listed and chosen only when the inherited terminals enumeration is non-null;
     * otherwise term is not assigned here.
     */
    public void init(String termTarget)
    {
        super.init();
        System.out.println("examining terminals...");
        if (terminals != null) {
                while (terminals.hasMoreElements()) {
                    CardTerminal curr = ((CardTerminal) terminals.nextElement());
                    System.out.println("Found OCF Card Terminal:");
                    System.out.println("\t- Name = " + curr.getName());
                    System.out.println("\t- Type = " + curr.getType());
                    System.out.println("\t- Adress = " + curr.getAddress() + "\n");
                }
   
                term = 
        	   	   CardTerminalRegistry.getRegistry().
                       		                cardTerminalForName(termTarget); 
                if (term != null) {
                	    System.out.println("terminal set to " + term.getName());
				} else {
        	   			term = 
        	        	   	   CardTerminalRegistry.getRegistry().
                       		               cardTerminalForName("SchlumbergerSema Reflex Lite 0"); 
                	    System.out.println("secondary select got : " + term.getName());
				}
   
        } else System.out.println("uhoh terminals null!");
       
    }

	public boolean isLoading()
	{
		return loading;
	}

   public static void main(String[] argv)
    {
            boolean loadp = false;
			String target = "Simulator";
			String keyFile = "gse.properties";
 		   
			byte param = 0;

			String mkfilename = "encmk.out";

            // Options are matched case-insensitively and unknown arguments are ignored; -target
            // and -param exit with -1 when their value is missing.
            for (int i=0; i<argv.length; i++) {
                if (argv[i].toLowerCase().equals("-load")) {
                    loadp = true;
                }

                if (argv[i].toLowerCase().equals("-target")) {
					i++;

   					if (i == argv.length) {
   						System.err.println("-target needs <target>");
   						System.exit(-1);
   					}
					target = argv[i];
                }
                if (argv[i].toLowerCase().equals("-param")) {
					i++;
   					if (i == argv.length) {
   						System.err.println("-param needs <param>");
   						System.exit(-1);
   					}
					// Integer.decode accepts decimal, 0x or # hex and leading-zero octal.
					// byteValue keeps the low 8 bits, so 0x1FF gives 511 and then -1.
					param = Integer.decode(argv[i]).byteValue();
                }
            }
			
			SignatureTestApplet clientapp  = null;
			clientapp = new SignatureTestApplet(target,keyFile);

            System.out.println("----- start of Internal client application -----");
   
            clientapp.init();
			// Set after init but before start, which reads the flag when deciding whether to load
			// and install.
			clientapp.setLoading(loadp);
            clientapp.start();
   
			System.out.println("init & started... ");
			// ic stays null when start fails to connect, so the run stops with -1 before any
			// command is sent.
			if (clientapp.ic == null) System.exit(-1);
			clientapp.ic.param = param;

   
               try {
   
   				// Signing runs only after establishSecure; an exception from it, sign or
   				// verifySignature skips the remaining steps.
   				clientapp.ic.establishSecure();
   
				byte[] data = { 0x01, 0x02, 0x03, 0x04 };
				Utility.printByteArray("Data to be signed:",data);

  				byte[] signature = clientapp.ic.sign(data);
				Utility.printByteArray("len + signature:",signature);
				System.out.println();
				System.out.println();
				System.out.println();

  				if (clientapp.ic.verifySignature(data,signature)) {
						System.out.println("verified.");
				} else {
						System.out.println("signature did not verify!");
				}


   
               } catch (Exception e) {
                    System.err.println("caught exception running cmds: " +
                                        e.getMessage());
                    e.printStackTrace();
               }
   

            clientapp.stop();
            System.out.println("----- end of Internal client application -----");
            // Exits 0 here, even when verification fails.
            System.exit(0);
    }

	public void setLoading(boolean v)
	{
		loading = v;
	}
		

    /**
     * Reads the key file for the terminal chosen by init, connects, and builds a fresh
     * InternalClient on each call. It loads and installs only on the first call, and only when
     * loading is enabled.
     */
    public void start()
    {
            super.start();

            try {
				keyFile = getKeyFile(term);

                if (connect(term)) {
				    ic = new InternalClient(cardService,keyFile);
   
            	    if (first) {
        			    if (isLoading()) {
							load(ic);
							install(ic);
						}
                	    first = false;
            	    }
				    select(ic);
   
                } else {
   						System.err.println("applet not started because of error connecting.");
				}
            } catch (AppletCommException e) {
                    // error_cond is changed only when it is 0, so only the first failure is
                    // reported; later failures print nothing while it stays non-zero.
                    if (error_cond == 0) {
                        error_cond = -1;
   
                        System.err.println("Could not select application: " +
                                            e.getMessage());
                        e.printStackTrace();
                    } 
            } 
    }
}

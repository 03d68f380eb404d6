/*
 * Command-line tool that resets and re-manufactures one card in a named OCF terminal as a system,
 * admin or data-recovery card, depending on which target option is given. main parses the options,
 * sets the loading and strict flags, and runs init and start from ClientApplet. It then passes the
 * targets to the string overload of resetApplet, which connects, optionally loads and installs,
 * selects, resets and manufactures through the matching client. For the system card path main then
 * also tries an AES secure channel on the same InternalClient. The exit code is 0 on success and
 * -1 on any reported failure.
 */
package com.brilevel.token.client;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalRegistry;

public class ResetCardApplet extends ClientApplet
{

    /**
     * Only one of these three clients is created per run, in the branch of resetApplet that
     * handles the chosen target; main reads ic afterwards to tell whether the system card path
     * ran.
     */
    protected InternalClient ic   = null;
    protected AdminClient    ac   = null;
	protected DataRecoveryClient dc = null;
    /**
     * Terminals are looked up by name in the OCF registry; the one that connects is also copied
     * into the inherited term field.
     */
    protected CardTerminal   termIC    = null;
	protected CardTerminal   termAC    = null;
	protected CardTerminal   termDC    = null; 
	
    /**
     * When true, resetApplet loads and installs the applet instead of calling the debug reset;
     * main sets it from -load before init.
     */
    protected boolean        loading = false;
	
	/**
	 * When true, a card whose applet state is not 1 is rejected, and the data-recovery path also
	 * fails if no user and password are given.
	 */
	boolean strict = false;
   

    public ResetCardApplet()
    {
        keyFile = "gse.properties";
    }

    public void init()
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
        } else System.out.println("uhoh terminals null!");
       
    }

	public boolean isLoading()
	{
		return loading;
	}

	public boolean isStrict()
	{
		return strict;
	}

   public static void main(String[] argv)
    {
            boolean loadp = false;
			boolean strict = false;
			String cfgFile = "gse.properties";
 			String itarget = "Gemplus GemPC410 0";
 			String atarget = null;
			String drtarget = null;
			String username = null;
			String password = null;
			byte[] iaks = null;
			String keypairFilePrefix = "brilevel";
			int retcode = 0;
 		   
            // Options are matched case-insensitively; an unknown option prints a message and exits
            // with -1, and value options consume the following argument.
            for (int i=0; i<argv.length; i++) {
                if (argv[i].toLowerCase().equals("-strict")) {
                    strict = true;
                } else if (argv[i].toLowerCase().equals("-load")) {
                    loadp = true;
                } else if (argv[i].toLowerCase().equals("-itkn")) {
                    itarget = argv[++i];
                } else if (argv[i].toLowerCase().equals("-atkn")) {
                    // An admin or recovery target clears the default system target, so order
                    // matters: with "-atkn A -itkn B", itarget is set again to B and the system
                    // path runs, since resetApplet tests itarget first.
                    atarget = argv[++i];
					itarget = null;
                } else if (argv[i].toLowerCase().equals("-drtkn")) {
                    drtarget = argv[++i];
					itarget = null;
                } else  if (argv[i].toLowerCase().equals("-user")) {
                    username = argv[++i];
                } else  if (argv[i].toLowerCase().equals("-aks")) {
                    // Whitespace is stripped before conversion, so the key may be passed with
                    // spaces in it.
                    iaks = Client.stringToByteArray(
                                           Utility.removeWhitespace(argv[++i]));
                } else  if (argv[i].toLowerCase().equals("-password")) {
                    password = argv[++i];
                } else {
                    System.out.println(argv[i] + " not understood!");
					System.exit(-1);
                }
            }

			// This is only a warning; execution continues, resetApplet returns false when all
			// targets are null, and the exit code becomes -1.
			if ((itarget == null) && (atarget == null) && (drtarget == null)) {
				System.out.println("no targets!");
			}

			// The signer is built from the fixed "brilevel" prefix and passed to every manufacture
			// call.
			Signer brilevelSigner = new Signer(keypairFilePrefix);

            ResetCardApplet clientapp = new ResetCardApplet();
			// Both flags must be set before resetApplet runs, because each of its branches reads
			// isLoading and isStrict.
			clientapp.setLoading(loadp);
			clientapp.setStrict(strict);
   
            clientapp.init();
            clientapp.start();
   
			if (clientapp.resetApplet(itarget,drtarget,atarget,brilevelSigner,iaks,username,password)) {
					System.out.println("Card manufactured.");
	
   		
   				try {
					// ic is non-null only when the system card path ran, so admin and recovery
					// cards skip the AES step; a non-zero result only suppresses the message and
					// leaves retcode at 0.
					if (clientapp.ic != null) {
						if (clientapp.ic.establishSecureAES(iaks,false) == 0) {
   							System.out.println("System Card manufactured.");
						}
					}

   				} catch (Exception e) {
   						e.printStackTrace();
   						retcode = -1;
   						System.out.println("***** error establishing w/AES: " + 
   										e.getMessage());
   		   		}

   		
			} else {
   				System.out.println("***** errors in manufacture.");
				retcode = -1;
			}
   

            clientapp.stop();
            System.exit(retcode);
    }

	/**
	 * Shows the status, calls debugReset on the client, then shows the status again so the two can
	 * be compared; communication errors propagate to the caller.
	 */
	public void resetApplet(Client c)
		throws AppletCommException
	{
				System.out.println("status before reset: ");
   				c.displayStatus();
   					
   				System.out.println("resetting...");
   					
   				c.debugReset();
   				System.out.println("status after reset: ");
   				c.displayStatus();
   							

	}
	/**
	 * Handles exactly one target, tested in the order itarget, atarget, drtarget; the others are
	 * ignored. Each branch runs the same sequence: look up the terminal, choose the key file,
	 * connect, create the client, load and install when loading, select, check the state when
	 * strict, reset when not loading, then manufacture. Returns true only when every step
	 * succeeded.
	 */
	public boolean resetApplet(String itarget, 
								String drtarget,
								String atarget,
								Signer brilevelSigner,
								byte[] iaks,
								String user,
								String password)
	{

		try {
				if (itarget != null) {
        	   		System.out.println("trying to get terminal : " + itarget);
        	   		termIC =
        	        	   	   CardTerminalRegistry.getRegistry().
                       		                cardTerminalForName(itarget); 
        	   		if (termIC == null) { System.err.println("***** Error: no terminal " + itarget); return false; }
        	   		System.out.println("Terminal set to " + termIC.getName());
                   	// The system path keeps the key file reported for the terminal, unlike the
                   	// admin and recovery paths.
                   	keyFile = getKeyFile(termIC);
        
				    if (connect(termIC)) {
						term = termIC;

						ic = new InternalClient(cardService,keyFile);
							
        				if (isLoading()) {
							load(ic);
							install(ic);
						}
	
						select(ic);

						if (isStrict()) {

   							if (ic.getAppletState() != 1) {

								System.err.println("***** Error: Not a new card!");
								return false;
							}
						}

						// A card that was just loaded and installed is not debug-reset; otherwise
						// the existing applet is reset before manufacture.
						if (! isLoading()) {
   							resetApplet(ic);
						}


						// Only the system card receives iaks; the admin and recovery manufacture
						// calls take the signer alone.
						if (! ic.manufacture(brilevelSigner,iaks)) {
							System.err.println("***** Error: could not manufacture System Card.");
							return false;
						}
						return true;
					} else {
						System.err.println("***** Error: applet not started because of error connecting.");
						return false;
					}

				} else if (atarget != null)	{
        	   		termAC =
        	        	   	   CardTerminalRegistry.getRegistry().
                       		                cardTerminalForName(atarget); 
        	   		if (termAC == null) { System.err.println("***** Error: no terminal " + atarget); return false; }
        	   		System.out.println("ATKN terminal set to " + termAC.getName());
                   	keyFile = getKeyFile(termAC);
					System.out.println("terminal key file reported as " + keyFile);
					// The reported key file is logged and then replaced by a fixed file name; the
					// recovery path does the same.
					keyFile = "GXP211_PK.properties";
					System.out.println("setting key file to " + keyFile);
        
				    if (connect(termAC)) {
						term = termAC;

						ac = new AdminClient(cardService,keyFile);
							
        				if (isLoading()) {
							load(ac);
							install(ac);
						}
	
						select(ac);

						if (isStrict()) {

   							if (ac.getAppletState() != 1) {

								System.err.println("***** Error: Not a new card!");
								return false;
							}
						}


						if (! isLoading()) {
   							resetApplet(ac);
						}
						if (! ac.manufacture(brilevelSigner)) {
							System.err.println("***** Error: could not manufacture Admin card.");
							return false;
						}
						return true;

					} else {
						System.err.println("***** Error: applet not started because of error connecting.");
						return false;
					}

				} else if (drtarget != null)	{
      
        	   		termDC =
        	        	   	   CardTerminalRegistry.getRegistry().
                       		                cardTerminalForName(drtarget); 
        	   		if (termDC == null) { System.err.println("***** Error: no terminal " + drtarget); return false; }
        	   		System.out.println("DRTKN terminal set to " + termDC.getName());
                   	keyFile = getKeyFile(termDC);
					System.out.println("terminal key file reported as " + keyFile);
					keyFile = "GXP211_PK.properties";
					System.out.println("setting key file to " + keyFile);
        
				    if (connect(termDC)) {
						term = termDC;

						dc = new DataRecoveryClient(cardService,keyFile);
							
        				if (isLoading()) {
							load(dc);
							install(dc);
						}
	
						select(dc);

						if (isStrict()) {

   							if (dc.getAppletState() != 1) {

								System.err.println("***** Error: Not a new card!");
								return false;
							}
						}


						if (! isLoading()) {
   							resetApplet(dc);
						}
						if (! dc.manufacture(brilevelSigner)) {
							System.err.println("***** Error: could not manufacture Recovery card.");
							return false;
						}
						// Missing or empty user data is accepted in non-strict mode, which returns
						// true with the card manufactured but no user loaded. In strict mode it is
						// a failure, even though manufacture has already succeeded.
						if (user == null || password == null || user.length() == 0 || password.length() == 0) {

							if (isStrict()) {
								System.err.println("***** Error: no user data provided.");
								return false;

							} else {
								return true;
							}

						}

						if (! dc.loadUser(user,password)) {
							System.err.println("***** Error: could not load user into Recovery Card.");
							return false;
						}
						return true;


					} else {
						System.err.println("***** Error: applet not started because of error connecting.");
						return false;
					}
				

				}
		} catch (AppletCommException e) {
			  
				System.err.println("***** Error: Communication error: " + e.getMessage());
				e.printStackTrace();
		}


		// Reached after a caught communication error, or when all three targets are null.
		return false;
	
	}

	public void setLoading(boolean v)
	{
		loading = v;
	}
		
	public void setStrict(boolean v)
	{
		strict = v;
	}

    public void start()
    {
            super.start();
    }
}

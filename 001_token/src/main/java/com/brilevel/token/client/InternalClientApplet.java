/*
 * Runs a command-line tool that connects to a card terminal, builds an InternalClient on it,
 * manufactures a token and writes the encrypted master key and the AKS to two files. main turns
 * flags into a target, key file, output names and optional AKS byte strings, then calls init,
 * setLoading and start in that order. init picks the terminal by name, and start connects and
 * creates the shared ic field, loading and installing the applet only on the first start when
 * loading is set. After the files are written, boxBoot runs and the process exits with 0.
 */
package com.brilevel.token.client;

import java.io.FileOutputStream;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalRegistry;

/**
 * Provides a command line application for manufacturing a token and
 * writing out the encrypted Master Key and the AKS
 * 
 */
public class InternalClientApplet extends ClientApplet 
{
    /**
     * Stays true until the first start that connects, so load and install happen at most once per
     * instance.
     */
    protected boolean first = true;
    /**
     * Must be set through setLoading before start, because start reads it through isLoading.
     */
    protected boolean loading = false;
    /**
     * Terminal name used by the no-argument init; the two-argument constructor replaces it.
     */
    protected String defaultTarget = "Simulator";
    /**
     * Assigned in start only when connect succeeds; stays null otherwise.
     */
    protected InternalClient ic = null;
    
    /**
     * Constructor.
     * Initializes the app with default values
     */
    public InternalClientApplet ()
    {
        super();
        // start later overwrites keyFile with the value getKeyFile returns for the chosen
        // terminal.
        super.keyFile = "gse.properties";
    }

    /**
     * Constructor.
     * Initializes the app with passed in values
     */
    public InternalClientApplet (String target, String keyFile)
    {
        super();
        defaultTarget = target;
        super.keyFile = keyFile;
    }

    public InternalClient getClient ()
    {
    	return ic;
    }
    
    /**
     * Initialize the application assuming default values
     */
    public void init ()
    {
        // In main this is the target parsed from the command line, because the constructor stored
        // it in defaultTarget.
        init(defaultTarget);
    
    }
    
    /**
     * Initialize the application with passed in values
     */
    public void init (String termTarget)
    {
    	super.init();
    
        System.out.println("examining terminals...");
        if (super.terminals != null)
        {
            // list the available terminals
            while ( super.terminals.hasMoreElements() )
            {
                CardTerminal curr = (CardTerminal) (super.terminals.nextElement() );
                System.out.println("Found OCF Card Terminal:");
                System.out.println ("\t- Name = " + curr.getName());
                System.out.println ("\t- Type = " + curr.getType());
                System.out.println ("\t- Adress = " + curr.getAddress() +"\n");
            }

            // The listing loop above consumes the enumeration; the terminal is looked up by name
            // in the registry, independent of that listing.
            super.term = CardTerminalRegistry.getRegistry().cardTerminalForName(termTarget);
            
            System.out.println ("terminal set to "+ super.term.getName());
        }
        else
        {
            System.out.println("uhoh terminals null!");
        }
    }
    
    public boolean isLoading ()
    {
        return loading;
    }
    
    public static void main(String[] argv)
    {
    	boolean                 loadp = false;
    	String					target = "Simulator";
    	String                  keyFile = "gse.properties";
        byte                    param = 0;
    	String                  mkfilename = "encmk.out";
    	String                  aksfilename = "ccaks.out";
    	String                  keypairFilePrefix = "brilevel";
        byte[]                  iaks = null;
        byte[]                  draks = null;
    	
    	// parse command line arguments
    	for (int i = 0; i < argv.length; i++)
    	{
    		// Flags are lower-cased before comparison, so -LOAD also matches, while flag values
    		// keep their case.
    		if (argv[i].toLowerCase().equals("-load"))
    		{
    			loadp = true;
    		}
    		else if (argv[i].toLowerCase().equals("-card"))
    		{
    			// this is a real, live card
    			keyFile = "card.properties";
    			// Arguments are processed in order, so a -target after -card still overrides this
    			// target.
    			target = "gcr410_com1";
    		}
    		else if (argv[i].toLowerCase().equals("-target"))
    		{
    			i++;
    			// The index has moved past the flag, so equality with the length means the value
    			// is missing.
    			if (i == argv.length)
    			{
    				System.err.println("-target needs <target>");
    				System.exit(-1);
    			}
    			target = argv[i];
    		}
    		else if (argv[i].toLowerCase().equals("-mkfile"))
    		{
    			i++;
    			if (i == argv.length)
    			{
    				System.err.println("-mkfile needs < file>");
    				System.exit(-1);
    			}
    			mkfilename = argv[i];
    		}
    		else if (argv[i].toLowerCase().equals("-aksfile"))
    		{
    			i++;
    			if (i == argv.length)
    			{
    				System.err.println("-aksfile needs < file>");
    				System.exit(-1);
    			}
    			aksfilename = argv[i];
    		}
    		else if (argv[i].toLowerCase().equals("-aks"))
    		{
    			i++;
    			// Whitespace is removed first, so a value containing spaces can be given as one
    			// quoted argument.
    			iaks = Client.stringToByteArray(Utility.removeWhitespace(argv[i]));
    		}
    		else if (argv[i].toLowerCase().equals("-draks"))
    		{
    			i++;
    			draks = Client.stringToByteArray(Utility.removeWhitespace(argv[i]));
    		}
    		else if (argv[i].toLowerCase().equals("-param"))
    		{
    			i++;
    			// Integer.decode accepts decimal, 0x-prefixed hex or 0-prefixed octal; byteValue
    			// keeps the low 8 bits, so "0x1FF" (511) becomes -1 and "200" becomes -56.
    			param = Integer.decode(argv[i]).byteValue();
    		}
    		else
    		{
    			System.out.println(argv[i] + " not understood.");
    			System.exit(-1);
    		}
    	}
    	
    	InternalClientApplet clientapp = null;
        clientapp = new InternalClientApplet(target,keyFile);
        
        System.out.println ("----- start of Internal client application -----");
        
        // init must run before start, because start connects to the terminal that init selects.
        clientapp.init();
        clientapp.setLoading(loadp);
        clientapp.start();
        System.out.println ("init & started... ");
        // ic is null when start could not connect, so nothing below can run.
        if (clientapp.ic == null) System.exit(-1);

        Signer brilevelSigner = new Signer(keypairFilePrefix);
        
        // reset the card unless we're loading the applet
        try
        {
            // The reset is skipped when the applet is being loaded.
            if (loadp == false)
            	clientapp.ic.debugReset();
        }
        catch (Exception e)
        {
            System.out.println("reset failed."+e.getMessage());
        }
        
        System.out.println("making itkn....");
        // initialize card: 
        if (clientapp.ic.manufacture(brilevelSigner,iaks, draks) == false)
        	System.exit(-1);   
        // iaks is null when no -aks flag was given; the AKS file later receives whatever getAKS
        // returns.
        clientapp.ic.setAKS(iaks);
        try
        {
        	byte[] encMK = clientapp.ic.simpleBoxInit();
            // write out the encrypted MK / AKS
            try
            {
            	// The master key file is written before the AKS file, so a failure on the second
            	// write leaves only the first file on disk.
            	FileOutputStream fos = new FileOutputStream(mkfilename);
            	fos.write(encMK);
            	fos.close();
            	fos = new FileOutputStream(aksfilename);
            	fos.write(clientapp.ic.getAKS());
            	fos.close();
            }
            catch (Exception e)
            {
            	System.out.println("could not write enc MK: " + e.getMessage());
            	e.printStackTrace();
            	System.exit(-1);
            }
        }
        catch (RuntimeException e)
        {
        	// Only runtime exceptions from simpleBoxInit reach here, because file-write errors are
        	// caught by the inner handler.
        	System.out.println("runtime exception: "+e.getMessage());
        	try
        	{
        		// Three status queries are attempted only to print debug information; their
        		// failure is reported but does not change the -1 exit.
        		clientapp.ic.getStatus((byte)0xff,(byte)0xaa);
        		clientapp.ic.getStatus((byte)0xfe,(byte)0x64);
        		clientapp.ic.getStatus((byte)0xfd,(byte)0x6a);
        	}
        	catch (Exception e2)
        	{
        		System.out.println("could not get debug info: "+e2.getMessage());
        		e2.printStackTrace();
        	}
        	System.exit(-1);
        }
        
        // Reached only when simpleBoxInit and the file writes succeeded; a failed manufacture, box
        // init or file write exits with -1.
        clientapp.ic.boxBoot();
        clientapp.stop();
        System.out.println ("----- end of Internal client application -----");
        
        System.exit(0);
    }

    public void setLoading (boolean v)
    {
        loading = v;
    }
    
    public void start()
    {
	    super.start();
	    
	    try
	    {
	        // The key file comes from the terminal now in use, replacing the constructor's value
	        // before InternalClient is created with it.
	        super.keyFile = getKeyFile(super.term);
	    
	        if (connect(super.term))
	        {
		        ic = new InternalClient(super.cardService, super.keyFile);
		    
		        // On later starts the applet is only selected, never reloaded.
		        if (first)
		        {
		            // if this is the first time we're running, install
		            if (isLoading())
		            {
		                load(ic);
		                install(ic);
		            }

		            first = false;
		        }
		    
		        select(ic);
	        }
	        else
	        {
	            System.err.println("applet not started because of error connecting.");
	        }
	    }
	    catch (AppletCommException e)
	    {
	        // Only the first error is reported; once error_cond is nonzero, later selection
	        // failures are silent.
	        if (super.error_cond == 0)
	        {
		        super.error_cond = -1;
			    System.err.println("Could not select application: "+e.getMessage());
		        e.printStackTrace();
	        }
	    }
    }
}

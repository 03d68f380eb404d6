/*
 * Command-line program that takes a new internal token through manufacture on a chosen terminal
 * and saves the results to files. main parses options; init selects the terminal by name;
 * setLoading records whether to load and install the applet; and start connects and creates the
 * InternalClient. That client manufactures the token with a Signer and sends the box-init message.
 * It then sets the AKS and reads back the encrypted MK, which is written with the AKS to two files
 * before the box is booted. A failed manufacture or file write exits with -1.
 */
package com.brilevel.token.client;

import java.io.FileOutputStream;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;

public class InternalClientApplet extends ClientApplet {

  /**
   * first limits load and install to the first start call. loading is read there, so setLoading
   * must come before start.
   */
  protected boolean first = true;
  protected boolean loading = false;
  protected String defaultTarget = "Simulator";
  protected InternalClient ic = null;

  public InternalClientApplet () {
    super();
    super.keyFile = "gse.properties";
  }

  public InternalClientApplet (String target, String keyFile) {
    super ();
    this.defaultTarget = target;
    super.keyFile = keyFile;
  }

  public InternalClient getClient () {
    return this.ic;
  }

  public void init () {
    init (defaultTarget);
  }

  public void init (String termTarget) {
    super.init ();
    System.out.println ("examining terminals...");
    if (super.terminals != null) {
      while (super.terminals.hasMoreElements ()) {
	CardTerminal curr ;
	curr = (CardTerminal) super.terminals.nextElement ();
	System.out.println ("Found OCF Card Terminal:");
	System.out.println ("\t- Name = " + curr.getName ());
	System.out.println ("\t- Type = " + curr.getType ());
	System.out.println ("\t- Adress = " + curr.getAddress () + "\n");
      }
      super.term = CardTerminalRegistry.getRegistry().cardTerminalForName (termTarget);
      System.out.println ("terminal set to "+super.term.getName ());
    } else {
      System.out.println ("uhoh terminals null!");
    }
  }

  public boolean isLoading () {
    return this.loading;
  }

  public static void main (String[] argv) {

    boolean loadp = false;
    String target = "Simulator";
    String keyFile = "gse.properties";
    byte param = 0x0;
    String mkfilename   = "encmk.out";
    String aksfilename  = "ccaks.out";
    String keypairFilePrefix = "brilevel";
    byte[] iaks = null;

    for (int i = 0; i < argv.length; i++) {

      // Options apply in order, so later ones win: -card -target X ends with card.properties and
      // target X, while -target X -card ends with gcr410_com1.
      if (argv[i].toLowerCase ().equals ("-load")) {
	loadp = true;
      }
      else if (argv[i].toLowerCase ().equals ("-card")) {
	keyFile = "card.properties";
	target = "gcr410_com1";
      }
      else if (argv[i].toLowerCase ().equals ("-target")) {
	i++;
	if (i == argv.length) {
	  System.err.println ("-target needs <target>");
	  System.exit (-1);
	}
	target = argv[i];
      } 
      else if (argv[i].toLowerCase ().equals ("-mkfile")) {
	i++;
	if (i == argv.length) {
	  System.err.println ("-mkfile needs < file>");
	  System.exit (-1);
	}
	mkfilename = argv[i];
      } 
      else if (argv[i].toLowerCase ().equals ("-aksfile")) {
	i++;
	if (i == argv.length) {
	  System.err.println ("-aksfile needs < file>");
	  System.exit (-1);
	}
	aksfilename = argv[i];
      } else if (argv[i].toLowerCase ().equals ("-aks")) {
        // -aks and -param read the next argument without the bounds check used by -target, -mkfile
        // and -aksfile.
        i++;
        iaks = Client.stringToByteArray (Utility.removeWhitespace (argv[i]));
      } else if (argv[i].toLowerCase ().equals ("-param")) {
	i++;
	// Integer.decode accepts decimal, 0x hex or leading-0 octal, and byteValue keeps the low 8
	// bits: 0x1ff is 511, which becomes -1.
	param = Integer.decode (argv[i]).byteValue ();
      }
      else {
	System.out.println (argv[i] + " not understood."); 
	System.exit (-1);
      }
    }

    InternalClientApplet clientapp = null;

    clientapp = new InternalClientApplet (target, keyFile);
    System.out.println ("----- start of Internal client application -----");
    clientapp.init ();
    clientapp.setLoading (loadp);
    clientapp.start ();
    System.out.println ("init & started... ");

    Signer brilevelSigner   = new Signer (keypairFilePrefix);

    System.out.println ("making itkn....");
    // A false result exits before any file is written.
    if (!clientapp.ic.manufacture (brilevelSigner, iaks)) {
      System.exit (-1);
    }

    // the start init message moves the new ITKN on to key generation, as in BoxInitApplet
    clientapp.ic.sendMessage (new CommandAPDU (clientapp.ic.getBoxInitMessage ()));

    /* now, get the encrypted MK out and write it to file, along with the AKS */
    clientapp.ic.setAKS (iaks);
    byte[] encMK = clientapp.ic.simpleBoxInit ();
    try {
      FileOutputStream fos = new FileOutputStream (mkfilename);
      fos.write (encMK);
      fos.close ();
      
      // If writing the MK fails, the AKS file is never written and the process exits.
      fos = new FileOutputStream (aksfilename);
      fos.write (clientapp.ic.getAKS ());
      fos.close ();

    } catch (Exception e) {
      System.out.println ("could not write enc MK: "+e.getMessage());
      e.printStackTrace ();
      System.exit (-1);
    }

    clientapp.ic.boxBoot ();

    clientapp.stop ();
    System.out.println ("----- end of Internal client application -----");
    System.exit (0);
  }

  public void setLoading (boolean v) {
    this.loading = v;
  }

  public void start () {
    super.start ();
    try {
      super.keyFile = getKeyFile (super.term);
      if (connect (super.term)) {
	
	ic = new InternalClient (super.cardService, super.keyFile);

	// Load and install run only on the first start and only when loading was requested; select
	// runs on every start.
	if (first) {
	  if (isLoading ()) {
	    load (ic);
	    install (ic);
	  }
	  first = false;
	}
	
	select (ic);

      } else {
	System.err.println ("applet not started because of error connecting.");
      }
    } catch (AppletCommException e) {
      // An existing error code is kept, so a later failure is neither stored nor printed.
      if (super.error_cond == NO_ERROR) {
	super.error_cond = ERROR_UNKNOWN;
        System.err.println ("Could not select application: "+e.getMessage ());
	e.printStackTrace ();
      }
    }
  }
}

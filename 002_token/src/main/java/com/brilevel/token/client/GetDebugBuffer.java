/*
 * Command-line tool that connects to a named terminal, selects the internal token through an
 * InternalClient and then drives it in one of three modes chosen by flags. init must run before
 * start, because it picks the terminal that start connects to, and start creates the client that
 * main uses. By default it steps an index through repeated status commands until a two-byte reply
 * arrives, then sends one more status command. -run repeats the secure AES handshake up to 30
 * times, and -runonce runs it twice with different flags.
 */
package com.brilevel.token.client;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalRegistry;

public class GetDebugBuffer extends ClientApplet {

  protected InternalClient ic = null;
  protected String termTarget;

  public GetDebugBuffer () {
    super.keyFile = "gse.properties";
  }

  public GetDebugBuffer (String target) {
    super.keyFile = "gse.properties";
    termTarget = target;
  }

  public void init () {
    super.init ();
    System.out.println ("examining terminals...");
    if (super.terminals != null) {
      while (super.terminals.hasMoreElements ()) {
        CardTerminal curr = (CardTerminal) super.terminals.nextElement ();
        System.out.println ("Found OCF Card Terminal:");
        System.out.println ("\t- Name = " + curr.getName ());
        System.out.println ("\t- Type = " + curr.getType ());
        System.out.println ("\t- Adress = " + curr.getAddress () + "\n");
      }
      // The loop only prints; the terminal used later is looked up here by the -target name.
      super.term = CardTerminalRegistry.getRegistry ().cardTerminalForName (termTarget);
    } else {
      System.out.println ("uhoh terminals null!");
    }
  }

  public static void main (String[] argv) {

    String target = null;
    byte[] iaks = null;
    boolean run = false;
    boolean runonce = false;

    // -target and -aks consume the next argument, -run and -runonce are flags, and anything else
    // exits with -1.
    for (int i = 0; i < argv.length; i++) {
      if (argv[i].toLowerCase ().equals ("-target")) {
        i++;
        target = argv[i];
      }
      else if (argv[i].toLowerCase ().equals ("-aks")) {
        i++;
        iaks = Client.stringToByteArray (Utility.removeWhitespace (argv[i]));
      }
      else if (argv[i].toLowerCase ().equals ("-run")) {
	run = true;
	continue;
      }
      else if (argv[i].toLowerCase ().equals ("-runonce")) {
	runonce = true;
	continue;
      }
      else {
        System.out.println (argv[i] + " not understood!");
        System.exit (-1);
      }
    }

    if (target == null) {
      System.out.println ("no target.");
      System.exit (-1);
    }

    GetDebugBuffer g = null;
    try {
      g = new GetDebugBuffer (target);
      g.init ();
      g.start ();

      if (!runonce) {
	if (run) {
	  // repeat the secure AES handshake 30 times
	  for ( int i = 0 ; i < 30 ; i++ ) {
	    int loopResult = g.ic.establishSecureAES (iaks);
	    if (loopResult != 0) {
	      System.out.println ("establish secure aes failed!");
	      // Returning still runs the finally block, so stop is called, and the final status
	      // command is not sent in this mode.
	      return;
	    }
	    System.out.println ("loop : " + i + " done.");
	  }
	  return;
	} else {
	  // loop until done
	  boolean done = false;
	  int i = 0;
	  while ( ! done ) {
	    byte[] mesg = g.ic.getStatusMessage ((byte) 0xfd, (byte) 0x80);
	    // Overwrites the fourth command byte with the counter cast to a byte, so it wraps: i = 300
	    // sends 44.
	    mesg[3] = (byte) i;
	    byte[] val = g.ic.sendBytes (mesg);
	    // A reply of exactly two bytes is the loop's only exit.
	    if ( val.length == 2 ) {
	      done = true;
	    }
	    i++;
	  }
	}
	
	// we should now have a bigger debug buffer that we can dump:
	byte[] mesg = g.ic.getStatusMessage ((byte) 0xfc, (byte) 0x0);
	g.ic.sendBytes (mesg);

      } else {

	// This call's result is ignored; only the second call decides the success message.
	g.ic.establishSecureAES (iaks, true);

	int finalResult = g.ic.establishSecureAES (iaks, false);
	if (finalResult == 0) {
	  System.out.println ("interrupting authentication sessino finished ok.");
	}
      }

    } catch (Exception e) {
      System.err.println ("error in secure channel: " + e.getMessage ());
      e.printStackTrace ();

    } finally {
      if (g != null) {
        g.stop ();
      }
    }
  }

  public void start () {
    super.start ();
    try {
      super.keyFile = getKeyFile (super.term);
      if (connect (super.term)) {

        // ic is set only when connect succeeds. Otherwise it stays null, and main's first use of
        // it throws into main's catch.
        ic = new InternalClient (super.cardService, super.keyFile);
        select (ic);

      } else {
        System.err.println ("applet not started because of error connecting.");
      }
    } catch (AppletCommException e) {
      // Only the first error is recorded: an existing error code is kept, and this one is neither
      // stored nor printed.
      if (super.error_cond == NO_ERROR) {
        super.error_cond = ERROR_UNKNOWN;
        System.err.println ("Could not select application: " + e.getMessage ());
        e.printStackTrace ();
      }
    }
  }
}

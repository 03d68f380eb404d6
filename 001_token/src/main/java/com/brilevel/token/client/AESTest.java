/*
 * Command-line timing harness for AES run on the card through debug commands. main reads the
 * -target option and builds the client. init then lists the terminals and picks the named one, and
 * start connects and selects the applet. A fixed run of encrypt and decrypt calls is then timed.
 * init must come before start, since start uses the terminal chosen in init, and stop runs in
 * finally whenever the object exists.
 */
package com.brilevel.token.client;

import java.util.Date;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalRegistry;

/**
 * Times AES encryption and decryption through the debug commands
 * of the card applet.
 */
public class AESTest extends ClientApplet {
	protected InternalClient ic = null;
	protected String termTarget;


	public AESTest() {}

	public AESTest(String target) {
		// Only a default: start replaces keyFile with the file returned for the chosen terminal.
		super.keyFile = "gse.properties";
		termTarget = target;
	}

		
	/**
	 * times must be at least 1, or encdata and received stay null; only the last ciphertext is
	 * decrypted, and only the final result is compared.
	 */
	public void encryptDecryptTest(int times) {
		byte key[] = new byte[32];
		for (int i = 0; i < key.length; ++i)
			key[i] = (byte) i;
		ic.sendDebugKey(key);

		byte plain[] = new byte[192];
		// For indices 0 to 191 the mask leaves i unchanged.
		for (int i = 0; i < plain.length; ++i)
			plain[i] = (byte) (0xff & i);
		byte[] encdata = null;

		Date enc_start = new Date();
		for (int i = 0; i < times; ++i)
			encdata = ic.sendDebugEncrypt(plain);
		Date enc_finish = new Date();
		
		byte[] received = null;
		Date dec_start = new Date();
		for (int i = 0; i < times; ++i)
			received = ic.sendDebugDecrypt(encdata);
		Date dec_finish = new Date();

		if (Utility.arrayCompare(plain, 0, received, 0, plain.length) != 0)
			System.out.println("RESULTS DO NOT MATCH");
		
		System.out.println(enc_start + " - "  + enc_finish + ", elapsed enc time (ms): " + (enc_finish.getTime() - enc_start.getTime()));
		System.out.println(dec_start + " - "  + dec_finish + ", elapsed dec time (ms): " + (dec_finish.getTime() - dec_start.getTime()));
	}
	
	public void init() {
		super.init();

		System.out.println("examining terminals...");
		if (super.terminals != null) {
			for (; super.terminals.hasMoreElements(); ) {
				CardTerminal curr = (CardTerminal) super.terminals.nextElement();
				System.out.println("Found OCF Card Terminal:");
				System.out.println("\t- Name = " + curr.getName());
				System.out.println("\t- Type = " + curr.getType());
				System.out.println("\t- Adress = " + curr.getAddress() + "\n");
			}
			super.term = CardTerminalRegistry.getRegistry().cardTerminalForName(termTarget);
		} else {
			System.out.println("uhoh terminals null!");
		}
	}
	
	
	public static void main(String[] argv) {
		String target = null;
		byte iaks[] = null;
		boolean run = false;
		boolean runonce = false;

		// Only -target is accepted and any other argument exits with -1; a -target with no value
		// leaves target null, which the next check rejects.
		for (int i = 0; i < argv.length; ++i) {
			if (argv[i].toLowerCase().equals("-target")) {
				// target to bind to.
				if (++i < argv.length) target = argv[i];
			} else {
				System.out.println(argv[i] + " not understood!");
				System.exit(-1);
			}
		}

		if (target == null) {
			System.out.println("no target.");
			System.exit(-1);
		}
		
		AESTest g = null;

		int n = 5;
		try {
			g = new AESTest(target);
			g.init();
			g.start();
			if (g.getStatus() != NO_ERROR) throw new AppletCommException("applet not started.");
			g.encryptDecryptTest(5);
			
			Date time_start = null;
			Date time_end = null;
		} catch (Exception e) {
			System.err.println("error in secure channel: " + e.getMessage()  );
			e.printStackTrace();
		} finally {
			if (g != null) g.stop();
		}
	}

	public void start() {
		super.start();

		try {
			// ic is created only when connect succeeds.
			super.keyFile = this.getKeyFile(super.term);
			if (connect(super.term)) {
				ic = new InternalClient(super.cardService, super.keyFile);
				select(ic);
			} else {
				System.err.println("applet not started because of error connecting.");
			}

		} catch (AppletCommException e) {
			// Only the first failure sets error_cond to -1 and is printed; later failures pass
			// silently once error_cond is nonzero.
			if	(super.error_cond == 0) {
				super.error_cond	= -1;
				System.err.println("Could not select application: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
}

/*
 * Runs a full test of token setup over OpenCard card terminals. main turns command-line options
 * into terminal names and settings, init looks each terminal up in the registry, and start
 * connects to the terminals and selects the card applets, filling the client fields that main then
 * drives. main resets and manufactures the internal and data recovery tokens, runs box init, and
 * writes the encrypted master key and key set to files. It then splits the secret among three
 * recovery tokens with a threshold of two, boots the box, checks recovery, optionally re-signs the
 * recovery tokens, and replaces the internal token from the shares. Each checked failure ends the
 * process with a nonzero status.
 */
package com.brilevel.token.client;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;

/**
 * Keeps one client and one terminal per token role; main reads the client fields directly, so they
 * must be filled by start before main uses them.
 */
public class BoxInitApplet extends ClientApplet {

  /**
   * Internal token client, created in start only after termIC connects; nearly every step of main
   * goes through it.
   */
  protected InternalClient ic = null;
  protected ManagementClient mc = null;
  protected ManagementClient mc2 = null;
  /**
   * Data recovery clients built by startDC; each stays null when its terminal fails to connect.
   */
  protected DataRecoveryClient dc = null;
  protected DataRecoveryClient dc2 = null;
  protected DataRecoveryClient dc3 = null;
  
  /**
   * Set through setLoading; start loads and installs applets only when this is true and first is
   * still true.
   */
  protected boolean loading = false;
  /**
   * Cleared at the end of a start that got through every client, so a later start call skips load
   * and install.
   */
  protected boolean first = true;

  /**
   * Filled by init from the target names below; start and startDC connect to these.
   */
  protected CardTerminal termIC = null;
  protected CardTerminal termMC = null;
  protected CardTerminal termMC2 = null;
  protected CardTerminal termDC = null;
  protected CardTerminal termDC2 = null;
  protected CardTerminal termDC3 = null;

  /**
   * Default terminal names; main overwrites them from the -itkn style options before calling init,
   * because init resolves the names.
   */
  protected String targetITKN = "SimITKN";
  protected String targetMTKN = "SimMTKN";
  protected String targetMTKN2 = "SimMTKN2";

  protected String targetDRTKN = "SimDRTKN";
  protected String targetDRTKN2 = "SimDRTKN2";
  protected String targetDRTKN3 = "SimDRTKN3";

  ////////////////////////////////////////////

  public BoxInitApplet() 
  {
    // Only a starting value: start and startDC replace keyFile with getKeyFile for each terminal
    // before connecting.
    super.keyFile = "gse.properties";
  }

  public void init()
  {
    // super.init runs first because the terminals enumeration read below is inherited state; when
    // it is null, no terminal field is set here.
    super.init();
    System.out.println("examining terminals...");
    if ( super.terminals != null )
    {
      // The enumeration is consumed once and only printed; the role terminals are looked up by
      // name afterwards, not taken from it.
      while ( super.terminals.hasMoreElements() )
      {
	/*
	 * The variable `curr' will hold each CardTerminal
	 * in turn .
	 */
	CardTerminal curr = (CardTerminal)
	  super.terminals.nextElement();
	/*
	 * Print some information to show how to access
	 * some of the CardTerminal features.
	 */
	System.out.println("Found OCF Card Terminal:");
	System.out.println("\t- Name = " + curr.getName());
	System.out.println("\t- Type = " + curr.getType());
	System.out.println("\t- Adress = "
			   + curr . getAddress()
			   + "\n");
      }

      // Each role gets the registered terminal whose name matches its target string, so the
      // command-line names decide which reader each client talks to.
      termIC = CardTerminalRegistry.getRegistry().cardTerminalForName(targetITKN);
      System.out.println("ITKN terminal set to " + termIC.getName());

      termMC = CardTerminalRegistry.getRegistry().cardTerminalForName(targetMTKN);
      System.out.println("MTKN terminal set to " + termMC.getName());

      termMC2 = CardTerminalRegistry.getRegistry().cardTerminalForName(targetMTKN2);
      System.out.println("MTKN2 terminal set to " + termMC2.getName());

      termDC = CardTerminalRegistry.getRegistry().cardTerminalForName(targetDRTKN);
      System.out.println("DRTKN terminal set to " + termDC.getName());

      termDC2 = CardTerminalRegistry.getRegistry().cardTerminalForName(targetDRTKN2);
      System.out.println("DRTKN2 terminal set to " + termDC2.getName());

      termDC3 = CardTerminalRegistry.getRegistry().cardTerminalForName(targetDRTKN3);
      System.out.println("DRTKN3 terminal set to " + termDC3.getName());

    } else {
      System.out.println("uhoh terminals null!");
    }
  }

  public boolean isLoading() { return loading;}

  /**
   * Test driver: every step depends on the token state left by the one before it, so the order of
   * calls below must be kept.
   */
  public static void main( String[] argv ) {
    boolean loadp = false;
    String keypairFilePrefix = "brilevel";
    byte param = 19;
    String itarget = null;
    String mtarget = null;
    String mtarget2 = null;
    String drtarget = null;
    String drtarget2 = null;
    String drtarget3 = null;
    String mkfilename = "encmk.out";
    byte[] iaks = null;
    boolean testForeignBoxKey = true;
    boolean testAdminAuth = true;
    boolean testReplaceDr = true;
    boolean testWizRestart = false;

    // Options are case-insensitive; each option taking a value consumes the next argument through
    // ++i, and an unknown option exits with status -2.
    for ( int i = 0; i < argv.length; i++ ) {
      if (argv[i].toLowerCase().equals("-param")) {
	param = (byte)Integer.parseInt(argv[++i]);
      } else if (argv[i].toLowerCase().equals("-load")) {
	loadp = true;
      } else if (argv[i].toLowerCase().equals("-itkn")) {
	String arg = argv[++i];
	if (arg.startsWith(",")) {
	  itarget = arg.substring(1, arg.length() - 2);
	} else {
	  itarget = arg;
	}
      } else if (argv[i].toLowerCase().equals("-mtkn")) {
	mtarget = argv[++i];
      } else if (argv[i].toLowerCase().equals("-mtkn2")) {
	mtarget2 = argv[++i];
      } else if (argv[i].toLowerCase().equals("-drtkn")) {
	drtarget = argv[++i];
      } else if (argv[i].toLowerCase().equals("-drtkn2")) {
	drtarget2 = argv[++i];
      } else if (argv[i].toLowerCase().equals("-drtkn3")) {
	drtarget3 = argv[++i];
      } else if (argv[i].toLowerCase().equals("-mkfile")) {
	// -mkfile checks for its missing value and exits with -1 instead of reading past the end of
	// argv.
	i++;
	if (i == argv.length) { 
	  System.err.println("-mkfile needs <file>");
	  System.exit(-1);
	}
	mkfilename = argv[i];
      } else if (argv[i].toLowerCase().equals("-aks")) {
	// The -aks value goes through Utility.removeWhitespace before Client.stringToByteArray, and
	// the resulting array is later passed to manufacture and setAKS.
	iaks = Client.stringToByteArray(Utility.removeWhitespace(argv[++i]));
      } else {
	System.err.println(argv[i] + " not understood.");
	System.exit(-2);
      }
    }
    
    // Any two of the three recovery tokens must be able to rebuild the secret; these values are
    // fixed and have no command-line option.
    int thresh = 2, total = 3;
    BoxInitApplet clientapp = null;
    
    clientapp = new BoxInitApplet();

    // Targets are copied in before init because init resolves terminals by these names.
    if (itarget != null) { clientapp.targetITKN = itarget; }
    if (mtarget != null) { clientapp.targetMTKN = mtarget; }
    if (mtarget2 != null) { clientapp.targetMTKN2 = mtarget2; }
    if (drtarget != null) { clientapp.targetDRTKN = drtarget; }
    if (drtarget2 != null) { clientapp.targetDRTKN2 = drtarget2; }
    if (drtarget3 != null) { clientapp.targetDRTKN3 = drtarget3; }
	
    System.out.println("----- start of box init client application -----");
    // setLoading must come before start, since start reads isLoading when it decides whether to
    // load and install.
    clientapp.init();
    clientapp.setLoading(loadp);
    clientapp.start ();
    System.out.println("init & started... ");
	
	
    byte[] maks = new byte[16];
    byte[] ccaks = new byte[80];
    for (int i = 0; i < 16; i++) {
      maks[i] = (byte)i;
    }
    int loop;
    for (loop = 0; loop < 32; loop++) { ccaks[loop] = 0x46; }
    for (; loop < 64; loop++) { ccaks[loop] = (byte)0xc3; }

    // Without -load, the internal token and all three recovery tokens are reset before
    // manufacture; a reset failure exits with -1.
    if (!loadp) {
      try {
	clientapp.ic.debugReset();
	clientapp.dc.debugReset();
	clientapp.dc2.debugReset();
	clientapp.dc3.debugReset();
      } catch(AppletCommException e) {
	System.out.println("could not reset. " + e.getMessage());
	e.printStackTrace();
	System.exit(-1);
      }
    }

    // The signer is built from the key pair file prefix and passed to every manufacture call
    // below.
    Signer brilevelSigner = new Signer(keypairFilePrefix);

    System.out.println("making itkn...");
    if (!clientapp.ic.manufacture(brilevelSigner, iaks)) { System.exit(-1); }
    
    System.out.println("making drtkn...");
    // The || chain stops at the first failure, so a failing dc leaves dc2 and dc3 unmanufactured
    // before the exit.
    if (!clientapp.dc.manufacture(brilevelSigner)
	|| !clientapp.dc2.manufacture(brilevelSigner)
	|| !clientapp.dc3.manufacture(brilevelSigner)) {
      System.exit(-1);
    }
    

    // The box init message is sent before param and the key set are given to ic and before
    // simpleBoxInit runs.
    clientapp.ic.sendMessage(new CommandAPDU(clientapp.ic.getBoxInitMessage()));


    byte[] encMK = null;

    clientapp.ic.param = param;    

    clientapp.ic.setAKS(iaks);

    // standard boot
    encMK = clientapp.ic.simpleBoxInit();

    // The files are written before the null check below, and a write failure is only printed, so
    // the run can go on with a master key that was not saved.
    try {
      PrintWriter os =
	new PrintWriter(new FileOutputStream(mkfilename));
      os.write(Client.stringify(encMK));
      os.close();
      os =
	new PrintWriter(new FileOutputStream("ccaks.out"));
      os.write(Client.stringify(clientapp.ic.getAKS()));
      os.close();
    } catch (Exception e) {
      System.out.println("could not write enc MK: " + e.getMessage());
      e.printStackTrace();
    }

    // A null result from box init ends the run with status -1.
    if (encMK == null) {
      System.exit(-1);
    }

    // A second box init with the true flag writes to mkfilename plus "2" and ccaks2.out;
    // testWizRestart is false, so this branch never runs as shown.
    if (testWizRestart) {
      encMK = clientapp.ic.simpleBoxInit(true);
      try {
	PrintWriter os =
	  new PrintWriter(new FileOutputStream(mkfilename + "2"));
	os.write(Client.stringify(encMK));
	os.close();
	os =
	  new PrintWriter(new FileOutputStream("ccaks2.out"));
	os.write(Client.stringify(clientapp.ic.getAKS()));
	os.close();
      } catch (Exception e) {
	System.out.println("could not write enc MK: " + e.getMessage());
	e.printStackTrace();
      }
    }


    ///// create downloadable key share. assign drtkns. 

    clientapp.ic.setSecretShareParams(total, thresh);
    
    // All three arrays are indexed by recovery token number k, from 0 to total - 1.
    byte[][] publicKeys = new byte[total][];
    byte[][][] signedKeys = new byte[total][][];
    byte[][] boxKeySignatures = new byte[total][];

    DataRecoveryClient[] dcs = new DataRecoveryClient[total];
    
    dcs[0] = clientapp.dc;
    dcs[1] = clientapp.dc2;
    // dcs has total slots, so this check keeps the dc3 assignment inside the array if total is
    // lowered to 2.
    if (total == 3) {
      dcs[2] = clientapp.dc3;
    }

    try {
      System.out.println("itkn status...");
      clientapp.ic.displayStatus();
    } catch (Exception e) {
      System.out.println("could not get itkn status. " + e.getMessage());
      e.printStackTrace();
      System.exit(-1);
    }

    // Each token is introduced to ic with its index and returns a public key; signedKeys[k] is
    // read right after, so the kth entries of publicKeys and signedKeys come from the same token.
    for (int k = 0; k < total; k++) {
      publicKeys[k] = dcs[k].introduce(clientapp.ic, (byte)k);
      
      try {
	// A failure to set the comment field is only printed; the fields are read back after the
	// recovery checks.
	dcs[k].setCommentField("DRTKN " + k);
      } catch (Exception e) {
	System.err.println(e.getMessage());
	e.printStackTrace();
      }	

      if (publicKeys[k] == null) {
	System.err.println("failed to get drtkn " + k + " public key.");
	System.exit(-1);
      }
      System.out.println("");
      System.out.println("==== DRTKN " + k + " initialized.");

      signedKeys[k] = clientapp.ic.getSignedDRTKN();

      if (testForeignBoxKey) {
	// Each recovery token signs the box key; the packets are kept here and loaded into ic only
	// after the box boots.
	byte[] sigpacket = dcs[k].signBoxKey(clientapp.ic);
	if (sigpacket == null) {
	  System.exit(-1);
	}
	else {
	  boxKeySignatures[k] = sigpacket;
	}
      }



    }

    /////////////////// downloadable secret created. 

    HashMap secrets = clientapp.ic.secretShare(publicKeys, total, thresh, null);

    // The map is keyed by share ids built from token ids, by "ak" plus a share id, and by
    // "crypto." entries used during replacement.
    if (secrets == null) {
      System.out.println("no secrets!");
      System.exit(-1);
    }

    //////////////////////////////////////////////////////////////////
    ///           boot box

    System.out.println("");
    System.out.println("");
    System.out.println("2nd save...");
    System.out.println("");

    // The master key is saved a second time before the first boot.
    clientapp.ic.saveMK();

    System.out.println("");
    System.out.println("");
    System.out.println("Booting box...");
    System.out.println("");

    // Anything other than BOOT_OK ends the run.
    if (clientapp.ic.boxBoot() != InternalClient.BOOT_OK) { System.out.println("boot failed. stopping!"); System.exit(-1); }

   
    if (testForeignBoxKey) {
      System.out.println("");
      System.out.println("");
      System.out.println("checking drtkn signatures of box key");
      System.out.println("");


      // The foreign key must load first; then each token's signature is loaded in dcs order, and
      // testSendForeignKey must confirm the key before the run goes on.
      if (!clientapp.ic.loadForeignBoxKeyTest()) {
	System.out.println(
                    "load foreign key for verify failed!");
	System.exit(-1);
      }

      for (int k = 0; k < dcs.length; k++) {
	System.out.println("loading drtkn " + k + " sig.");
	clientapp.ic.loadDrSignature(boxKeySignatures[k]);
      }

      if (!clientapp.ic.testSendForeignKey()) {
	System.out.println("foreign box key not returned!");
	System.exit(-1);
      } else {
	System.out.println("foreign box key ok...");
      }
    }

    //////////////////////////////////////////////////////////////////
    ///           verify secret recovery

    System.out.println("");
    System.out.println("");
    System.out.println("attempting mk recover....");
    System.out.println("");

    // The master key is recovered from the shares, then the key set; either failure exits with -1.
    if (!clientapp.ic.verifySecretRecovery(dcs, secrets, signedKeys)) { System.exit(-1); }

    System.out.println("");
    System.out.println("");
    System.out.println("attempting ak recover....");
    System.out.println("");

    byte[] ak = new byte[3];
    ak[0] = (byte)0xff;
    ak[2] = (byte)0x01;
    
    if (!clientapp.ic.verifySecretRecoveryAKS(dcs, secrets, signedKeys)) { System.exit(-1); }

    // Prints the "DRTKN k" comments set during the introductions.
    for (int k = 0; k < dcs.length; k++) {
      System.out.println("comment field for " + k + ": " + dcs[k].getCommentField());
    }


    String shareid;
    String ids[] = null;

    if (testReplaceDr) {

      System.out.println("ITKN Signatures of drtkn keys...");
      // Prints every itkn signature message held for each recovery token.
      for (int k = 0; k < signedKeys.length; k++) {
	System.out.println("drtkn " + k);
	for (int m = 0; m < signedKeys[k].length; m++) {
	  Utility.printByteArray("itkn sig message " + m, 
					    signedKeys[k][m]);
	}
	System.out.println("");
      }

      // Opens a re-sign round on ic before any token sends an authorization.
      byte mesg[] = clientapp.ic.getStartReSignMessage();

      byte[] receivedAuth = clientapp.ic.receiveAuthorization(mesg);

      int k = 0;
      try {
	clientapp.ic.displayStatus();
	System.out.println("=====get drtkn authorizations...");
	// ids holds one string per threshold token, taken from the stringified id with its first two
	// characters removed.
	ids = new String[thresh];
	for (k = 0; k < thresh; k++) {
	  ids[k] = Client.stringify(dcs[k].getId()).substring(2);
	}

	System.out.println("one authorization, then cancel...");
	k = 0;
      
	// Each authorization needs the token authenticated and a secure channel to ic set up first; a
	// channel failure exits.
	dcs[k].authenticate("drcard", "DRTKN");
	if (!dcs[k].establishSecurePk(clientapp.ic)) {
	  System.out.println("DRTKN <-> ITKN failed.");
	  System.exit(-1);
	}
      
	// The share id is the token's own id followed by the others in index order: with thresh 2, k =
	// 0 gives ids[0]+ids[1] and k = 1 gives ids[1]+ids[0].
	shareid = ids[k];
	for (int j = 0; j < thresh; j++) {
	  if (k == j) { continue; }
	  shareid += ids[j];
	}
	System.out.println("share id for authorization: " + shareid);

	// A single authorization is sent, then the cancel message built by getAuthMessage; a null
	// reply to the cancel ends the run.
	mesg = dcs[k].authorizeReSign((byte[])secrets.get(shareid));
	clientapp.ic.displayStatus();
	clientapp.ic.receiveAuthorization(mesg);
	clientapp.ic.displayStatus();

	// cancel the pending authorization
	mesg = clientapp.ic.getAuthMessage((byte)0x20);
	byte[] cancelretval = clientapp.ic.receiveAuthorization(mesg);
	clientapp.ic.displayStatus();
	if (cancelretval == null) { 
	  System.out.println("cancel failed.");
	  System.exit(-1); 
	}
      } catch (Exception ace) {
	System.err.println("could not get drtkn id: " + ace.getMessage());
	System.exit(-1);
      }

      // resend
      System.out.println("resend start re-sign.");
      // A fresh start re-sign message opens a new round after the cancelled one.
      mesg = clientapp.ic.getStartReSignMessage();
      receivedAuth = clientapp.ic.receiveAuthorization(mesg);

      // add authorizations

      for (k = 0; k < thresh; k++) {
	  
	// Each threshold token authenticates, opens its channel and authorizes with its own share id,
	// built the same way as above.
	System.out.println("=====get drtkn " + k);
	
	dcs[k].authenticate("drcard", "DRTKN");
	if (!dcs[k].establishSecurePk(clientapp.ic)) {
	  System.out.println("DRTKN <-> ITKN failed.");
	  System.exit(-1);
	}
	
	shareid = ids[k];
	for (int j = 0; j < thresh; j++) {
	  if (k == j) { continue; }
	  shareid += ids[j];
	}
	System.out.println("share id for authorization: " + shareid);
	
	mesg = dcs[k].authorizeReSign((byte[])secrets.get(shareid));
	clientapp.ic.receiveAuthorization(mesg);
      }
      
      // re-sign the DRTKNs

      System.out.println("====ready to re-sign drtkns...");
      
      // All tokens are introduced again; publicKeys and signedKeys are overwritten, so the
      // secretShare call that follows and the later replacement use the new values.
      for (k = 0; k < total; k++) {
	try {
	  System.out.println("itkn status:");
	  clientapp.ic.displayStatus();
	} catch (Exception e) {
	  System.err.println(e.getMessage());
	  e.printStackTrace();
	}	
	publicKeys[k] = dcs[k].introduce(clientapp.ic, (byte)k);
	
	try {
	  dcs[k].setCommentField("re-DRTKN " + k);
	} catch (Exception e) {
	  System.err.println(e.getMessage());
	  e.printStackTrace();
	}	
	
	if (publicKeys[k] == null) {
	  System.err.println("failed to get drtkn " + k + " public key.");
	  System.exit(-1);
	}
	
	System.out.println("");
	System.out.println("-- DRTKN " + k + " initialized.");
	signedKeys[k] = clientapp.ic.getSignedDRTKN();
	clientapp.ic.simulateGetBoxKey();	
      }
      
      // Prints the re-signed messages for each token.
      for (k = 0; k < signedKeys.length; k++) {
	System.out.println("drtkn " + k);
	for (int m = 0; m < signedKeys[k].length; m++) {
	  Utility.printByteArray("itkn sig message " + m, 
					    signedKeys[k][m]);
	}
	System.out.println("");
      }
      
      ///////////// get new key shares
      
      secrets = clientapp.ic.secretShare(publicKeys, total, thresh, null);
      
      //////////////////////////////////////////////////////////////////
      ///           verify secret recovery
      
      clientapp.ic.verifySecretRecovery(dcs, secrets, signedKeys);
      
      /////////////////////////////////
      ////////////////  boot the box
      
      System.out.println("");
      System.out.println("");
      System.out.println("Booting box (2)...");
      System.out.println("");
      
      // A second boot must return BOOT_OK after re-signing.
      if (clientapp.ic.boxBoot() != InternalClient.BOOT_OK) { System.out.println("boot failed. stopping!"); System.exit(-1); }
      
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    //////////    replace the itkn
    System.out.println("");
    System.out.println("");
    System.out.println("====replacing itkn...");

    // reinit itkn

    try {
      // The internal token is reset and manufactured again with only the key set; any exception
      // here exits with -1.
      clientapp.ic.debugReset();
      clientapp.ic.manufacture(iaks);
    } catch (Exception e) {
      System.err.println("could not reset itkn: " + e.getMessage());
      System.exit(-1);
    }

    try {
      clientapp.ic.displayStatus();
      System.out.println("=====get drtkn authorizations...");
      // ids are rebuilt here because the re-sign block that also fills them runs only when
      // testReplaceDr is true.
      ids = new String[thresh];
      for (int k = 0; k < thresh; k++) {
	ids[k] = Client.stringify(dcs[k].getId()).substring(2);
      }
    } catch (Exception ace) {
      System.err.println("could not get drtkn id: " + ace.getMessage());
      System.exit(-1);
    }

    try {
      // Only the first thresh tokens take part, each sending its shares to the fresh internal
      // token.
      for (int k = 0; k < thresh; k++) {
	clientapp.ic.displayStatus();
	System.out.println("=====get drtkn " + k);
	
	dcs[k].authenticate("drcard", "DRTKN");
	if (!dcs[k].establishSecurePk(clientapp.ic)) {
	  System.out.println("DRTKN <-> ITKN failed.");
	  System.exit(-1);
	}
	// The first token also supplies a create-keys message that starts replacement with thresh and
	// total as bytes; its secure channel is then set up again before it sends shares.
	if (k == 0) {
	  byte [] mesg = dcs[k].getCreateKeysMessage();
	  clientapp.ic.beginReplaceItkn((byte)thresh, (byte)total, mesg);
	  if (!dcs[k].establishSecurePk(clientapp.ic)) {
	    System.out.println("DRTKN <-> ITKN failed.");
	    System.exit(-1);
	  }
	}
	
	shareid = ids[k];
	for (int j = 0; j < thresh; j++) {
	  if (k == j) { continue; }
	  shareid += ids[j];
	}
	System.out.println("share id for replace authorization: " + shareid);
	
	// Each token sends two replacement messages, one from the "ak" share and one from the plain
	// share; a null reply from receiveReplace exits.
	byte[] mesg = dcs[k].replaceITKNAK((byte[])secrets.get("ak" + shareid));
	if ((mesg = clientapp.ic.receiveReplace(mesg)) == null) { System.exit(-1); }
	
	mesg = dcs[k].replaceITKN((byte[])secrets.get(shareid));
	if ((mesg = clientapp.ic.receiveReplace(mesg)) == null) { System.exit(-1); }
      }
      // send ancestor key, certs, signatures for new enc mk
      System.out.println("sending ancestor itkn key...");
      // The ancestor key and certificate come from the shared secrets; the signature then returns
      // the new encrypted master key, stored before finishReplaceItkn.
      clientapp.ic.sendAncestorAuthKey((byte[])secrets.get("crypto.itknauthkey"));
      System.out.println("sending ancestor itkn cert...");
      clientapp.ic.sendAncestorCert((byte[])secrets.get("crypto.itkncert"));
      byte[] secretSig = ((byte[])secrets.get("crypto.itknsecretsig"));
      System.out.println("sending sig to get new enc mk.");
      byte[] newEncMK = clientapp.ic.sendReplaceSecretSignature(secretSig);
      
      if (newEncMK == null) {
	System.out.println("did not get new enc mk.");
	System.exit(-1);
      }
		
      clientapp.ic.setEncMK(newEncMK);
      clientapp.ic.displayStatus();
      // end key recovery
      System.out.println("end key recovery...");
      clientapp.ic.finishReplaceItkn();
      clientapp.ic.displayStatus();
		
      // re-sign dr keys
      System.out.println("====re-sign drtkns...");
		
      // send ancestor key, certs, signatures
      System.out.println("sending ancestor itkn key...");
      // The ancestor key and certificate are sent again before the recovery tokens are re-signed.
      clientapp.ic.sendAncestorAuthKey((byte[])secrets.get("crypto.itknauthkey"));
      System.out.println("sending ancestor itkn cert...");
      clientapp.ic.sendAncestorCert((byte[])secrets.get("crypto.itkncert"));
		
      byte[][][] replacedSignedKeys = new byte[total][][];
		
      // For each token, the three parts of signedKeys[k] go out with their own message codes, then
      // a closing message without data whose last argument is 1; this needs at least three parts
      // per token.
      for (int k = 0; k < total; k++) {
	byte [] mesg = clientapp.ic.getReplaceITKNDrMessage((byte)0xf3, signedKeys[k][0], (byte)0);
	mesg = clientapp.ic.sendReplaceITKNDrMessage(mesg);
	mesg = clientapp.ic.getReplaceITKNDrMessage((byte)0xf4, signedKeys[k][1], (byte)0);
	mesg = clientapp.ic.sendReplaceITKNDrMessage(mesg);
	mesg = clientapp.ic.getReplaceITKNDrMessage((byte)0xf5, signedKeys[k][2], (byte)0);
	mesg = clientapp.ic.sendReplaceITKNDrMessage(mesg);
	clientapp.ic.displayStatus();
	System.out.println("ack of replacing itkn sigs of dr...");
	mesg = clientapp.ic.getReplaceITKNDrMessage((byte)0xf6, null, (byte)1);
	mesg = clientapp.ic.sendReplaceITKNDrMessage(mesg);
	clientapp.ic.displayStatus();
			
	replacedSignedKeys[k] = clientapp.ic.getSignedDRTKN();
	if (replacedSignedKeys[k] == null) {  System.exit(-1); }
			
	clientapp.ic.displayStatus();
      }
    } catch (Exception ace) {
      System.err.println("err replacing: " + ace.getMessage());
      ace.printStackTrace();
      System.err.println("\n");
      System.exit(-1);
    }
		
    //////////////// box boot
		
    System.out.println("");
    System.out.println("");
    System.out.println("Booting box (replacement)...");
    System.out.println("");
		
    // A null result from the replacement boot ends the run.
    if (clientapp.ic.boxBootReplace() == null) {
      System.out.println("replacement boot failed....");
      System.exit(-1);
    }
		
    //////////////// secret share again with the replacement itkn
		
    System.out.println("");
    System.out.println("");
    System.out.println("Secret share (replacement)...");
    System.out.println("");
		
    // The shares are rebuilt with the replacement token from the public keys of the last
    // introduction.
    secrets = clientapp.ic.secretShare(publicKeys, total, thresh, null);
		
    try {
      clientapp.ic.displayStatus();
    } catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
      System.exit(-1);

    }	
    //////////////// recover again with the new shares
    clientapp.ic.verifySecretRecovery(dcs, secrets, signedKeys);
		
    ////////////// boot again
		
    if (clientapp.ic.boxBoot() != InternalClient.BOOT_OK) { 
      System.out.println("boot after replace itkn failed. stopping!"); 
      System.exit(-1); 
    }  
		
		
    // stop the applet/applications

    clientapp.stop();

    // exit main
    System.out.println("----- end of box init client application -----");

    // Status 0 is reached only after the final boot returned BOOT_OK; the earlier checked failures
    // exit with -1 or -2.
    System.exit(0);
  }

  /**
   * Has effect only when called before start, because start reads the flag there.
   */
  public void setLoading(boolean v) {
    loading = v;
  }

  /**
   * Connects ic first; a failed connection returns before any other client is created, leaving
   * them null and first still true.
   */
  public void start()
  {
    super.start();
    try {
      super.keyFile = this.getKeyFile(termIC);
      if (this.connect(termIC)) {
	super.term = termIC;
		
	ic = new InternalClient(super.cardService, super.keyFile);
		
	if (first && isLoading()) {
	  try {
	    this.load(ic);
	    this.install(ic);
	  } catch (AppletCommException ex) {
	    System.err.println("could not load/install:" + ex.getMessage());
	    ex.printStackTrace();
	  }
	}
	    
	this.select(ic);
      }
      else {
	System.err.println("applet not started because of error connecting.");
	return;
      }

      // no mtkn loading/select

      mc = startMC(termMC);
      mc2 = startMC(termMC2);
      dc = startDC(termDC);
      dc2 = startDC(termDC2);
      dc3 = startDC(termDC3);
	    
      first = false;
    } catch (AppletCommException e) {
      // error_cond is set only while it is 0, so the first error is kept; first is not cleared on
      // this path.
      if (super.error_cond == 0) {
	super.error_cond = -1;
	System.err.println("Could not select application: "
			   + e.getMessage());
	e.printStackTrace();
      }
    }
  }
  
  /**
   * Connects to the given terminal, builds and selects a recovery client on it, and returns null
   * when the connection fails.
   */
  public DataRecoveryClient startDC(CardTerminal terminal)
    throws AppletCommException 
  {
    // DRTKN
    super.keyFile = this.getKeyFile(terminal);
    // super.term is switched to this terminal before the client is built, so it always names the
    // terminal connected last.
    if (this.connect(terminal)) {
      super.term = terminal;
      DataRecoveryClient dcClient =
	new DataRecoveryClient(super.cardService, super.keyFile);
      
      // Load and install failures are only printed, and select is still tried; an exception from
      // select reaches start's catch.
      if (first && isLoading()) {
	try {
	  this.load(dcClient);
	  this.install(dcClient);
	} catch (AppletCommException gex) {
	  System.err.println("could not load/install:" + gex.getMessage());
	  gex.printStackTrace();
	}
      }

      this.select(dcClient);
      return dcClient;
    }
    else {
      System.err.println("applet not started because of error connecting.");
    }
    return null;
  }

  public ManagementClient startMC(CardTerminal terminal)
    throws AppletCommException 
  {
    // MTKN: no management client is created
    return null;
  }
}

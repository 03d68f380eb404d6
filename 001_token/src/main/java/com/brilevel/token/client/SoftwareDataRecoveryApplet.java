/*
 * Recovers a smart-card master key in two card stages through OpenCard readers: an encrypted key
 * goes to an MTKN card, and that card's result goes to a DRTKN card, which yields the clear key.
 * init resolves a CardTerminal for each of three reader names. goMTKN, goDRTKN and goITKN each
 * connect to their terminal, create or reuse a client, load and install it at most while `first`
 * holds, and select it, recording it in `selected` and the outcome in error_cond. Data flows encMK
 * -> mc.recoverMK(…, 0x83) -> drEncMK -> dc.recoverMK(…, 0x43) -> clearMK, either through
 * setEncMK/setEncMKFileName, recoverMTKN and recoverDRTKN, or end to end in main using files. Each
 * lifecycle and go method first tries to assert a fixed list of permissions through the
 * com.ms.security PolicyEngine class.
 */
package com.brilevel.token.client;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalRegistry;

/**
 * keyFile, term, cardService, terminals and error_cond, and connect, select, load, install,
 * isConnected and isCardIn, are not declared here, so they come from ClientApplet or its
 * ancestors.
 */
public class SoftwareDataRecoveryApplet extends ClientApplet {
  /**
   * Result codes of getCardType: 0 when isCardIn reports no card, -1 when no go method succeeds,
   * otherwise the kind of card whose client was selected.
   */
  public static final int CARDTYPE_UNKNOWN = -1;
  public static final int CARDTYPE_NO_CARD = 0;
  public static final int CARDTYPE_ITKN    = 1;
  public static final int CARDTYPE_DRTKN    = 2;
  public static final int CARDTYPE_MTKN    = 3;

  /**
   * Result codes of recoverMTKN and recoverDRTKN; RECOVER_ERROR_NOT_AUTH means the client was not
   * logged in, so recoverMK was never called.
   */
  public static final int RECOVER_ERROR = -1;
  public static final int RECOVER_OK = 0;
  public static final int RECOVER_ERROR_NOT_AUTH = 1;

  /**
   * Only goDRTKN clears this, and it does so on any run that gets past connect. goITKN and goMTKN
   * read it but never clear it, so they load and install again on each run until goDRTKN has
   * cleared it.
   */
  protected boolean first = true;
  /**
   * Checked only while first is still true, so setLoading must be called before the first go
   * method to have any effect.
   */
  protected boolean loading = false;

  // target refers to which reader it is looking for
  protected String defaultTarget = "gcr410_com1";
  /**
   * ic and mc are both ManagementClient objects, built lazily by goITKN and goMTKN. selected is
   * compared by reference, so the two are never taken for each other.
   */
  protected ManagementClient ic = null, mc= null;
  protected DataRecoveryClient dc = null;
  protected Client selected = null;
  /**
   * Filled by setTerminals from the three target names. A field stays null when the registry has
   * no terminal of that name.
   */
  protected CardTerminal termIC = null, termMC = null, termDC = null;
  /**
   * Reader names looked up in setTerminals. Two or three names may be the same, and then the
   * stages share one physical reader.
   */
  protected String targetITKN = null, targetMTKN = null, targetDRTKN = null;

  /**
   * encMK is the input to recoverMTKN, drEncMK is its output and the input to recoverDRTKN, and
   * clearMK is the output of recoverDRTKN that the get methods render.
   */
  protected byte[] encMK = null;
  protected byte[] drEncMK = null;
  protected byte[] clearMK = null;

  /**
   * All three stages use defaultTarget. keyFile is replaced by getKeyFile in whichever go method
   * runs first.
   */
  public SoftwareDataRecoveryApplet()
  {
    keyFile = "unused?.properties";
    this.targetITKN = this.defaultTarget;
    this.targetMTKN = this.defaultTarget;
    this.targetDRTKN = this.defaultTarget;
  }

  /**
   * Each null target falls back to defaultTarget. For example, main with only "-mtkn r1" gives
   * MTKN "r1" while ITKN and DRTKN use defaultTarget.
   */
  public SoftwareDataRecoveryApplet(String itarget, String drtarget,
      String mtarget, String kf) {
    keyFile = kf;
    if ( itarget != null )
      this.targetITKN = itarget;
    else
      this.targetITKN = this.defaultTarget;
    if ( drtarget != null )
      this.targetDRTKN = drtarget;
    else
      this.targetDRTKN = this.defaultTarget;
    if ( mtarget != null )
      this.targetMTKN = mtarget;
    else
      this.targetMTKN = this.defaultTarget;
  }

  public void destroy() {
    System.out.println("destroy called.");
    try {
      // Class.forName throws ClassNotFoundException when the class is absent rather than returning
      // null. In that case the catch logs it and control still reaches super.destroy.
      if (Class.forName("com.ms.security.PolicyEngine") != null) {
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.CLIENTSTORE);
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.EXEC);
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.FILEIO);
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.MULTIMEDIA);
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.NETIO);
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.PRINTING);
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.PROPERTY);
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.REFLECTION);
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.REGISTRY);
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.SECURITY);
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.SYSSTREAMS);
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.SYSTEM);
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.THREAD);
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.USERFILEIO);
        System.out.println("permissions asserted.");
      }
    } catch (Exception pe) {
        System.out.println("caught exception: " + 
            pe.getMessage());	
	      pe.printStackTrace();
    }

    super.destroy();
  }

  /* is there any card?  is it an itkn, mtkn or drtkn?
   * if there is no card present, return CARDTYPE_NO_CARD.  If a drtkn, return
   * CARDTYPE_DRTKN, if an mtkn, return CARDTYPE_MTKN, and if an itkn, return
   * CARDTYPE_ITKN.  If none of the above, return CARDTYPE_UNKNOWN.
   */
  public int getCardType() {
    // The probe order matters, because the first go method that leaves error_cond at 0 wins and
    // its client stays selected. A go method that returns early, because it is already connected
    // and selected or because connect fails, does not touch error_cond. The earlier value then
    // decides that step.
    if ( !isCardIn() )
      return CARDTYPE_NO_CARD;
    
    goDRTKN();
    
    if ( error_cond == 0 )
      return CARDTYPE_DRTKN;
    
    goMTKN();
    
    if ( error_cond == 0 )
      return CARDTYPE_MTKN;
    
    goITKN();
    
    if ( error_cond == 0 )
      return CARDTYPE_ITKN;
    
    return CARDTYPE_UNKNOWN;
  }

  public String getClearMK() {
    // Reflects the result of the last recoverDRTKN. clearMK is null until then.
    return Client.stringify(clearMK);
  }

  // Converts what is assumed to be an ASCII string as a byte[] to a string.
  public String getConvertedMK() {
    // String(byte[]) decodes with the platform default charset and throws NullPointerException
    // when clearMK is null, so recoverDRTKN must have succeeded first.
    return new String(clearMK);
  }

  public DataRecoveryClient getDC() {
    return dc;
  }

  public String getDREncMK() {
    return Client.stringify(drEncMK);
  }

  public String getEncMK() {
    return Client.stringify(encMK);
  }

  public ManagementClient getMC() {
    return mc;
  }

  public String getStringClearMK() {
    // Renders the same bytes as getClearMK, but through the Utility formatter that
    // setEncMKFileName also uses for its return value.
    return Utility.printByteArrayToString(clearMK);
  }

  public String getStringDREncMK() {
    return Utility.printByteArrayToString(drEncMK);
  }

  /* makes the drtkn the active client applet.  re-initializes terminal
   * if necessary.
   */
  public void goDRTKN() {
    try {
      // The same permission block as in init. A failure here is only logged, and connection still
      // goes ahead.
      if ( Class.forName("com.ms.security.PolicyEngine") != null ) {
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.CLIENTSTORE);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.EXEC);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.FILEIO);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.MULTIMEDIA);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.NETIO);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.PRINTING);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.PROPERTY);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.REFLECTION);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.REGISTRY);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.SECURITY);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.SYSSTREAMS);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.SYSTEM);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.THREAD);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.USERFILEIO);
        System.out.println("permissions asserted.");
      }
    } catch (Exception pe) {
        System.out.println("caught exception: " + 
            pe.getMessage());	
	    pe.printStackTrace();
    }

    // don't do the rest if client is still connected and
    // dc has already been set up
    if ( ( isConnected() ) && ( selected != null ) &&
        ( selected == dc ) )
      return;

    // keyFile is re-read for this terminal before connecting, so a newly built client gets the
    // properties of its own reader.
    try {
      keyFile = this.getKeyFile(termDC);

      // On a failed connect, error_cond, term and selected are left as they were, and callers see
      // only the old error_cond.
      if ( !connect(termDC) ) {
        System.err.println("applet not started because of error connecting.");
        return;
      }

      // term and the client's card service are rebound after every successful connect. A reused dc
      // keeps its object and gets the new cardService.
      term = termDC;
      if ( dc == null )
        dc = new DataRecoveryClient(cardService, keyFile);
      else
        dc.setCardService(cardService);

      // first is cleared even if loading is off or load/install fails. In main, goMTKN runs first
      // and loads mc, then this run loads dc and turns off any later loading.
      if ( first ) {
        if ( isLoading() ) {
          // A load or install failure is only logged. select is still tried, and that may fail on
          // a card with nothing installed.
          try {
            load(dc);
            install(dc);
          } catch (AppletCommException ee) {
            System.err.println("could not load/install.");
          }
        }
        first = false;
      }

      // selected changes only after select returns. If select throws, the previous client stays
      // recorded.
      select(dc);
      selected = dc;

      error_cond = 0;
    } catch ( AppletCommException ee ) {
      // things went south, give up
      if ( error_cond == 0 ) {
        error_cond = -1;
        System.err.println("Could not select application: "
            + ee.getMessage());
        ee.printStackTrace();
      }
    }
  }

  /* makes the ITKN the active client applet.  re-initializes terminal
   * if necessary.
   */
  public void goITKN() {
    try {
      // The same permission assertions as in goDRTKN, logged and ignored when the class is
      // missing.
      if ( Class.forName("com.ms.security.PolicyEngine") != null ) {
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.CLIENTSTORE);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.EXEC);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.FILEIO);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.MULTIMEDIA);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.NETIO);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.PRINTING);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.PROPERTY);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.REFLECTION);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.REGISTRY);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.SECURITY);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.SYSSTREAMS);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.SYSTEM);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.THREAD);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.USERFILEIO);
        System.out.println("permissions asserted.");
      }
    } catch (Exception pe) {
        System.out.println("caught exception: " + 
            pe.getMessage());	
	    pe.printStackTrace();
    }

    // don't do the rest if client is still connected and
    // ic has already been set up
    if ( isConnected() && selected != null && selected == ic )
      return;

    try {
      // The same sequence as in goDRTKN (key file, connect, bind client, optional load, select),
      // using termIC and the ic client.
      keyFile = this.getKeyFile(termIC);

      if ( !connect(termIC) ) {
        System.err.println("applet not started because of error connecting.");
        return;
      }

      term = termIC;
      if ( ic == null )
        ic = new ManagementClient(cardService, keyFile);
      else
        ic.setCardService(cardService);

      // Unlike goDRTKN, this does not clear first, so ITKN loading repeats on each reconnect while
      // loading is on and goDRTKN has not yet run.
      if ( first  && isLoading() ) {
        try {
          load(ic);
          install(ic);
        } catch (AppletCommException ee) {
          System.err.println("could not load/install.");
        }
      }

      select(ic);
      selected = ic;

      error_cond = 0;
    } catch ( AppletCommException ee ) {
      // things went south, give up
      if ( error_cond == 0 ) {
        // The same error_cond rule as in goDRTKN: -1 only if it was 0.
        error_cond = -1;
        System.err.println("Could not select application: "
            + ee.getMessage());
        ee.printStackTrace();
      }
    }
  }

  /* makes the MTKN the active client applet.  re-initializes terminal
   * if necessary.
   */
  public void goMTKN() {
    try {
      // The same permission assertions as in goDRTKN.
      if ( Class.forName("com.ms.security.PolicyEngine") != null ) {
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.CLIENTSTORE);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.EXEC);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.FILEIO);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.MULTIMEDIA);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.NETIO);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.PRINTING);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.PROPERTY);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.REFLECTION);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.REGISTRY);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.SECURITY);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.SYSSTREAMS);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.SYSTEM);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.THREAD);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.USERFILEIO);
        System.out.println("permissions asserted.");
      }
    } catch (Exception pe) {
        System.out.println("caught exception: " + 
            pe.getMessage());	
	    pe.printStackTrace();
    }

    // don't do the rest if client is still connected and
    // mc has already been set up
    if ( ( isConnected() ) && ( selected != null ) &&
        ( selected == mc ) )
      return;

    try {
      // The same sequence as in goDRTKN, using termMC and the mc client.
      keyFile = this.getKeyFile(termMC);

      if ( !connect(termMC) ) {
        System.err.println("applet not started because of error connecting.");
        return;
      }

      term = termMC;
      if ( mc == null )
        mc = new ManagementClient(cardService, keyFile);
      else
        mc.setCardService(cardService);

      // first is not cleared here either, so mc is loaded again on each reconnect until goDRTKN
      // clears the flag.
      if ( first && isLoading() ) {
        try {
          load(mc);
          install(mc);

        } catch (AppletCommException ee) {
          System.err.println("could not load/install.");
        }
      }

      select(mc);
      selected = mc;

      error_cond = 0;
    } catch ( AppletCommException ee ) {
      // things went south, give up
      if ( error_cond == 0 ) {
        // The same error_cond rule as in goDRTKN: -1 only if it was 0.
        error_cond = -1;
        System.err.println("Could not select application: "
            + ee.getMessage());
        ee.printStackTrace();
      }
    }
  }

  public void init() {
    System.out.println("init called.");
    // Permissions are asserted before super.init, so whatever the superclass does during init runs
    // after the assertion attempt.
    try {
      if (Class.forName("com.ms.security.PolicyEngine") != null) {
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.CLIENTSTORE);
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.EXEC);
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.FILEIO);
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.MULTIMEDIA);
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.NETIO);
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.PRINTING);
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.PROPERTY);
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.REFLECTION);
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.REGISTRY);
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.SECURITY);
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.SYSSTREAMS);
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.SYSTEM);
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.THREAD);
			  com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.USERFILEIO);
        System.out.println("permissions asserted.");
      }
    } catch (Exception pe) {
        System.out.println("caught exception: " + 
            pe.getMessage());	
	    pe.printStackTrace();
    }

    super.init();
    // setTerminals runs after super.init and reads the inherited terminals enumeration.
    setTerminals();
  }

  public boolean isLoading() {
    return loading;
  }

  /**
   * Command-line driver for the whole recovery, reading the encrypted key from a file and writing
   * the clear key to another.
   */
  public static void main(String[] argv) {
    boolean loadp = false;
    String keyFile = "gse.properties";
    // target refers to which reader it is looking for
    String drtarget = null;
    String mtarget = null;
    String itarget = null;
    String mkinfile = "encmk.out";
    String mkoutfile = "clearmk.out";

    // Flags are matched after toLowerCase, so "-LOAD" also works. A reader flag consumes the next
    // argument. For example, "-mtkn r2 -outfile k.out" gives mtarget "r2" and mkoutfile "k.out".
    // -infile and -outfile exit with -1 when no filename follows.
    for (int i=0; i<argv.length; i++) {
      if (argv[i].toLowerCase().equals("-load"))
        loadp = true;
      if (argv[i].toLowerCase().equals("-drtkn"))
        drtarget = argv[++i];
      if (argv[i].toLowerCase().equals("-mtkn"))
        mtarget = argv[++i];
      if (argv[i].toLowerCase().equals("-itkn"))
        itarget = argv[++i];
      if (argv[i].toLowerCase().equals("-infile")) {
				if (++i == argv.length) {
					System.err.println("-infile needs <filename>");
					System.exit(-1);
				}
				mkinfile = argv[i];
      }
      if (argv[i].toLowerCase().equals("-outfile")) {
				if (++i == argv.length) {
					System.err.println("-outfile needs <filename>");
					System.exit(-1);
				}
				mkoutfile = argv[i];
      }
    }

    SoftwareDataRecoveryApplet clientapp = null;

    // The key file here is fixed. Each go method then replaces it with getKeyFile for its
    // terminal.
    clientapp = new SoftwareDataRecoveryApplet(itarget, drtarget, mtarget,
        keyFile);

    System.out.println("----- start of software recovery applet -----");

    // setLoading comes after init but before any go method, because init only resolves terminals,
    // while loading is read in the first goMTKN.
    clientapp.init();
    clientapp.setLoading(loadp);
    clientapp.start();

    System.out.println("init & started... ");

    // mc stays null only if goMTKN never got past connect. A select failure still leaves mc built,
    // and the run goes on.
    clientapp.goMTKN();
    if ( clientapp.mc == null ) {
      System.err.println("no MTKN client, stopping.");
      System.exit(-1);
    }

    // With -load, a user is loaded onto the freshly installed applet before authenticating.
    // Authentication must come before recoverMK.
    if ( loadp )
      clientapp.mc.loadUser();
    clientapp.mc.cmdLineAuthenticate();

    byte[] encMK = null;

    try {
      FileInputStream fis = new FileInputStream(mkinfile);
      // The buffer is sized from available(). If opening or reading fails, encMK stays null and
      // the run continues to recoverMK.
      encMK = new byte[fis.available()];

      fis.read(encMK);
    } catch (Exception ee) {
      System.out.println("could not read enc MK: " + ee.getMessage());
      ee.printStackTrace();
    }

    // The MTKN stage result, passed on as the DRTKN input.
    byte[] drEncMK = clientapp.getMC().recoverMK(encMK, (byte)0x83);

    Utility.printByteArray("dr enc mK: ", drEncMK);

    // Blocks on Enter so the operator can swap cards, which matters when both stages share one
    // reader.
    System.out.println("SWITCH TO DRTKN! (press enter when ready)");
    BufferedReader in = new BufferedReader(new InputStreamReader(
        System.in));

      try {
        in.readLine();
      } catch (java.io.IOException e) {
        System.out.println("error waiting user resp." + e.getMessage());
      }

    // selected is mc here, so the early-return test in goDRTKN fails and it reconnects through
    // termDC.
    clientapp.goDRTKN();
    if ( clientapp.getDC() == null ) {
      System.err.println("no DRTKN client, stopping.");
      System.exit(-1);
    }

    if ( loadp )
      clientapp.getDC().loadUser();
    clientapp.getDC().cmdLineAuthenticate();

    // The clear key is written to mkoutfile as raw bytes.
    byte[] clearMK = clientapp.getDC().recoverMK(drEncMK, (byte)0x43);

    Utility.printByteArray("Clear text mK: ", clearMK);

    try {
      FileOutputStream fos = new FileOutputStream(mkoutfile);
      fos.write(clearMK);
      fos.close();
    } catch (Exception ee) {
      System.out.println("could not write clear MK: " + ee.getMessage());
      ee.printStackTrace();
    }

    // stop, then destroy, before exiting with status 0.
    clientapp.stop();
    clientapp.destroy();
    System.out.println("----- end of software recovery applet -----");
    System.exit(0);
  }

  /**
   * Needs goDRTKN to have built dc (a null dc throws NullPointerException) and recoverMTKN to have
   * set drEncMK. A null recoverMK result maps to RECOVER_ERROR.
   */
  public int recoverDRTKN() {
    // check that dc is logged in
    if ( ! dc.isLoggedIn() )
      return RECOVER_ERROR_NOT_AUTH;

    clearMK = dc.recoverMK(drEncMK, (byte)0x43);

    if ( clearMK == null )
      return RECOVER_ERROR;

    return RECOVER_OK;
  }

  /**
   * Needs goMTKN to have built mc. A null encMK is only logged, and recoverMK is still called with
   * it. A null result maps to RECOVER_ERROR.
   */
  public int recoverMTKN() {
    // check that mc is logged in
    if ( ! mc.isLoggedIn() )
      return RECOVER_ERROR_NOT_AUTH;
    
    if ( encMK == null ) {
      System.out.println("encMK is null!");
    }

    drEncMK = mc.recoverMK(encMK, (byte)0x83);

    if ( drEncMK == null )
      return RECOVER_ERROR;

    return RECOVER_OK;
  }


  /* assumes the string form of the encrypted master key is passed in. */
  public void setEncMK(String emk) {
    // Parses the string form that getEncMK produces back into encMK.
    encMK = Client.stringToByteArray(emk);
  }

  /* assumes a file with the binary of the enc mk is passed.  this method
   * will read that file, set the internal enc mk of the applet, and 
   * return the printable representation of what was read, otherwise a string
   * beginning with "Error reading file:".
   */
  public String setEncMKFileName(String filename) {
    try {
      // The same permission assertions as in the go methods, made before the file is opened.
      if ( Class.forName("com.ms.security.PolicyEngine") != null ) {
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.CLIENTSTORE);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.EXEC);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.FILEIO);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.MULTIMEDIA);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.NETIO);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.PRINTING);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.PROPERTY);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.REFLECTION);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.REGISTRY);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.SECURITY);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.SYSSTREAMS);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.SYSTEM);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.THREAD);
        com.ms.security.PolicyEngine.assertPermission(
            com.ms.security.PermissionID.USERFILEIO);
        System.out.println("permissions asserted.");
      }
    } catch (Exception pe) {
      System.out.println("caught exception: " + 
        pe.getMessage());	
	    pe.printStackTrace();
    }
    
    try {
      FileInputStream fis = new FileInputStream(filename);
      // The buffer is sized from available(). If opening fails, encMK keeps its previous value,
      // and the error string is returned instead of throwing.
      encMK = new byte[fis.available()];

      fis.read(encMK);
    
      return Utility.printByteArrayToString(encMK);
    } catch (Exception ee) {
      System.out.println("could not read enc MK: " + ee.getMessage());
      ee.printStackTrace();
      return "Error reading file: " + ee.getMessage();
    }
  }

  public void setLoading(boolean value) {
    // Has an effect only before the go method that first reaches load, since afterwards first
    // blocks loading.
    loading = value;
  }

  void setTerminals() {
    System.out.println("examining terminals...");
    CardTerminal temp=null;

    if ( terminals != null ) {
      // The loop exhausts the enumeration, so a later call prints nothing here but still redoes
      // the three name lookups below.
      while (terminals.hasMoreElements()) {
        temp =  (CardTerminal)terminals.nextElement();
        System.out.println("Found OCF Card Terminal:");
        System.out.println("\t- Name = " + temp.getName());
        System.out.println("\t- Type = " + temp.getType());
        System.out.println("\t- Adress = " + temp.getAddress() + "\n");
      }

      // The registry is searched by name. An unmatched name leaves that terminal null, and its go
      // method then passes null to getKeyFile and connect.
      termIC = CardTerminalRegistry.getRegistry().
          cardTerminalForName(this.targetITKN);
      if ( termIC != null )
        System.out.println("ITKN terminal set to " + termIC.getName());
      else
        System.out.println("no ITKN terminal " + this.targetITKN);

      termMC = CardTerminalRegistry.getRegistry().
          cardTerminalForName(this.targetMTKN);
      if ( termMC != null )
        System.out.println("MTKN terminal set to " + termMC.getName());
      else
        System.out.println("no MTKN terminal " + this.targetMTKN);

      termDC = CardTerminalRegistry.getRegistry().
          cardTerminalForName(this.targetDRTKN);
      if ( termDC != null )
        System.out.println("DRTKN terminal set to " + termDC.getName());
      else
        System.out.println("no DRTKN terminal " + this.targetDRTKN);

    } else {
      // In this branch all three terminal fields keep their earlier values (null on first use).
      System.out.println("uhoh terminals null!");
    }
  }

  public void start() {
    // The same permission assertions as in init, then super.start.
    System.out.println("start called.");
    try {
      if (Class.forName("com.ms.security.PolicyEngine") != null) {
	      com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.CLIENTSTORE);
	      com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.EXEC);
	      com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.FILEIO);
	      com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.MULTIMEDIA);
	      com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.NETIO);
	      com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.PRINTING);
	      com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.PROPERTY);
	      com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.REFLECTION);
	      com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.REGISTRY);
	      com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.SECURITY);
	      com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.SYSSTREAMS);
	      com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.SYSTEM);
	      com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.THREAD);
	      com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.USERFILEIO);
        System.out.println("permissions asserted.");
      }
    } catch (Exception pe) {
        System.out.println("caught exception: " + 
            pe.getMessage());	
	      pe.printStackTrace();
    }

    super.start();
  }

  public void stop() {
    // The same permission assertions as in init, then super.stop.
    System.out.println("stop called.");
    try {
      if (Class.forName("com.ms.security.PolicyEngine") != null) {
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.CLIENTSTORE);
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.EXEC);
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.FILEIO);
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.MULTIMEDIA);
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.NETIO);
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.PRINTING);
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.PROPERTY);
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.REFLECTION);
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.REGISTRY);
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.SECURITY);
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.SYSSTREAMS);
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.SYSTEM);
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.THREAD);
				com.ms.security.PolicyEngine.assertPermission(com.ms.security.PermissionID.USERFILEIO);
        System.out.println("permissions asserted.");
      }
    } catch (Exception pe) {
        System.out.println("caught exception: " + 
            pe.getMessage());	
	      pe.printStackTrace();
    }

    super.stop();
  }
}

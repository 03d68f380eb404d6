/*
 * Runs the data recovery token flow as an applet or from the command line. init lists the OCF card
 * terminals and picks the one whose name matches the target, and start connects to it, may load
 * and install the card applet, then creates and selects a DataRecoveryClient. main parses the
 * options, needs that client to exist, and has it load the user, authenticate and generate a key.
 * It then passes the messages the client builds to an ITKN host over TCP through sendItkn. The
 * calls must go init, setLoading, start, because start reads the loading flag and the terminal
 * that init chose.
 */
package com.brilevel.token.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalRegistry;

public class DataRecoveryApplet extends ClientApplet {

  /**
   * Cleared at the end of the first start, so loading and installing can only happen during that
   * call.
   */
  protected boolean first  =  true;

  /**
   * Set by main from -load before start, which reads it only on its first run.
   */
  protected boolean loading = false;

  /**
   * Terminal name that init looks up in the OCF registry.
   */
  protected String   defaultTarget = null;

  // applet client
  protected DataRecoveryClient dc = null;

  public DataRecoveryApplet() {
    super();
    keyFile = "gse.properties";
    defaultTarget = "gcr410_com1";
  }

  /**
   * A null target picks the terminal named "Simulator". The key file stored here is later replaced
   * in start by getKeyFile(term).
   */
  public DataRecoveryApplet(String target, String keyFile) {
    super();
    first          = true;
    loading        = false;
    dc             = null;

    if(target == null) defaultTarget = "Simulator";
    else defaultTarget = target;
    this.keyFile = keyFile;
  }


  public DataRecoveryClient getDC() {
    return dc;
  }

  /**
   * The init method to locates available terminals for OCF.
   */
  public void init() {
    // terminals comes from the superclass. Listing it here uses up the enumeration, so term is
    // fetched again from the registry by name rather than taken from the list.
    super.init();
    //  Retrieve available terminals.
    System.out.println("examining terminals...");
    if(terminals != null) {
      for (; terminals.hasMoreElements(); ) {
        CardTerminal curr = (CardTerminal) terminals.nextElement();
        System.out.println("Found OCF Card Terminal:");
        System.out.println("\t- Name = "+curr.getName());
        System.out.println("\t- Type = "+curr.getType());
        System.out.println("\t- Adress = "+curr.getAddress()+"\n");
       }
       term = CardTerminalRegistry.getRegistry().cardTerminalForName(defaultTarget);
       System.out.println("DRTKN terminal set to "+term.getName());
    }
    else System.out.println("uhoh terminals null!");
  }

  public boolean isLoading() {
    return loading;
  }

  /* applet main path */
  public static void main (String argv[]) {

    boolean loadp = false;
    String keyFile = "gse.properties";
    String drtarget = null;
    String host = "localhost";
    int itknPort = 5002;

    // Options are matched case-insensitively. -target, -itkn and -iport take the next argument by
    // advancing i, and -load is a bare flag. Defaults are localhost, port 5002 and a null target,
    // which means the Simulator.
    for(int i=0; i<argv.length; i++) {
      if (argv[i].toLowerCase().equals("-load")) loadp = true;
      if (argv[i].toLowerCase().equals("-target")) drtarget = argv[++i];
      if (argv[i].toLowerCase().equals("-itkn")) host = argv[++i];
      if (argv[i].toLowerCase().equals("-iport")) itknPort = Integer.parseInt(argv[++i]);
    }

    // our instance
    DataRecoveryApplet clientapp = null;

    clientapp = new DataRecoveryApplet(drtarget, keyFile);

    System.out.println("----- start of data recovery client application -----");

    clientapp.init();
    // Must come before start, which checks isLoading only on its first call.
    clientapp.setLoading(loadp);
    clientapp.start();
    // start returns without creating dc when the terminal connection fails.
    if (clientapp.dc == null) {
      System.err.println("no DRTKN client, stopping.");
      System.exit(-1);
    }

    System.out.println("init & started... ");
    // Card-side setup has to finish before any message to the ITKN host: load the user,
    // authenticate at the prompt, generate a key.
    clientapp.dc.loadUser();

    clientapp.dc.cmdLineAuthenticate();

    clientapp.dc.genKey();

    /***************************************************************************/
    /*                      OPEN SOCKET TO ITKN                                */
    /***************************************************************************/
    byte[] intUpdate;
    byte[] iresp = null;
    byte[] extAuth;
    byte[] boxInit;
    byte[] getDataMessage;
    try {
      System.out.println("opening socket to send cmd to "+host+":"+itknPort);
      // Each exchange opens its own connection in sendItkn. The reply to the init-update message
      // is the input for building the external-authenticate message.
      intUpdate = clientapp.dc.createInitUpdateMessage();
      iresp = sendItkn(intUpdate, host, itknPort);

      extAuth = clientapp.dc.createExtAuthMessage(iresp);
      iresp = sendItkn(extAuth, host, itknPort);

      boxInit = clientapp.dc.createBoxInit();
      iresp = sendItkn(boxInit, host, itknPort);
      if(iresp[iresp.length - 2] != (byte)0x90) Utility.printByteArray("Box init failed?: ", iresp);
      getDataMessage = clientapp.dc.createGetDataMessage();
      iresp = sendItkn(getDataMessage, host, itknPort);
      if(iresp[iresp.length - 2] != (byte)0x90) Utility.printByteArray("1st Get Data failed?: ", iresp);

      // Loop while the reply's second-to-last byte is 0x90 and it holds more than the two trailing
      // bytes. Each reply is fed to sendGetDataResponse to build the next request. For example, a
      // 2-byte reply 90 00 ends the loop.
      while( iresp[iresp.length - 2] == (byte)0x90 && iresp.length > 2) {
        getDataMessage = clientapp.dc.sendGetDataResponse(iresp);
        iresp = sendItkn(getDataMessage, host, itknPort);
      }

     }
     catch (Exception e) {
       System.out.println("io error connecting to itkn host: " + e.getMessage());
       e.printStackTrace();
       System.exit(-1);
     }
    clientapp.stop();


    System.out.println("----- end of data recovery client application -----");
    System.exit(0);
  }

  /**
   * Writes buffer and takes a single read of at most 261 bytes as the whole reply. The process
   * exits if fewer than 2 bytes arrive or if the second-to-last byte is not 0x90. Otherwise
   * exactly the bytes read are returned, and finally closes the socket whenever the method returns
   * or throws.
   */
  public static byte[] sendItkn(byte[] buffer, String host, int itknPort) throws Exception {
    Socket itknHost = null;
    try {
      itknHost  = new Socket(host, itknPort);
      OutputStream out = itknHost.getOutputStream();
      InputStream in = itknHost.getInputStream();
      Utility.printByteArray("sending ITKN cmd: ", buffer);
      out.write(buffer);
      // now read response

      buffer = new byte[261];
      int len = in.read(buffer);
      if(len < 2) {
        System.out.println("bad size in return from ITKN host." + len);
        System.exit(-1);
      }
      byte[] retval = new byte[len];
      System.arraycopy(buffer, 0, retval, 0, len);
      if(retval[len - 2] != (byte)0x90) {
        System.out.println("not correct response!");
        Utility.printByteArray(retval);
        System.exit(-1);
      }
      Utility.printByteArray("---> response received: ", retval);
      return retval;

    }

    finally {
      if(itknHost != null) itknHost.close();
    }

  }

  public void setLoading(boolean v) {
    loading = v;
  }

  /**
   * Connects to the terminal chosen in init, builds dc on the card service, may load and install
   * it on the first call, and always ends by selecting it.
   */
  public void start() {
    super.start();

    try {
      keyFile = getKeyFile(term);
      boolean opened = connect(term);
      if (!opened) {
                System.err.println("applet not started because of error connecting.");
                return;
      }

      dc = new DataRecoveryClient(cardService, keyFile);
      // first is cleared even when not loading, so a later start never loads or installs.
      if (first) {
                if (isLoading()) {
                  // load and install
                  try {
                    load(dc);
                    install(dc);
                  }
                  catch (AppletCommException e) {
                   System.err.println("could not load/install.");
                  }
                }
                first = false;
      }
      select(dc);
    }


    catch (AppletCommException e) {
      // The error is printed only while error_cond is 0; setting it to -1 silences repeats.
      if(error_cond == 0) {
        error_cond = -1;
        System.err.println("Could not select application: " + e.getMessage());
        e.printStackTrace();
      }
    }
  }
}

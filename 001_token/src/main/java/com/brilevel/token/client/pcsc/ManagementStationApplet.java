package com.brilevel.token.client.pcsc;

import com.brilevel.token.client.AppletCommException;

import java.applet.Applet;
import java.text.SimpleDateFormat;
import java.util.Date;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.service.CardRequest;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.SystemAccess;
import opencard.opt.ms.MicrosoftSystemAccess;
import opencard.opt.netscape.NetscapeSystemAccess;

/**
 * Applet front end over OCF that tracks one card at a time through terminal events. It hands out
 * the client for whichever card service that card provides. Service fields are filled lazily by
 * reconnect and cleared on removal.
 */
public class ManagementStationApplet extends Applet implements CTListener { 

  public static final int ERROR_UNKNOWN             = -1;
  public static final int ERROR_COULD_NOT_START_OCF = -2;
  public static final int ERROR_COULD_NOT_CONNECT   = -3;
  public static final int ERROR_BADCARD             = -4;

  // Status is same as error condition plus...
  public static final int NO_ERROR = 0;
  /**
   * NO_CARD is a status rather than an error, yet it is stored in error_cond and returned by
   * getError.
   */
  public static final int NO_CARD  = 1;

  /**
   * Values returned by getCardType.
   */
  public static final int CARDTYPE_UNKNOWN = -1;
  public static final int CARDTYPE_NO_CARD = 0;
  public static final int CARDTYPE_ITKN    = 1;
  public static final int CARDTYPE_DRTKN   = 2;
  public static final int CARDTYPE_MTKN    = 3;
  public static final int CARDTYPE_ATKN    = 4;

  /**
   * Only this flag is read and written under the object lock. False means the next client accessor
   * runs reconnect.
   */
  protected boolean connected = false;
  protected InternalClient icStandAlone = null;
  protected InternalCardService ics      = null;
  protected ManagementCardService mcs    = null;
  protected AdminCardService acs         = null;
  protected DataRecoveryCardService drcs = null;
  protected SmartCard smartcard          = null;
  protected CardTerminal terminal        = null;
  protected int slotID                   = 0;
  protected int error_cond               = NO_ERROR;

  /**
   * Twelve-hour clock with no AM/PM marker.
   */
  SimpleDateFormat df = new SimpleDateFormat("hh.mm.ss z yyyy.MM.dd ");
  public String byteStringToString (String s) {
    // The bytes are decoded with the platform default charset.
    return new String 
      (stringToByteArray(s	));
  }

  /**Plug in!
    */
  public void cardInserted(CardTerminalEvent cardTerminalEvent) {
    System.out.println("card inserted");
    // Only the first card is tracked; further insertions are ignored until that card is removed.
    if (smartcard == null) {		
      try {
	smartcard = SmartCard.getSmartCard(cardTerminalEvent, new CardRequest(CardRequest.ANYCARD,
									      null,
									      null));
	terminal = cardTerminalEvent.getCardTerminal();
	slotID = cardTerminalEvent.getSlotID();		    
      } catch(CardTerminalException cte) {
	// All tracking fields are reset so isCardIn reports false and slot -1 keeps removal events
	// from matching.
	System.err.println("could not get card insertion info: " + cte.getMessage());
	cte.printStackTrace();
	smartcard = null;
	terminal = null;
	slotID = -1;
      }
      // A newly tracked card always starts disconnected, so the next client accessor runs
      // reconnect to pick its service.
      setConnected(false);
    }	
  }	
    /**Plug out!
      */
  public void cardRemoved(CardTerminalEvent cardTerminalEvent) {
    System.out.println("card removed");
    // Removals from any other reader or slot are ignored. The terminal is compared by reference.
    if (cardTerminalEvent.getSlotID() == slotID &&
	cardTerminalEvent.getCardTerminal() == terminal) {
      // get rid of services
      ics = null;
      mcs = null;
      drcs = null;
      acs = null;
      smartcard = null;
      terminal = null;
      slotID = -1;
      setConnected(false);
    }
  }

  // cached BrilevelCardService class, loaded on first use
  private static Class brilevelCardServiceClass;	
  /**
   * Turns the checked exception into an Error, so callers that catch only Exception do not stop a
   * missing class.
   */
  private static Class loadClass(String s) {			
    try {			
      return Class.forName(s);			
    } catch (ClassNotFoundException e) {			
      throw new NoClassDefFoundError (e.getMessage());			
    }			
  }			


  /**
    * Convert a two-dimensional array of bytes into a string.	Calls the
    * static method stringify on each of the inner arrays.	The inner arrays
    * are tokenized by commas to indicate they are separate byte arrays.
    * The order in the string is the same as their order in the array.
    *
    * for use when an applet wants to have multiple arrays passed in.
    *
    * all the arrays concatenated together.
    */
  public String convertByteArrays (byte[][] barrays) {
    return convertByteArrays2String(barrays);
  }

  /**
   * Null input gives null and an empty outer array gives "". Null inner arrays are skipped without
   * a placeholder, so {a, null, b} yields two comma-separated entries and later positions shift
   * down by one.
   */
  public static String convertByteArrays2String (byte[][] barrays) {
    if (barrays == null) {
      return null;
    }
    StringBuffer retval = new StringBuffer();
    boolean first = true;
    for (int i = 0; i < barrays.length; i++) {
      if (barrays[i] != null) {
	if (first) {
	  first = false;
	} else {
	  retval.append(",");
	}
	retval.append(Client.stringify(barrays[i]));
      }
    }
    return retval.toString();
  }

  public void destroy() {
    System.out.println("mgmt station destroy called.");
    super.destroy();
    System.out.println("mgmt station destroy finished.");
  }

  /**
   * Plain int arithmetic: exact for 0 to 12, wrapping from 13! on. An input of 1 returns 1 through
   * the skipped loop, and negative input is returned unchanged.
   */
  public static int factorial (int i) {
    if (i == 0) return 1;
    int num = i;
    i--;
    while (i > 1) {
      num = num*i;
      i--;
    }
    return num;
  }

  public AdminClient getAC() {
    // Same pattern as getDC and getMC: a present but unconnected card is reconnected on demand.
    // The result is null when there is no card or the card carries another service.
    if (isConnected() && acs != null) {
      return acs.getAC();
    } else if (isCardIn() && 
	       (! isConnected())) {
      reconnect();
      if (acs != null) {
	return acs.getAC();
      }
    }
    return null;
  }

  public byte[] getAncestorAuthKeyMessage (byte[] parentid) {
    return getIC().getAncestorAuthKeyMessage(parentid);
  }

  public byte[] getAncestorCertMessage (byte[] parentid) {
    return getIC().getAncestorCertMessage(parentid);
  }

  public byte[] getAuthPubKeyMessage () {
    // The first failure is only logged. The retry sits outside the try, so a second failure
    // reaches the caller.
    try {
      return getIC().getStatusMessage ((byte) 2,
				       (byte) 0x9c);
    } catch (Exception e) {
      System.out.println ("problem getAuthPubKeyMessage: " + e.getMessage());
      e.printStackTrace(System.out);			
    }
    // retry once after a failure
    return getIC().getStatusMessage ((byte) 2,
				     (byte) 0x9c);
  }

  public byte[] getBeginReplaceItknMessage (byte numshares, byte req) {
    return getIC().getBeginReplaceItknMessage(numshares, req);
  }

	    
  /**
    * the return values are the constants defined in ManagementStationApplet
    */
  public int getCardType () {
    if (! isCardIn()) {
      return CARDTYPE_NO_CARD;
    } else {
      if (! isConnected()) {
	// A failed reconnect yields CARDTYPE_UNKNOWN here. A later call tries again only if connected
	// is still false.
	if (! reconnect()) {
	  return CARDTYPE_UNKNOWN;
	}
      }
      // Checked in this fixed order. reconnect fills one service per call and removal clears all
      // of them, so normally only one is set.
      if (acs != null) {
	return CARDTYPE_ATKN;
      } else if (mcs != null) {
	return CARDTYPE_MTKN;
      } else if (drcs != null) {
	return CARDTYPE_DRTKN;
      } else if (ics != null) {
	return CARDTYPE_ITKN;
      } else {
	return CARDTYPE_UNKNOWN;
      }
    }
  }
  
  public DataRecoveryClient getDC() {
    if (isConnected() && drcs != null) {
      return drcs.getDC();
    } else if (isCardIn() && 
	       (! isConnected())) {
      reconnect();
      if (drcs != null) {
	return drcs.getDC();
      }
    }
    return null;
  }

  public byte[] getBrilevelCertMessage () {
    return getIC().getStatusMessage ((byte) 3,
				     (byte) 0x81);
  }

  public String getEndSecretShareMessage () {
    return getIC().getEndSecretShareMessage();
  }

  /**
    * Returns the fatal error condition that was last encountered.  If no
    * error has been encountered, this value returns NO_ERROR.
    */
  public int getError () {
    return error_cond;
  }

  public byte[] getFinishReplaceITKNMessage () {
    return getIC().getFinishReplaceItknMessage();
  }

  /**
    * public method to return a Client, useful if you're not sure which
    * of the Client objects can be returned from the card you are talking to.
    * returns null if it is completely out of options!
    */
  public Client getGenericClient () {
    // getMC may reconnect, after which the later getters see connected as true. getIC falls back
    // to a stand-alone client, so it is tried last.
    Client poss = null;
    // try management
    poss = getMC();
    if (poss != null) {
      return poss;
    }
    poss = getAC();
    if (poss != null) {
      return poss;
    } 
    poss = getDC();
    if (poss != null) {
      return poss;
    }
    poss = getIC();
    if (poss != null) {
      return poss;
    }
    // give up
    return null;
  }

  /**
    * get a client for an initialized internal client card.  Create a 
    * stand-alone internal client if nothing can be found or no card is
    * present.
    */
  public InternalClient getIC() {
    // Unlike the other getters this never reconnects. Without a connected internal card it returns
    // a stand-alone client created once and reused across card changes.
    if (isConnected() && ics != null) {
      return ics.getIC();
    } else {
      if (icStandAlone == null) {
	icStandAlone = new InternalStandAloneClient();
      }
      return icStandAlone;
    }
  }

  public String getInitSecretShareMessage (String mk) {
    return  getIC().getInitSecretShareMessage (mk);
  }

  public ManagementClient getMC() {
    if (isConnected() && mcs != null) {
      return mcs.getMC();
    } else if (isCardIn() && 
	       (! isConnected())) {
      reconnect();
      if (mcs != null) {
	return mcs.getMC();
      }
    }
    return null;
  }

  public byte[] getReplaceItknDrAckMessage () {
    return getIC().getReplaceITKNDrMessage ((byte) 0xf6,
					    null,
					    (byte) 1); 
  }

  public byte[] getReplaceItknDrCertMessage (byte[] dr) {
    return getIC().getReplaceITKNDrMessage ((byte) 0xf5, dr, 
					    (byte) 0);
  }

  public byte[] getReplaceItknDrIdMessage (byte[] id) {
    return getIC().getReplaceITKNDrMessage ((byte) 0xf3, id,
					    (byte) 0);
  }

  public byte[] getReplaceItknDrPubMessage (byte[] pub) {
    return getIC().getReplaceITKNDrMessage ((byte) 0xf4, pub,
					    (byte) 0);
  }

  public String getSecretShareMessage (String share, String total) {
    return getIC().getSecretShareMessage (share, total);
  }

  public String getSignedDRTKNMessages () {
    return getIC().getSignedDRTKNMessages();
  }

  public byte[] getStartDrSignKeyMessage () {
    return getIC().getStartDrSignKeyMessage();
  }

  /**
    * Same as getError.	
    */
  public int getStatus () {
    return getError();
  }

  /**
    * Selects the DRTKN applet on card
    */
  public void goDRTKN () {
  }

  /**
    * Selects the ITKN applet on card
    */
  public void goITKN () {
  }

  /**
    * Selects the MTKN applet on card
    */
  public void goMTKN () {
  }

  public void init() {
    System.out.println("init called.");

    // Grab ms and netscape applet permissions
    try {
      // Throwable is caught because a missing vendor class surfaces as an Error, not an Exception.
      // If both attempts fail, the failures are only logged.
      SystemAccess sys = new MicrosoftSystemAccess();
      SystemAccess.setSystemAccess (sys);
    } catch (Throwable t) {
      System.out.println ("ms applet security get failed: " + t.getMessage());
      try {
	SystemAccess sys = new NetscapeSystemAccess();
	SystemAccess.setSystemAccess (sys);
      } catch (Throwable t2) {
	System.out.println ("ns applet security get failed: " + t2.getMessage());
      }
    }		
	    
    super.init();
  }

  public boolean initOCF() throws AppletCommException {
    System.out.println("init ocf called.");
    // Reset so an earlier failure does not outlast a successful start.
    this.error_cond = NO_ERROR;
    try {
      EventGenerator eg = EventGenerator.getGenerator();
      // The listener is added on every call. Factory registration and present-card events happen
      // only when OCF was not started yet.
      eg.addCTListener(this);

      if (SmartCard.isStarted() ) {			
	System.err.println("already started!");			
      } else {			
	SmartCard.start();										
	// The factory is registered before present-card events are generated, so cards already in a
	// reader reach cardInserted with the service available.
	CardServiceRegistry csr = CardServiceRegistry.getRegistry();		    
	// add brilevel service card
	csr.add (new BrilevelCardServiceFactory());										
	// look for present cards
	eg.createEventsForPresentCards(this);
      }
      return true;
    } catch (Exception e) {			
      System.err.println("Could not connect to reader/start ocf: " + e.getMessage());		    
      // Recorded for getError before the failure is rethrown wrapped.
      this.error_cond = ERROR_COULD_NOT_CONNECT;
      e.printStackTrace();
      throw new AppletCommException("Could not start ocf: " + e.getMessage());
    }
  }

  public boolean isCardIn() {
    return (smartcard != null);
  }

  public synchronized boolean isConnected () {
    return connected;
  }

  public void itknDebugReset () throws AppletCommException {
    getIC().debugReset();
  }

  public int itknGetAppletState () throws AppletCommException {
    return getIC().getAppletState();
  }

  public void logMessage (String message) {
    System.out.println (df.format(new Date()) + " : " + message);
  }

  public static void main (String[] args) {
    boolean load = false;
    String propfile = "gse.properties";
    // and your token names
    String drname = null;
    String mname  = null;
    String iname  = null;
    // parse command line
    for (int i = 0; i < args.length; i++) {
      // Flags are case-insensitive. A flag that takes a value consumes the next argument, so it
      // cannot come last without an index error.
      if (args[i].toLowerCase().equals("-load")) {
	load = true;
      }
      if (args[i].toLowerCase().equals("-drtkn")) {
	drname = args[++i];
      }
      if (args[i].toLowerCase().equals("-mtkn")) {
	mname = args[++i];
      }
      if (args[i].toLowerCase().equals("-itkn")) {
	iname = args[++i];
      }
    }

    ManagementStationApplet clientapp = null;
    clientapp = new ManagementStationApplet();

    System.out.println("----- start of management station applet -----");
    clientapp.init();
    clientapp.start();
    System.out.println("init & started... ");
    // now ready to go
    clientapp.goDRTKN();
    // getDC and getMC return null unless a card of that kind is connected; only one card is tracked.
    if (clientapp.getDC() != null) {
      clientapp.getDC().loadUser();
      clientapp.getDC().cmdLineAuthenticate();
    }
    clientapp.goMTKN();			
    if (clientapp.getMC() != null) {
      clientapp.getMC().loadUser();
      clientapp.getMC().cmdLineAuthenticate();	    
    }
    clientapp.stop();
    System.out.println("----- end of management station applet -----");	    
    System.exit(0);
  }

  public int numShareGroups (int total, int threshold) {
    // Binomial coefficient total!/(threshold!*(total-threshold)!). For example, total 5 and
    // threshold 3 give 120/6 = 20, then 20/2 = 10. Intermediate results stay int; factorial is
    // exact only up to 12.
    return (short) ((factorial(total) / factorial(threshold)) /
		    factorial ((short) (total - threshold)));
  }

  /**
    * Attempt to reconnect.
    * Reconnect should be called to check the state of the smartcard you're trying
    * to talk to --- it can call this automatically if it's initialized but found
    * to be out of date... 
    *
    * if a card is not connected or is connected but no card is in, get the
    * SmartCard from the card terminal and try going to each of the right services.
    * 
    * this should only be called if there is a card in the card reader.
    */
  public boolean reconnect () {
    // Without a card the status becomes NO_CARD and connected is left unchanged. Later, the first
    // matching instanceof decides the service type.
    if (smartcard == null) {
      setError (NO_CARD);
      return false;
    }
    // try to get the brilevel service from card
    BrilevelCardService dcrcs = null;
    try {
      // false asks OCF not to block waiting for a card. The Class is resolved once and cached in
      // the static field.
      dcrcs = (BrilevelCardService) smartcard.getCardService
	(brilevelCardServiceClass != null ? brilevelCardServiceClass :
	 (brilevelCardServiceClass = loadClass ("com.brilevel.token.client.pcsc.BrilevelCardService"))
	 , false);
      // Returning before setConnected leaves connected false, so later accessors retry.
      if (dcrcs == null) {
	// card must be a mistake
	setError (ERROR_BADCARD);
	return false;					    
      }
    } catch(CardServiceException cse) {
      System.err.println("could not get card service: " + cse.getMessage());
      cse.printStackTrace();
      setError (ERROR_COULD_NOT_CONNECT);
      return false;
    } catch (Exception e) {
      System.err.println("could not get card service: " + e.getMessage());
      e.printStackTrace();
      setError (ERROR_UNKNOWN);
      return false;
    }
    // since get successful, card must be there
    setConnected (true);
    // try to assign one of the card services
    if (dcrcs instanceof AdminCardService) {
      // case of card is an admin card
      acs = (AdminCardService) dcrcs;
      setError (NO_ERROR);
      return true;
    } else if (dcrcs instanceof DataRecoveryCardService) {
      // case of card is a data recovery card
      drcs = (DataRecoveryCardService) dcrcs;
      setError (NO_ERROR);
      return true;
    } else if (dcrcs instanceof InternalCardService) {
      // case of card is an internal card
      ics = (InternalCardService) dcrcs;
      setError (NO_ERROR);
      return true;
    } else if (dcrcs instanceof ManagementCardService) {
      // case of card is a management card
      mcs = (ManagementCardService) dcrcs;
      setError (NO_ERROR);
      return true;
    } else {
      // must have BAD card
      // card must be a mistake
      setError (ERROR_BADCARD);
      // connected was already set to true above. A card whose service matches none of the types
      // stays connected with ERROR_BADCARD and is not retried until removal.
      return false;
    }
  }

  /**
    * Sends the given message to the card, returning true if status bytes are 9000.
    * the message needs to be in string form: AID + INS message, etc.
    */
  public boolean sendITKN (String request) {
    // True exactly when sendITKNResponse saw status 9000.
    byte[] resp = sendITKNResponse (request);
    if (resp == null) {
      return false;
    } else {
      return true;
    }
  }

  /**
    * Like sendITKN except it returns the response buffer, or null if the
    * status bytes are not 9000 or sending failed.
    */
  public byte[] sendITKNResponse (String request) {
    // go to the card
    goITKN ();
    // change request into message
    byte[] buffer = stringToByteArray (request);
    // make apdu
    CommandAPDU cmd = new CommandAPDU(buffer);
    try {
      // getMC may reconnect. If no management client is available, the null reference lands in the
      // catch and the result is null.
      ResponseAPDU resp = getMC().send(cmd);
      // Any status word other than 9000 yields null, the same result as a send failure.
      if (resp.sw() == 0x9000) {
	return resp.getBuffer();						
      } else {
	return null;
      }
    } catch(Exception e) {
      System.out.println (e.getMessage());
      e.printStackTrace();
    }		
    return null;
  }

  protected synchronized void setConnected (boolean c) {
    connected = c;
  }

  protected void setError (int newerror) {
    this.error_cond = newerror;
  }


  public String splitSecretShare (String secret, String thresh, String numshares) {
    return getIC().splitSecretShare (secret, thresh, numshares);		    
  }

  public void start() {
    System.out.println("start called.");
    try {
      // A failure is only logged and the applet still starts. getError then reports
      // ERROR_COULD_NOT_CONNECT.
      initOCF();
    } catch (AppletCommException ace) {
      System.out.println ("ocf did not start: " + ace.getMessage());
      ace.printStackTrace();
    }

    super.start();
  }

  public void stop() {
    System.out.println("mgmt station stop called.");
    stopOCF();

    super.stop();
    System.out.println("mgmt station stop finished.");

  }

  public void stopOCF() {
    try {
      // Both steps share one catch, so a failure removing the listener also skips the shutdown.
      EventGenerator.getGenerator().removeCTListener(this);
      SmartCard.shutdown();
    } catch (Exception e) {
      System.err.println("Exception in stopOCF: " + e.getMessage());
      e.printStackTrace();
    }
  }

  public byte[] stringToByteArray (String s) {
    return Client.stringToByteArray(s);
  }

  byte[][] stringToByteArrays (String s) {
    // One slot per comma, plus one.
    int count = 0;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == ',') {
	count++;
      }
    }
    // For example, "A,null,B" gives three slots with the middle one left null. A trailing comma
    // leaves the last slot null because the loop stops once curr reaches the end.
    byte[][] retval = new byte[count + 1][];
    int curr = 0;
    int comma;
    int i = 0;
    // The do-while makes input without commas still produce its single element.
    do {
      comma = s.indexOf(',',curr);
      if (comma == -1) {
	comma = s.length();
      }
      System.out.println ("curr, comma " + curr + ", " + comma);
      String subbie = s.substring(curr,comma);
      System.out.println ("working on : " + subbie);
      // The literal token null keeps its slot null.
      if (! subbie.equals("null")) {
	retval[i] = Client.stringToByteArray(subbie);
      }
      curr = comma + 1;
      i++;
    } while (curr < s.length());

    return retval;
  }

  public String stringToByteString (String s) {
    // getBytes uses the platform default charset.
    return Client.stringify(s.getBytes());
  }

  public String stringify (byte[] b) {
    return Client.stringify (b);
  }

  public String xorStrings (String arr1, String arr2) {
    return stringify (InternalClient.xorArray (stringToByteArray(arr1),
					       stringToByteArray(arr2)));
  }
}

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
import opencard.core.util.SystemAccess;
import opencard.opt.ms.MicrosoftSystemAccess;
import opencard.opt.netscape.NetscapeSystemAccess;

/**
 * Applet that tracks one smart card at a time through OCF terminal events. It holds at most one of
 * the admin, data recovery or internal card services, chosen by the service class the card yields.
 */
public class ManagementStationApplet extends Applet implements CTListener
{//ManagementStationApplet
	public static final int CARDTYPE_UNKNOWN  = -1;
	public static final int CARDTYPE_NO_CARD = 0;
	public static final int CARDTYPE_ITKN  = 1;
	public static final int CARDTYPE_DRTKN = 2;
	public static final int CARDTYPE_MTKN  = 3;
	public static final int CARDTYPE_ATKN  = 4;
	/**
	 * Error codes are zero or negative, except NO_CARD, which is 1. They are read back through
	 * getError and getStatus.
	 */
	public static final int ERROR_BADCARD             = -4;
	public static final int ERROR_COULD_NOT_CONNECT   = -3;
	public static final int ERROR_COULD_NOT_START_OCF = -2;
	public static final int ERROR_UNKNOWN             = -1;
	public static final int NO_ERROR                  = 0;
	public static final int NO_CARD                   = 1;
	
	protected boolean connected = false;
	protected InternalClient icStandAlone = null;
	protected InternalCardService    ics = null;
	protected AdminCardService       acs = null;
	protected DataRecoveryCardService drcs = null;
	protected SmartCard smartcard = null;
	protected CardTerminal terminal = null;
	/**
	 * -1 marks "no slot held" after a removal or a failed insertion.
	 */
	protected int slotID = 0;	
	protected int error_cond   = 0;
	
	
	public ManagementStationApplet()
	{//ctor
	}//ctor
	
	/**
	 * new String(byte[]) decodes with the platform default charset.
	 */
	public String byteStringToString(String s)
	{
		return new String(stringToByteArray(s));
	}
	
	/**
	 * Only the first card is taken. While smartcard is set, later insertions on any slot are
	 * ignored. Connected is cleared so the next getter calls reconnect to fetch the card service.
	 */
	public void cardInserted(CardTerminalEvent ctev)
	{//cardInserted
		System.out.println("card inserted");
		if (smartcard == null)
		{//get card & slot
			try
			{//try to get card in the events
				smartcard = 
					SmartCard.getSmartCard(ctev,new CardRequest(1, null, null));
				terminal  = ctev.getCardTerminal();
				slotID    = ctev.getSlotID();
			}//try to get card in the events
			catch (CardTerminalException cte)
			{/*could not get card*/
				System.err.println("could not get card insertion info: "+cte.getMessage());
				cte.printStackTrace();
				smartcard = null;
				terminal  = null;
				slotID    = -1;
			}/*could not get card*/
			
			setConnected(false);
			
		}//get card & slot

	}//cardInserted
	
	/**
	 * Reacts only to removal from the exact terminal instance and slot recorded at insertion.
	 * Removal events from other slots leave the state alone.
	 */
	public void cardRemoved(CardTerminalEvent ev)
	{//cardRemoved
		System.out.println("card removed");
		if (   (ev.getSlotID() == slotID)
				&& (ev.getCardTerminal() == terminal))
			{//card removed matches
				ics = null;
				drcs  = null;
				acs = null;
				smartcard = null;
				terminal = null;
				slotID = -1;
				
				setConnected(false);
			}//card removed matches
	}//cardRemoved
	
	/**
	 * Cached on the first reconnect and reused after that. loadClass turns a missing class into
	 * NoClassDefFoundError.
	 */
	static Class brilevelCardServiceClass;
	/**
	 * Load the class with the specified name; the class will be initialized.
	 *
	 * @exception NoClassDefFoundError is thrown if the class could not be loaded.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
	public String convertByteArrays(byte barrays[][])
	{//convertByteArr2Str
		String retval = null;
		retval = convertByteArrays2String(barrays);
		return retval;
	}//convertByteArr2Str

	/**
	 * Joins the non-null entries with commas. Null entries are left out with no separator. A null
	 * argument gives null; an empty array gives "".
	 */
	public static String convertByteArrays2String(byte barrays[][])
	{//convertByteArr2Str
		String retval = null;
		if (barrays == null)
		{//no barrays
			retval = null;
		}//no barrays
		else
		{//have barrays
			StringBuffer sbuff = new StringBuffer();
			int i = 0;
			boolean first = true;
			for (i=0;i<barrays.length;i++)
			{//stringify each array.
				if (barrays[i] != null)
				{//slice != null
					if (first)
					{//set the string
						first = false;
					}//set the string
					else
					{//put comma first.
						sbuff.append(",");
					}//put comma first.
					sbuff.append(Client.stringify(barrays[i]));
				}//slice != null
			}//stringify each array.
			retval = sbuff.toString();
		}//have barrays
		return retval;
	}//convertByteArr2Str

	
	public void destroy()
	{
		System.out.println("mgmt station destroy called.");
		super.destroy();
		System.out.println("mgmt station destroy finished.");
	}

	/**
	 * Int arithmetic, so results are exact only for base 0 through 12; larger values wrap.
	 * Example: base 4 gives 4*3*2 = 24. Base 1 skips the loop and returns 1. A negative base is
	 * returned unchanged.
	 */
	public static int factorial(int base)
	{//factorial
		int rv = 0;
		int i = 0;
		if (base == 0)
		{
			rv = 1;
		}
		else
		{//triangle
			rv = base;
			for (i=base-1;i>1;i--)
			{//incremental multiply
				rv = rv * i;
			}//incremental multiply
		}//triangle
		return rv;
	}//factorial
	
	/**
	 * Reconnects only when a card is present but not connected. When already connected to another
	 * kind of service, it returns null without reconnecting.
	 */
	public AdminClient getAC()
	{//getAC
		AdminClient retval = null;
		if ((isConnected()) && (acs != null))
		{//use admin card
			retval = acs.getAC();
		}//use admin card
		else
		{//reconnect
			if (isCardIn() && (!isConnected()))
			{//reconnect
				//reset applet
				reconnect();
				if (acs != null)
				{//have it
					retval = acs.getAC();
				}//have it
			}//reconnect
		}//reconnect
		return retval;
	}//getAC
	
	public byte[] getAuthPubKeyMessage()
	{/*getAuthPubKeyMessage*/
		byte rv[] = null;
		try {
			rv = getIC().getStatusMessage((byte) 2, (byte) 0x9c);
			
		} catch (Exception en) {
			System.out.println("problem getAuthPubKeyMessage: "+en.getMessage());
			en.printStackTrace(System.out);
			// One retry after logging. A second failure is not caught and reaches the caller.
			rv =  getIC().getStatusMessage((byte) 2, (byte) 0x9c);
		};
		return rv;
	}/*getAuthPubKeyMessage*/

	/**
	 * Precedence is admin, then data recovery, then internal. Reconnect clears all three and sets
	 * at most one, so only one is normally non-null.
	 */
	public BrilevelCardService getCardSerice()
	{//getCardSerice
		BrilevelCardService retval = null;
		//which card service is there?
		if (acs != null)
		{//acs
			retval = acs;
		}//acs
		else
		{//drs?
			if (drcs != null)
			{//drs
				retval = drcs;
			}//drs
			else
			{//ics
				retval = ics;
			}//ics
		}//drs?
		return retval;
	}//getCardSerice
	
	public int getCardType()
	{//getCardType
		int type = CARDTYPE_NO_CARD;
		if (isCardIn() == false)
		{//no card
			type = CARDTYPE_NO_CARD;
		}//no card
		else
		{//have a card
			// The && short-circuits, so reconnect runs only when not already connected.
			if ((isConnected() == false) && (reconnect() == false))
			{//error.
				type =  CARDTYPE_UNKNOWN;
			}//error.
			else
			{//success.
				//figure it out
				if (acs != null)
				{//admin
					type =  CARDTYPE_ATKN;
				}//admin
				else
				{//not admin:
					if (drcs != null)
					{//recover
						type = CARDTYPE_DRTKN;
					}//recover
					else
					{//not recov nor admin
						if (ics != null)
						{//internal
							type = CARDTYPE_ITKN;
						}//internal
						else
						{//dunno what it is
							type =  CARDTYPE_UNKNOWN;
						}//dunno what it is
					}//not recov nor admin
				}//not admin:
			}//success.
		}//have a card
		return type;
	}//getCardType

	public DataRecoveryClient getDC()
	{//getDC
		DataRecoveryClient retval = null;
		if ((isConnected()) && (drcs != null))
		{//use drtkn
			retval = drcs.getDC();
		}//use drtkn
		else
		{//reconnect
			if (isCardIn() && (!isConnected()))
			{//reconnect
				//reset applet
				reconnect();
				if (drcs != null)
				{//have it
					retval = drcs.getDC();
				}//have it
			}//reconnect
		}//reconnect
		return retval;
	}//getDC

	public byte[] getBrilevelCertMessage()
	{//getBrilevelCertMessage
		// Works without a card, because getIC falls back to the stand-alone client.
		return getIC().getStatusMessage((byte) 3, (byte) 0x81);
	}//getBrilevelCertMessage

	public int getError()
	{//getError
		return error_cond;
	}//getError

	/**
	 * Tries admin, then data recovery, then internal. getAC and getDC may trigger a reconnect
	 * along the way.
	 */
	public Client getGenericClient()
	{//getGenericClient
		Client poss = null;
		poss = getAC();
		if (poss != null)
		{
			return poss;
		}
		poss = getDC();
		if (poss != null)
		{
			return poss;
		}
		poss = getIC();
		if (poss != null)
		{
			return poss;
		}			
		return null;
	}//getGenericClient

	public InternalClient getIC()
	{//getIC
		InternalClient retval = null;
		if ((isConnected()) && (ics != null))
		{//use intlcard
			retval = ics.getIC();
		}//use intlcard
		else
		{//dummy question
			// The stand-alone client is created once and then reused for every call made while no
			// internal card service is connected. Here getIC never returns null.
			if (icStandAlone == null)
			{//create stand-alone
				icStandAlone = new InternalStandAloneClient();
			}//create stand-alone
			retval = icStandAlone;
		}//dummy question
		return retval;
	}//getIC

	public byte[] getSendRecoverySeedMessage()
	{//getSendRecoverySeedMessage
		return getIC().getSendRecoverySeedMessage();
	}//getSendRecoverySeedMessage
	
	/** Same as getError. */
	public int getStatus()
	{//getStatus
		return getError();
	}//getStatus
	
	public void goDRTKN()
	{//goDRTKN
	}//goDRTKN

	public void goITKN()
	{//goITKN
	}//goITKN
	
	public void goMTKN()
	{//goMTKN
	}//goMTKN

	
	public void init()
	{//init
		System.out.println("init called.");
		try
		{//try to get ms securit manager
			// Throwable is caught so that errors such as NoClassDefFoundError are also handled
			// when a browser's access classes are absent. If both attempts fail, init continues
			// with the default system access.
			SystemAccess mssys = new MicrosoftSystemAccess();
			SystemAccess.setSystemAccess(mssys);
		}//try to get ms securit manager
		catch (Throwable t)
		{//no ms
			System.out.println("ms applet security get failed: "+
					t.getMessage());
			try
			{//try to get ns securit manager
				SystemAccess nssys = new NetscapeSystemAccess();
				SystemAccess.setSystemAccess(nssys);
			}//try to get ns securit manager
			catch (Throwable t2)
			{//no ns
				System.out.println("ns applet security get failed: "+
						t2.getMessage());
			}//no ns
		}//no ms
		super.init();
	}//init
	
	public boolean initOCF()
		throws com.brilevel.token.client.AppletCommException
	{//initOCF
		boolean retval = true;
		System.out.println("init ocf called.");
		
		// Resets to NO_ERROR before each attempt.
		error_cond = NO_ERROR;
		try
		{//try
			//set up events/factories or something
			EventGenerator eg = EventGenerator.getGenerator();
			// The listener is registered even when OCF is already running. In that case no factory
			// is added and no events are replayed.
			eg.addCTListener(this);
			
			if (SmartCard.isStarted())
			{//already started
				System.err.println("already started!");
			}//already started
			else
			{//not already started
				SmartCard.start();
				CardServiceRegistry csr = CardServiceRegistry.getRegistry();
				// The factory is registered once per OCF start. A restart through stopOCF and
				// initOCF registers it again on the new registry.
				csr.add(new BrilevelCardServiceFactory());
				// Fires cardInserted for cards already in a reader, so a card inserted before
				// start is still picked up.
				eg.createEventsForPresentCards(this);
				
			}//not already started
		}//try
		catch (Exception en)
		{//well, don't know what here.
			System.err.println("Could not connect to reader/start ocf: "+en.getMessage());
			// The failure is recorded in error_cond and also rethrown to the caller.
			error_cond = ERROR_COULD_NOT_CONNECT;
			en.printStackTrace();
			throw new AppletCommException("Could not start ocf: "+en.getMessage());		
		}//well, don't know what here.
		return retval;
	}//initOCF

	public boolean isCardIn()
	{//isCardIn
		return (smartcard != null);
	}//isCardIn

	public synchronized boolean isConnected() {
		return connected;
	}
	
	public void itknDebugReset()
		throws com.brilevel.token.client.AppletCommException
	{//itknDebugReset
		getIC().debugReset();
	}//itknDebugReset

	public int itknGetAppletState()
		throws com.brilevel.token.client.AppletCommException
	{//itknGetAppletState
		return getIC().getAppletState();
	}//itknGetAppletState

	public void logMessage(String forlog)
	{//logMessage
		slogMessage(forlog);
	}//logMessage
	
	static SimpleDateFormat df;
	
	static
	{//static
		df = new SimpleDateFormat("hh.mm.ss z yyyy.MM.dd ");
	}//static

	/**
	 * Runs the applet lifecycle outside a browser. It calls init and start, loads and
	 * authenticates a user on the data recovery card, then calls stop.
	 */
	public static void main(String[] argv)
	{//main
		
		boolean loadp = false;
		String keyFile = "gse.properties";
		String drtarget        = null;
		String mtarget        = null;
		String itarget        = null;
		int i = 0;
		for (i=0;i< argv.length;i++)
		{//i.
			if (argv[i].toLowerCase().equals("-load"))
			{//load card
				loadp= true;
			}//load card
			if (argv[i].toLowerCase().equals("-drtkn"))
			{/*drtkn*/
				i++;
				drtarget = argv [i];
			}/*drtkn*/
			if (argv[i].toLowerCase().equals("-mtkn"))
			{/*mtkn*/
				i++;
				mtarget = argv [i];
			}/*mtkn*/
			if (argv[i].toLowerCase().equals("-itkn"))
			{/*itkn*/
				i++;
				itarget = argv [i];
			}/*itkn*/
		}//i.
		ManagementStationApplet clientapp = null;
		clientapp = new ManagementStationApplet();
		System.out.println("----- start of management station applet -----");	
		
		//start ercerything or something.
		clientapp.init();
		clientapp.start();
		System.out.println("init & started... ");
		//go DRTKN
		clientapp.goDRTKN();
		if (clientapp.getDC() != null)
		{//have drtkn
			//load user
			clientapp.getDC().loadUser();
			//auth drtkn
			clientapp.getDC().cmdLineAuthenticate();
		}//have drtkn
		//go MTKN
		clientapp.goMTKN();
		
		
		//destroy everyting
		clientapp.stop();
		System.out.println("----- end of management station applet -----");
		
		System.exit(0);
	}//main
	
	/**
	 * Binomial count total! / (thresh! * (total-thresh)!), with each step truncated to a 16-bit
	 * short. Example: total 5, thresh 3 gives 120/6 = 20, then 20/2 = 10. Factorials wrap above
	 * 12, so larger totals give wrapped results.
	 */
	public int numShareGroups(int total, int thresh)
	{//numShareGroups
		int retval = 0;
		
		retval = (int)(short)(factorial(total)/factorial(thresh));
		retval = (int)(short)(retval / factorial
			((short)(total-thresh)));
		
		return retval;
	}//numShareGroups

	public boolean reconnect()
	{//reconnect
		boolean retval = false;
		
		// All three services are cleared first, so a service from an earlier card is never
		// reported for the current one.
		ics   = null;
		drcs    = null;
		acs = null;
		boolean success = false;
		if (smartcard == null)
		{//nocard
			//error: no card present
			setError(NO_CARD);
		}//nocard
		else
		{//have a card.
			BrilevelCardService dcrcs = null;
			//try to get card service.
			try
			{//tcgcscs
				// Second argument false makes this a non-blocking request for the service.
				dcrcs = (BrilevelCardService)smartcard.getCardService
				  ((brilevelCardServiceClass != null
		          ?brilevelCardServiceClass
		          :(brilevelCardServiceClass = loadClass ("com.brilevel.token.client.pcsc.BrilevelCardService")))
		          ,false);
				if (dcrcs == null)
				{//error
					// Dropping smartcard makes isCardIn false until the next insertion event.
					// Every failure path below does the same.
					smartcard = null;
					// === ERROR: could not get service ===
					setError(ERROR_BADCARD);
				}//error
			}//tcgcscs
			catch (CardServiceException csen)
			{//while getting card service
				// === ERROR: could not get service  ===
				smartcard = null;
				System.err.println("could not get card service: "+csen.getMessage());
				csen.printStackTrace();
				setError(ERROR_COULD_NOT_CONNECT);
			}//while getting card service
			catch (Exception en)
			{//well, don't know what here.
				smartcard = null;
				System.err.println("could not get card service: "+en.getMessage());
				en.printStackTrace();
				setError(ERROR_UNKNOWN);
			}//well, don't know what here.
			
			if (dcrcs != null)
			{//keep the card service
				// Connected is set as soon as any service is returned, even one of none of the
				// three kinds. In that case all three fields stay null and the result is false.
				setConnected(true);
				if (dcrcs instanceof AdminCardService)
				{//acs
					acs = (AdminCardService) dcrcs;		
					setError(NO_ERROR);
					success = true;
				}//acs
				else if (dcrcs instanceof DataRecoveryCardService)
				{//ddcrsd
					drcs = (DataRecoveryCardService) dcrcs;		
					setError(NO_ERROR);
					success = true;
				}//ddcrsd
				else if (dcrcs instanceof InternalCardService)
				{//intl
					ics = (InternalCardService) dcrcs;		
					setError(NO_ERROR);
					success = true;
				}//intl
				else
				{//unknown or bad
					setError(ERROR_BADCARD);
					success = false;
				}//unknown or bad
			}//keep the card service
		}//have a card.
		retval = success;
		return retval;
	}//reconnect

	/**
	 * An initOCF failure is swallowed. The result is whatever reconnect returns.
	 */
	public boolean resetOCF()
	{//resetOCF
		boolean retval = false;
		
		System.out.println("resetting ocf...");
		System.out.println("stop:");
		stopOCF();
		System.out.println("init:");
		try
		{//yet again..
			initOCF();
		}//yet again..
		catch (Exception encaught)
		{//cannot reinit
			System.out.println("could not re-init ocf.");
		}//cannot reinit
		
		System.out.println("reset:");
		retval = reconnect();
		
		return retval;
	}//resetOCF

	/** Sets the connection state.*/
	protected synchronized void setConnected(boolean connected) {
		this.connected = connected;
	}
	
	/** Assignment function for error condition.*/
	protected void setError(int error_cond)
	{//setError
		this.error_cond = error_cond;
	}//setError

	public void slogMessage(String forlog)
	{//slogMessage
		System.out.println(df.format(new Date()) + " : " + forlog);
	}//slogMessage

	public void start()
	{//start
		// An OCF start failure is only logged, and the applet still starts.
		System.out.println("start called.");
		try
		{//try initocf
			initOCF();
		}//try initocf
		catch (AppletCommException ace)
		{//uh oh
			System.out.println("ocf did not start: "+ace.getMessage());
			ace.printStackTrace();
		}//uh oh
		super.start();
	}//start

	public void stop()
	{//stop
		System.out.println("mgmt station stop called.");
		stopOCF();
		super.stop();
		System.out.println("mgmt station stop finished.");
	}//stop

	/**
	 * Order is: remove the listener, close the card, shut down OCF. The first exception skips the
	 * remaining steps.
	 */
	public void stopOCF()
	{//stopOCF
		try
		{//try to stop everything
			EventGenerator.getGenerator().removeCTListener
				(this);
			if (smartcard != null)
			{
				smartcard.close();
				smartcard = null;
				ics = null;
				drcs  = null;
				acs = null;
				setConnected(false);
			}
			SmartCard.shutdown();
		}//try to stop everything
		catch (Exception en)
		{//problem!
			System.err.println("Exception in stopOCF: "+en.getMessage());
			en.printStackTrace();
		}//problem!
	}//stopOCF

	public byte[] stringToByteArray(String forconv)
	{//stringToByteArray
		return Client.stringToByteArray(forconv);
	}//stringToByteArray

	/**
	 * One slot per comma plus one. Example: "a,b" gives 2 entries. With "a," the loop stops after
	 * "a" and slot 1 stays null.
	 */
	byte[][] stringToByteArrays(String forconv)
	{//stringToByteArrays
		byte retval[][] = null;
		//find number of ','s
		char currchar = '0';
		int i = 0;
		int count = 0;
		
		for (i=0;i<forconv.length();i++)
		{//compute comma count
			currchar = forconv.charAt(i);
			if (currchar == ',')
			{//add to current count
				count++;
			}//add to current count
		}//compute comma count
		
		retval = new byte[count+1][];
		
		int curr  = 0;
		int comma = 0;
		String subbie = null;
		int arrayCount = 0;
		
		do
		{ /*split*/
			comma = forconv.indexOf(',',curr);
			// put every entry into array.
			if (comma == -1)
			{//last element
				comma = (forconv.length());
			}//last element
			System.out.println("curr, comma "+curr+", "+comma);
			subbie = forconv.substring(curr,comma);
			System.out.println("working on : "+subbie);
			// The literal text null leaves the slot null.
			if (subbie.equals("null"))
			{//leave null
			}//leave null
			else
			{//array it
				retval[arrayCount] = stringToByteArray(subbie);
			}//array it
			curr  = comma+1;
			arrayCount++;
		} while ((curr) < forconv.length());
		
		return retval;
	}//stringToByteArrays

	/**
	 * getBytes encodes with the platform default charset.
	 */
	public String stringToByteString(String s)
	{
		return stringify(s.getBytes());
	}
		
	public String stringify(byte forstring[])
	{//stringify
		return Client.stringify(forstring);
	}//stringify

	/**
	 * Succeeds if any held service's warmReset returns non-null. The reset invalidates the held
	 * services, so reconnect must run before manualSelect. Exceptions other than the two caught
	 * here propagate.
	 */
	public boolean warmReset()
	{/*warmReset*/
		if (!isConnected())
		{/*not connected*/
			System.out.println("warmReset: not connected.");
			return false;
		}/*not connected*/
		boolean ok= false;
		try {
			if (ics != null) {
				System.out.println("resetting ics...");
				if (ics.warmReset() != null)
					ok = true;
			}
			if (acs != null)
	 		{
				System.out.println("resetting acs...");
				if (acs.warmReset() != null)
					ok = true;
			}
			if (drcs != null)
			{
				System.out.println("resetting drcs...");
				if (drcs.warmReset() != null)
					ok = true;
			}
		}
		catch (CardTerminalException ctcaught)
		{
			System.err.println("Could not warm reset: "+ctcaught.getMessage());
			ctcaught.printStackTrace();
			ok = false;
		}
		catch (CardServiceException ctcaught)
		{
			System.err.println("Could not warm reset: "+ctcaught.getMessage());
			ctcaught.printStackTrace();
			ok = false;
		}
		if (ok) {
			System.out.println("reconnecting...");
			ok = reconnect();
		}
		if (ok) {
			System.out.println("manual select...");
			// reconnect returned true, so one service is set and getGenericClient returns its
			// client.
			getGenericClient().manualSelect();
		}
		
		return ok;
	}/*warmReset*/
	
	public String xorStrings(String secret1, String secret2)
	{//xor sc words
		return stringify(InternalClient.xorArray(stringToByteArray(secret1),
				stringToByteArray(secret2)));
	}//xor sc words
	
}//ManagementStationApplet

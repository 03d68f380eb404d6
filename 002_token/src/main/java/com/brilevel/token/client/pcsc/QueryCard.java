package com.brilevel.token.client.pcsc;

import com.brilevel.token.client.AppletCommException;
import com.brilevel.token.client.Signer;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.service.CardRequest;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;

/** Queries card status.*/
public class QueryCard implements CTListener
{//class
	/**
	 * Same card-tracking state as ManagementStationApplet, without error codes.
	 */
	protected boolean connected = false;
	protected InternalClient icStandAlone = null;
	protected InternalCardService    ics = null;
	protected AdminCardService       acs = null;
	protected DataRecoveryCardService drcs = null;
	protected SmartCard smartcard = null;
	protected CardTerminal terminal = null;
	protected int slotID = 0;	
	/** Name of the terminal to query (-term); cards in other terminals are ignored. */
	protected String termName = null;
	
	/** Default ctor.*/
	public QueryCard()
	{//ctor
	}//ctor
	
	/**
	 * Only the first card in the -term terminal is kept; later insertions are ignored while one is
	 * held. Connected is cleared so the next getAC or getDC reconnects.
	 */
	public void cardInserted(CardTerminalEvent ctev)
	{//cardInserted
		System.out.println("card inserted");
		if (smartcard == null && ctev.getCardTerminal().getName().equals(termName))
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
	 * Clears state only when the terminal instance and slot match those recorded at insertion.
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

	
	/**
	 * The only reconnect path used by main: reconnects when a card is in and not yet connected.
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

	/**
	 * Unlike the applet, there is no stand-alone fallback and no reconnect. It returns null unless
	 * already connected with an internal card service.
	 */
	public InternalClient getIC()
	{//getIC
		InternalClient retval = null;
		if ((isConnected()) && (ics != null))
		{//use intlcard
			retval = ics.getIC();
		}//use intlcard
		return retval;
	}//getIC
	
	public boolean initOCF()
		throws com.brilevel.token.client.AppletCommException
	{//initOCF
		boolean retval = true;
		System.out.println("init ocf called.");
		
		try
		{//try
			//set up events/factories or something
			EventGenerator eg = EventGenerator.getGenerator();
			eg.addCTListener(this);
			
			// When OCF is already running, only the listener is added. The factory is not
			// re-registered and present cards get no events.
			if (SmartCard.isStarted())
			{//already started
				System.err.println("already started!");
			}//already started
			else
			{//not already started
				SmartCard.start();
				CardServiceRegistry csr = CardServiceRegistry.getRegistry();
				csr.add(new BrilevelCardServiceFactory());
				eg.createEventsForPresentCards(this);
				
			}//not already started
		}//try
		catch (Exception en)
		{//well, don't know what here.
			System.err.println("Could not connect to reader/start ocf: "+en.getMessage());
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
	
	public static void main(String[] argv)
	{//main
		String term = null;
		
		boolean argError = false;
		boolean verifyKey = false;
		boolean show = false;
		int i = 0;
		// Options are case-insensitive. -term consumes the next argument. Any unknown option is an
		// error.
		for (i=0;i< argv.length;i++)
		{//i.
			String arg = argv[i].toLowerCase();
			if (arg.equals("-term"))
			{/*term*/
				i++;
				if (i >= argv.length)
				{
					System.err.println("Terimnal required.");
					argError = true;
				}
				else
				{
					term = argv [i];
				}
			}/*term*/
			else
				if (arg.equals("-verify"))
				{/*verify*/
					verifyKey = true;
				}/*verify*/
				else
					if (arg.equals("-show"))
					{/*show*/
						show = true;
					}/*show*/
					else
					{/*err*/
						System.err.println(arg + " not understood.");
						argError = true;
					}/*err*/
		}//i.
		
		if (term == null)
		{/*term*/
			System.err.println("Terimnal required.");
			argError = true;
		}/*term*/
			
		if (argError)
		{/*error*/
			System.err.println("Argument required: \n -term <terimnal name> [-verify]");
			System.exit(-1);
		}/*error*/
			
		QueryCard app = new QueryCard();
		app.termName = term;
		
		if (verifyKey)
		{/*verifyKey*/
			Signer.addProvider();
		}/*verifyKey*/
		
		try {
			app.initOCF();
			// getAC must come first. It is the call that reconnects, setting exactly one service;
			// getIC and getDC then only read what it set.
			Client c = app.getAC();
			String cardtype = null;
			if (c != null) {
				cardtype = "Admin Card.";
			}
			else 
			{
				c = app.getIC();
				if (c != null) {
					cardtype = "System Card.";
				}
				else {
					c = app.getDC();
					if (c!= null) {
						cardtype = "Recover Card.";
					}
				}
			}
			if (c == null) {
				System.out.println("\n\n\n\n\n");
				System.out.println("no card found.");
				// System.exit does not return, so the finally block's stopOCF does not run on this
				// path.
				System.exit(-1);
			}

			System.out.println("\n\n\n\n\n\n\n");

			String status = c.queryString(verifyKey);
			String keys = c.queryKeyString();
			
			String gemplus = c.getCPLC();
			System.out.println("Gemplus data:\n ");
			System.out.println(gemplus+"\n\n");
			
			System.out.println("Type: "+cardtype);
			
			System.out.println(status);
			if (show) {
				System.out.println(keys);
			}
			System.out.println("\n\n\n");
			
		} catch (AppletCommException e) {
			System.err.println("Could not communcate w/ card: "+e.getMessage());
			e.printStackTrace();
			System.exit(-1);
		}
		finally
		{
			// Runs after a normal finish or after an AppletCommException. Other exceptions
			// propagate after it.
			app.stopOCF();
		}
		
	}//main
	


	/**
	 * Returns false with connected unchanged when there is no card or no service. On a service
	 * failure smartcard is dropped.
	 */
	public boolean reconnect()
	{//reconnect
		boolean retval = false;
		
		ics   = null;
		drcs    = null;
		acs = null;
		boolean success = false;
		if (smartcard == null)
		{//nocard
			//no card present
			return retval;
		}//nocard
		else
		{//have a card.
			BrilevelCardService dcrcs = null;
			//try to get card service.
			try
			{//tcgcscs
				dcrcs = (BrilevelCardService)smartcard.getCardService
				  ((brilevelCardServiceClass != null
		          ?brilevelCardServiceClass
		          :(brilevelCardServiceClass = loadClass ("com.brilevel.token.client.pcsc.BrilevelCardService")))
		          ,false);
				if (dcrcs == null)
				{//error
					smartcard = null;
					retval = false;
					return retval;
				}//error
			}//tcgcscs
			catch (CardServiceException csen)
			{//while getting card service
				smartcard = null;
				System.err.println("could not get card service: "+csen.getMessage());
				csen.printStackTrace();
				retval = false;
				return retval;
			}//while getting card service
			catch (Exception en)
			{//well, don't know what here.
				smartcard = null;
				System.err.println("could not get card service: "+en.getMessage());
				en.printStackTrace();
				retval = false;
				return retval;
			}//well, don't know what here.
			
			// Set for any returned service, including one of none of the three kinds; then all
			// fields stay null and false is returned.
			setConnected(true);
			if (dcrcs instanceof AdminCardService)
			{//acs
				acs = (AdminCardService) dcrcs;		
				success = true;
			}//acs
			else if (dcrcs instanceof DataRecoveryCardService)
			{//ddcrsd
				drcs = (DataRecoveryCardService) dcrcs;		
				success = true;
			}//ddcrsd
			else if (dcrcs instanceof InternalCardService)
			{//intl
				ics = (InternalCardService) dcrcs;		
				success = true;
			}//intl
			else
			{//unknown or bad
				success = false;
			}//unknown or bad
		}//have a card.
		retval = success;
		return retval;
	}//reconnect

	/** Sets the connection state.*/
	protected synchronized void setConnected(boolean connected) {
		this.connected = connected;
	}
	
	/**
	 * Listener removed, card closed, then OCF shut down. An exception skips the remaining steps.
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
			}
			SmartCard.shutdown();
		}//try to stop everything
		catch (Exception en)
		{//problem!
			System.err.println("Exception in stopOCF: "+en.getMessage());
			en.printStackTrace();
		}//problem!
	}//stopOCF

}//class

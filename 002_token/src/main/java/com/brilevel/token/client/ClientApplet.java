/*
 * Provides the shared smart-card plumbing for applets that talk to a card through OCF and the
 * Gemplus card services. init starts OCF and collects the terminals. connect waits for a card on a
 * chosen terminal and binds the VOP 2.1.1 and GemXpresso services. load, install and select then
 * act on a Client description of the card applet. load opens a secure channel first, so keyFile,
 * keySetVersion and keyIndex must be set before it runs. Each step writes its outcome to
 * error_cond, which getStatus reports, and the card listener callbacks also rewrite that code and
 * the connected flag.
 */
package com.brilevel.token.client;

import com.gemplus.javacard.gse.util.APDUPrinter;
import com.gemplus.opencard.service.op.CardServiceOPException;
import com.gemplus.opencard.service.op.InstallApplicationResult;
import com.gemplus.opencard.service.op.LoadFileResult;
import com.gemplus.opencard.service.op.Result;
import com.gemplus.opencard.service.op.SelectResult;
import com.gemplus.opencard.service.op.op201.CardServiceOP201;
import com.gemplus.opencard.service.op.vop.VOPAuthenticationInput;
import com.gemplus.opencard.service.op.vop.vop211.CardServiceVOP211;
import com.gemplus.tools.gemxpresso.GemXpressoException;
import com.gemplus.tools.gemxpresso.GemXpressoService;

import java.util.Enumeration;

import javax.comm.CommDriver;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.service.CardRequest;
import opencard.core.service.CardServiceException;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

public abstract class ClientApplet extends java.applet.Applet implements CTListener
{
    /**
     * Terminal names: isSim treats TARGET_GSE, or any name starting with SIMULATOR_PREFIX, as the
     * simulator, and any other name, such as TARGET_CARD, as a real reader.
     */
    public final static String TARGET_GSE = "Simulator";
    public final static String TARGET_CARD = "gcr410_com1";

    public final static String SIMULATOR_PREFIX = "Sim";

    /**
     * Key files for the secure channel; getKeyFile picks KEYFILE_GSE for a simulator terminal and
     * KEYFILE_CARD otherwise.
     */
    public final static String KEYFILE_GSE = "gse.properties";
    public final static String KEYFILE_CARD = "card.properties";

    /** The applet could not be selected. */
    public static final int ERROR_APPLET_NOT_SELECTED = -5;

    /** The applet could not be loaded or installed. */
    public static final int ERROR_COULD_NOT_LOAD_APPLET = -4;

    /** Could not connect to the reader or card. */
    public static final int ERROR_COULD_NOT_CONNECT = -3;

    /** OCF could not be started. */
    public static final int ERROR_COULD_NOT_START_OCF = -2;

    /** Indicates some generic error. */
    public static final int ERROR_UNKNOWN = -1;

    /** successful, no errors. */
    public static final int NO_ERROR = 0;

    /** Card is not in reader. */
    public static final int NO_CARD = 1;

    /**
     * Formats command/response pairs for displayAPDU.
     */
    protected APDUPrinter printer = new APDUPrinter();
    public boolean DEBUG = true;
    protected String keyFile = null;

    /**
     * Key set and key index used by establishSecure; 13 is greater than zero, so the channel asks
     * for that explicit key set rather than the card's default one.
     */
    protected int keySetVersion = 13;
    protected int keyIndex = 1;
    /**
     * Changed by the card listener callbacks through setCardIn; a removal also clears connected.
     */
    boolean cardIn = true;    // assume card is in at startup
    boolean connected = false;
    /**
     * Latest outcome code: NO_ERROR, NO_CARD or one of the negative ERROR_ values. Each step
     * overwrites it with its own failure code, so it holds only the most recent result.
     */
    protected int error_cond = NO_ERROR;

    /**
     * Bound by connect; load, install, select and establishSecure use them and rely on connect
     * having succeeded first.
     */
    protected CardServiceVOP211 cardService = null;
    protected GemXpressoService gemService = null;
    /**
     * terminals is filled by initOCF; term is left for subclasses to choose, and load uses it to
     * pick the simulator path.
     */
    protected Enumeration terminals = null;
    protected CardTerminal term = null;

    /**
     * Block size passed to both load calls.
     */
    public static final int MAXBLOCKSIZE = 200;

    /**
     * Called by the OCF registry once initOCF has added this object as a listener; marks the card
     * present and resets the status to NO_ERROR.
     */
    public void cardInserted(CardTerminalEvent ctEvent)
    {
        System.out.println("card inserted");
        setCardIn(true);
    }

    /**
     * Marks the card absent, which also drops connected and sets the status to NO_CARD.
     */
    public void cardRemoved(CardTerminalEvent ctEvent)
    {
        System.out.println("card removed");
        setCardIn(false);
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so the lookup can sit
     * inside an expression.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    /**
     * Blocks until a card is present in the given terminal, then fetches the VOP card service and
     * wraps it in a GemXpresso service. On success it marks connected and returns true. Card
     * service, terminal or GemXpresso failures return false with ERROR_COULD_NOT_CONNECT, while a
     * missing service class is thrown as AppletCommException.
     */
    public boolean connect(CardTerminal terminal) throws AppletCommException
    {
        error_cond = NO_ERROR;

        CardRequest cr = new CardRequest();
        cr.setCardTerminal(terminal);

        // Only a log hint: waitForCard below blocks whether or not the flag is set.
        if( isCardIn() == false )
        {
            System.out.println("waiting for card...");
        }

        try
        {
            // returns (!!) after we get the card.
            SmartCard sc =  SmartCard.waitForCard(cr);
            // The class object is looked up once and cached in the static field; the true argument
            // asks OCF to block until the service can be handed out.
            cardService = (CardServiceVOP211)sc.getCardService( cardServiceVOP211Class != null ? cardServiceVOP211Class :
                                                                    (cardServiceVOP211Class = classForName("com.gemplus.opencard.service.op.vop.vop211.CardServiceVOP211")),
                                                                true);
            // gemService is given the same cardService, so both send their commands through that
            // one service.
            gemService = new GemXpressoService();
            gemService.setCardService(cardService);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            System.err.println("Could not find CardServiceVOP211, cannot continue: " + classnotfoundexception.getMessage());
            classnotfoundexception.printStackTrace();
            error_cond = ERROR_COULD_NOT_CONNECT;
            throw new AppletCommException("Class(CardServiceVOP211) not found exception: " + classnotfoundexception.getMessage());
        }
        catch(CardServiceException cardservicexception)
        {
            System.err.println("Could not connect: " + cardservicexception.getMessage());
            cardservicexception.printStackTrace();
            setConnected(false);
            error_cond = ERROR_COULD_NOT_CONNECT;
            return false;
        }
        catch(CardTerminalException cardterminalexception)
        {
            System.err.println("Could not connect: " + cardterminalexception.getMessage());
            cardterminalexception.printStackTrace();
            setConnected(false);
            error_cond = ERROR_COULD_NOT_CONNECT;
            return false;
        }
        catch(GemXpressoException gemxpressoexception)
        {
            System.err.println("Could not connect: " + gemxpressoexception.getMessage());
            gemxpressoexception.printStackTrace();
            setConnected(false);
            error_cond = ERROR_COULD_NOT_CONNECT;
            return false;
        }

        // Reached only when every step above succeeded.
        setConnected(true);

        return true;
    }

    /**
     * Applet teardown releases OCF through stopOCF.
     */
    public void destroy()
    {
        stopOCF();
    }

    /**
     * displays apdus on the console (prettyPrint) format.
     */
    protected void displayAPDU(CommandAPDU termCmd, ResponseAPDU cardResp)
    {
        printer.printAPDU(termCmd.getBuffer(), cardResp.getBuffer());
    }

    /** Open a secure channel with the card (authenticate). */
    protected void establishSecure() throws AppletCommException
    {
        // A positive keySetVersion selects that key set, while zero or less lets the card use its
        // default; with the default 13 the first branch runs. Encryption and MAC are both switched
        // on, and the security domain is selected with no AID given.
        VOPAuthenticationInput authenticationinput = new VOPAuthenticationInput();
        if(keySetVersion > 0)
        {
            authenticationinput.setKeySetVersion(keySetVersion);
            authenticationinput.setDefaultKeySetVersion(false);
        }
        else
        {
            authenticationinput.setDefaultKeySetVersion(true);
        }
        authenticationinput.setKeyIndex(keyIndex);
        authenticationinput.setEnciphered(true);
        authenticationinput.setMacing(true);
        authenticationinput.setKeyfile(keyFile);
        authenticationinput.setSecurityDomainSelection(true);
        authenticationinput.setSecurityDomainAID(null);
        try
        {
            // A null result counts as success; only a result that reports not OK raises an error.
            Result result = cardService.openSecureChanel(authenticationinput);
            if(result != null && result.isOK() == false )
            {
                throw new AppletCommException("authentication error : " + result.getResultMessage());
            }
            else
            {
                error_cond = NO_ERROR;
                System.out.println("Authentication OK");
            }
        }
        catch(Exception ex)
        {
            // This also catches the AppletCommException raised just above, so every failure
            // reaches the caller as a new AppletCommException; error_cond is not changed on
            // failure.
            System.err.println("authentication failed: " + ex.getMessage());
            ex.printStackTrace();
            // throwing a more general error, the real one has already been printed.
            throw new AppletCommException("authentication error : " + ex.getMessage());
        }
    }

    /**
     * Example: a terminal named "SimCard" gives gse.properties, and "gcr410_com1" gives
     * card.properties.
     */
    public String getKeyFile(CardTerminal t)
    {
        if( isSim(t) )
        {
            return KEYFILE_GSE;
        }

        return KEYFILE_CARD;
    }

    public synchronized int getStatus()
    {
        return error_cond;
    }

    /**
     * On an OCF start failure it records ERROR_COULD_NOT_START_OCF, replacing the
     * ERROR_COULD_NOT_CONNECT that initOCF set; terminals then keeps the null that initOCF
     * assigned before failing.
     */
    public void init()
    {
        try
        {
            terminals =  initOCF();
        }
        catch(AppletCommException appletcommexception)
        {
            System.err.println("Could not initialize ocf.");
            error_cond = ERROR_COULD_NOT_START_OCF;
        }
    }

    /**
     * Starts the comm driver and OCF, registers this object for card insert and remove events, and
     * returns the registry's terminal enumeration. A driver failure returns null without throwing
     * and leaves ERROR_COULD_NOT_START_OCF; any later failure throws.
     */
    public Enumeration initOCF() throws AppletCommException
    {

        System.out.println("init ocf called.");
        terminals = null;
        error_cond = NO_ERROR;

        /*
         * Initialize the default Comm driver for the Smart Card Communicator.
         */
        String drivername = "com.sun.comm.Win32Driver";
        try
        {
            // Loaded reflectively by class name; any failure, including a missing class, lands in
            // the catch below.
            CommDriver driver = (CommDriver) Class.forName(drivername).newInstance();
            driver.initialize();
        }
        catch(Exception e)
        {
            System.err.println("could not initialize driver: " + e.getMessage());
            error_cond = ERROR_COULD_NOT_START_OCF;
            return terminals;
        }

        //////////////////////////////////////////
        // get access to the card terminal (reader)
        ///////////////////////////////////////////

        try
        {

            // A second call in the same VM reuses the running OCF instead of starting it again.
            if( SmartCard.isStarted() )
            {
                System.err.println("already started!");
            }
            else
            {
                SmartCard.start();
            }

            CardTerminalRegistry cardterminalregistry = CardTerminalRegistry.getRegistry();

            // an enumeration.
            terminals = cardterminalregistry.getCardTerminals();

            // listen for card removal.
            cardterminalregistry.addCTListener(this);

            return terminals;
        }
        catch(Exception cardterminalexception)
        {
            System.err.println("Could not connect to reader/start ocf: " + cardterminalexception.getMessage());
            error_cond = ERROR_COULD_NOT_CONNECT;
            cardterminalexception.printStackTrace();
            throw new AppletCommException("Could not start ocf: " + cardterminalexception.getMessage());
        }
    }

    /**
     * Installs an instance from the package named by getPackageAID, which load must already have
     * put on the card. It passes the applet AID in both of the first two positions and a fixed
     * four-byte install parameter. A thrown exception or a result that is not OK both end in
     * ERROR_COULD_NOT_LOAD_APPLET and an AppletCommException.
     */
    void install(Client tbi) throws AppletCommException
    {
        InstallApplicationResult installapplicationresult = null;
        System.out.println("Installing applet... ");

        try
        {
            installapplicationresult = cardService.installApplication(tbi.getAppletAID(),
                    tbi.getAppletAID(),
                    tbi.getPackageAID(),
                    null,
                    new byte[] {
                    49, 50, 51, 52
                },
                    null, null, null, null, null, true,
                    null);
        }
        catch(CardServiceOPException e)
        {
            error_cond = ERROR_COULD_NOT_LOAD_APPLET;
            System.err.println("error installing: " + e.getMessage());
            e.printStackTrace();
            throw new AppletCommException("error installing, CardServiceOPException: " + e.getMessage());
        }
        catch(CardTerminalException e)
        {
            error_cond = ERROR_COULD_NOT_LOAD_APPLET;
            System.err.println("error installing: " + e.getMessage());
            e.printStackTrace();
            throw new AppletCommException("error installing, CardTerminalException: " + e.getMessage());
        }
        if(installapplicationresult != null && installapplicationresult.isOK() == true)
        {
            System.out.println("Installing application " + tbi.getAppletName() + " succeed");
            error_cond = NO_ERROR;
        }
        else
        {
            error_cond = ERROR_COULD_NOT_LOAD_APPLET;
            System.err.println("install app result: " + installapplicationresult.dump());
            throw new AppletCommException("Install error : " + installapplicationresult.getResultMessage());
        }
    }

    public synchronized boolean isCardIn()
    {
        return cardIn;
    }

    public synchronized boolean isConnected()
    {
        return connected;
    }

    /** returns true if this is a simulator instead of a real target. */
    public boolean isSim(CardTerminal t)
    {
        // Example: "Simulator" and "SimX" give true, and "gcr410_com1" gives false; "Simulator"
        // would also pass the prefix test on its own.
        String termName = t.getName();
        if( !TARGET_GSE.equals(t.getName()) && !termName.startsWith(SIMULATOR_PREFIX) )
        {
            return false;
        }
        return true;
    }

    /**
     * Opens a secure channel, then loads the package. For the simulator it loads from a SAP file
     * built next to the card JAR; for a real card it loads straight from the JAR using a fixed
     * card profile. term decides which path runs, so it must be set. A null or not-OK result gives
     * ERROR_UNKNOWN and an AppletCommException.
     */
    void load(Client toBeLoaded) throws AppletCommException
    {
        LoadFileResult loadfileresult = null;
        error_cond = NO_ERROR;

        // open a secure channel before loading.
        establishSecure();

        try
        {
            if( isSim(term) )
            {
                String cardJar = toBeLoaded.getCardJARPath();
                String sapFile = "";

                // The SAP path swaps the .jar ending for .sap, e.g. "out/token.jar" becomes
                // "out/token.sap". Any other ending raises an unchecked exception that leaves
                // load, since only GemXpressoException is handled here.
                if( cardJar.toLowerCase().endsWith(".jar"))
                {
                    sapFile =  toBeLoaded.cardJar.substring(0, cardJar.length() - 4) + ".sap";
                    System.out.println("sap file path: " + sapFile);
                }
                else
                {
                    throw new NullPointerException("no sap file specified!");
                }

                // The SAP file is written before the load call below reads it back.
                GemXpressoService.CreateSapfileFromOPLoadFile(toBeLoaded.getPack(), sapFile);

                System.out.println("Load in the GSE... ");
                loadfileresult = gemService.loadFromSapFile(toBeLoaded.getPackageAID(),
                        null,
                        toBeLoaded.getPack().getLoadParameters(), MAXBLOCKSIZE, sapFile);
            }
            else
            {
                System.out.println("Load in the card...");
                loadfileresult = gemService.loadFromJarFile("c:/Gemplus/GemXpresso.rad3/resources/cardprofile/GXPPro-R3.gsc",
                        toBeLoaded.getPackageAID(),
                        null,
                        toBeLoaded.getPack().getLoadParameters(), MAXBLOCKSIZE, toBeLoaded.getCardJARPath());
            }
        }
        catch(GemXpressoException e)
        {
            error_cond = ERROR_UNKNOWN;
            System.err.println("error loading: " + e.getMessage());
            e.printStackTrace();
            throw new AppletCommException("error loading, GemXpressoException: " + e.getMessage());
        }
        if(loadfileresult == null)
        {
            error_cond = ERROR_UNKNOWN;
            throw new AppletCommException("Load error : null loadFileResult");
        }
        if(loadfileresult.isOK() == false)
        {
            error_cond = ERROR_UNKNOWN;
            throw new AppletCommException("Load error : " + loadfileresult.getResultMessage());
        }
        error_cond = NO_ERROR;

        System.out.println("Loading " + toBeLoaded.getPackageName() + " succeed");
    }

    /**
     * Selects the applet by its AID; an exception or a result that is not OK leaves
     * ERROR_APPLET_NOT_SELECTED and throws.
     */
    void select(Client tbs) throws AppletCommException
    {
        error_cond = NO_ERROR;
        System.out.println("Select application... ");
        SelectResult selectresult = null;

        try
        {
            selectresult = cardService.select(tbs.getAppletAID());
        }
        catch(CardServiceOPException e)
        {
            error_cond = ERROR_APPLET_NOT_SELECTED;
            System.err.println("could not select application: " + e.getMessage());
            e.printStackTrace();
            throw new AppletCommException("could not select application, CardServiceOPException: " + e.getMessage());
        }
        catch(CardTerminalException e)
        {
            error_cond = ERROR_APPLET_NOT_SELECTED;
            System.err.println("could not select application: " + e.getMessage());
            e.printStackTrace();
            throw new AppletCommException("could not select application, CardTerminalException: " + e.getMessage());
        }
        if(selectresult != null && selectresult.isOK() == true)
        {
            System.out.println("Select application " + tbs.getAppletName() + " OK");
        }
        else
        {
            error_cond = ERROR_APPLET_NOT_SELECTED;
            throw new AppletCommException("Select application error : " + selectresult.getResultMessage());
        }
    }

    /**
     * Removal sets connected false and the status to NO_CARD. Insertion only resets the status to
     * NO_ERROR and leaves connected as it was, so connect must run again after a card comes back.
     */
    protected synchronized void setCardIn(boolean v)
    {
        if( v == false)
        {
            connected = false;
            error_cond = NO_CARD;
        }
        else
        {
            error_cond = NO_ERROR;
        }
        cardIn = v;
    }

    protected synchronized void setConnected(boolean v)
    {
        connected = v;
    }

    /**
     * Empty hooks that subclasses override.
     */
    public void start()
    {
    }

    public void stop()
    {
    }

    /**
     * Unregisters the listener before shutting OCF down; failures are only logged, so destroy does
     * not throw from here.
     */
    public void stopOCF()
    {
        try
        {
            CardTerminalRegistry.getRegistry().removeCTListener(this);
            SmartCard.shutdown();
        }
        catch(Exception ex)
        {
            System.err.println("Exception in stopOCF: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Cache for the service class object, filled on the first connect.
     */
    static Class cardServiceVOP211Class;
}

/*
 * Connects a data recovery client to one named card terminal and, from the command line, relays a
 * two-message exchange between that client and a remote host over TCP. init starts OCF, lists the
 * terminals and picks the one named by defaultTarget. start connects, builds the
 * DataRecoveryClient, loads and installs the card applet on the first start if loading was
 * requested, then selects it. main runs init and start, sends the client's initialize-update
 * message with sendItkn, and builds the external-authenticate message from the host's reply before
 * sending that too.
 */
package com.brilevel.token.client;

import java.io.InputStream;
import java.io.OutputStream;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalRegistry;

public class DataRecoveryApplet extends ClientApplet
{
    /**
     * Limits loading and installing to the first start call; later starts only connect and select.
     */
    protected boolean first = true;

    /**
     * Set from the -load flag before start; start loads and installs only when it is true.
     */
    protected boolean loading  = false;

    /**
     * Terminal name looked up in init; dc is created in start after a successful connect.
     */
    protected String defaultTarget = null;
    protected DataRecoveryClient dc = null;

    /**
     * Defaults to the real reader name with the simulator key file; start later replaces keyFile
     * with the one getKeyFile picks for the chosen terminal.
     */
    public DataRecoveryApplet()
    {
        super.keyFile = KEYFILE_GSE;
        defaultTarget = TARGET_CARD;
    }

    public DataRecoveryApplet( String target, String keyFile )
    {
        // A null target falls back to the simulator terminal name.
        if( target == null )
        {
            defaultTarget = TARGET_GSE;
        }
        else
        {
            defaultTarget = target;
        }

        super.keyFile = keyFile;
    }

    public DataRecoveryClient getDC()
    {
        return dc;
    }

    public void init()
    {
        super.init();

        System.out.println("examining terminals...");

        if( terminals != null)
        {
            // Walks the enumeration only to log each terminal, which uses it up; the terminal is
            // then fetched by name from the registry.
            while( terminals.hasMoreElements())
            {
                CardTerminal curr = (CardTerminal)terminals.nextElement();
                System.out.println("Found OCF Card Terminal:");
                System.out.println("\t- Name = " + curr.getName());
                System.out.println("\t- Type = " + curr.getType());
                System.out.println("\t- Adress = " + curr.getAddress() + '\n');
            }

            term = CardTerminalRegistry.getRegistry().cardTerminalForName(defaultTarget);
            System.out.println("DRTKN terminal set to " + term.getName());
        }
        else
        {
            System.out.println("uhoh terminals null!");
        }

    }

    public boolean isLoading()
    {
        return loading;
    }

    /**
     * Flags: -load, -target <terminal>, -itkn <host>, -iport <port>, with localhost and 5002 as
     * defaults; each flag that takes a value reads the next argument.
     */
    public static void main(String[] argv)
    {
        com.brilevel.token.client.DataRecoveryApplet clientapp = null;
        boolean loadp = false;
        String host = "localhost";
        int itknPort = 5002;

        String keyFile = KEYFILE_GSE;

        String drtarget = null;

        // handle args
        for( int i = 0; i < argv.length; i++)
        {
            if( argv[i].toLowerCase().equals("-load") )
            {
                loadp = true;
            }
            if( argv[i].toLowerCase().equals("-target") )
            {
                drtarget = argv[++i];
            }
            if( argv[i].toLowerCase().equals("-itkn") )
            {
                host = argv[++i];
            }
            if( argv[i].toLowerCase().equals("-iport") )
            {
                itknPort = Integer.parseInt(argv[++i]);
            }
        }

        clientapp = new com.brilevel.token.client.DataRecoveryApplet(drtarget, keyFile);
        System.out.println("----- start of data recovery client application -----");

        // init must come before setLoading and start, because start uses the term that init sets
        // and the loading flag.
        clientapp.init();
        clientapp.setLoading(loadp);
        clientapp.start();
        System.out.println("init & started... ");
        // dc is created only by start after a successful connect; otherwise the program ends here.
        if( clientapp.dc == null )
        {
            System.exit(-1);
        }
        clientapp.dc.loadUser();
        clientapp.dc.cmdLineAuthenticate();

        try
        {
            System.out.println("opening socket to send cmd to " + host + ":" + itknPort);
            // ITKN needs an initialize update followed by an external
            // authenticate from the host.

            byte[] intUpdate = clientapp.getDC().createInitUpdateMessage( );

            byte[] iresp = sendItkn( intUpdate, host, itknPort );

            // The host's reply to the first message is the input for building the second one.
            byte[] extAuth = clientapp.getDC().createExtAuthMessage(iresp);

            iresp = sendItkn( extAuth, host, itknPort );

            // now check for the command setup complete.
            if( iresp[iresp.length - 2] != (byte)0x90 )
            {
                Utility.printByteArray("Box init failed?: ", iresp);
            }

            if( iresp[iresp.length - 2] != (byte)0x90 )
            {
                Utility.printByteArray("1st Get Data failed?: ", iresp);
            }
        }
        catch(Exception e)
        {
            System.out.println("io error connecting to itkn host: " + e.getMessage());
            e.printStackTrace();
            System.exit(-1);
        }

        clientapp.stop();
        System.out.println("----- end of data recovery client application -----");

        System.exit(0);
    }

    /**
     * Opens a new connection for each message, writes the buffer, and uses whatever a single read
     * returns, up to 261 bytes. A reply shorter than two bytes, including end of stream (-1), or
     * one whose second-to-last byte is not 0x90 ends the process. Example: a four-byte reply
     * ending 90 00 passes and is returned as a four-byte array.
     */
    public static byte[] sendItkn(byte[] buffer, final String host, final int itknPort) throws Exception
    {
        byte[] resp = null;
        java.net.Socket itknHost = null;

        try
        {

            itknHost = new java.net.Socket(host, itknPort);

            OutputStream out = itknHost.getOutputStream();
            InputStream in = itknHost.getInputStream();

            Utility.printByteArray("sending ITKN cmd: ", buffer);
            out.write(buffer);
            buffer = new byte[261];

            int len = in.read(buffer);

            if( len < 2 )
            {
                System.out.println("bad size in return from ITKN host." + len);
                System.exit(-1);
            }

            resp = new byte[len];
            System.arraycopy(buffer,0,resp,0,len);

            if( resp[resp.length - 2] != (byte)0x90 )
            {
                System.out.println("not correct response!");
                Utility.printByteArray(resp);
                System.exit(-1);
            }

            Utility.printByteArray("---> response received: ", resp);
        }
        finally
        {
            // Closes the socket on normal return and when an exception leaves the method.
            if( itknHost != null)
            {
                itknHost.close();
            }
        }


        return resp;
    }

    public void setLoading(boolean v)
    {
        loading = v;
    }

    /**
     * Connects to term with the key file for that terminal, builds dc, loads and installs on the
     * first start when asked, then selects. A failed connect returns before dc is created. A load
     * or install failure is only logged, so select still runs.
     */
    public void start()
    {
        super.start();


        try
        {
            keyFile = getKeyFile( term );
            boolean connected = connect( term );
            if( connected == false )
            {
                System.err.println("applet not started because of error connecting.");
                return;
            }

            dc = new DataRecoveryClient( cardService, keyFile );

            if( first )
            {
                if( isLoading() )
                {
                    try
                    {
                        load(dc);
                        install(dc);
                    }
                    catch(AppletCommException e)
                    {
                        System.err.println("could not load/install.");
                    }
                }
                first = false;
            }

            select(dc);
        }
        catch(AppletCommException e)
        {
            // connect and select set their own failure code before throwing, so this branch only
            // fills in ERROR_UNKNOWN and logs when none was set; e.g. a failed select keeps
            // ERROR_APPLET_NOT_SELECTED.
            if( error_cond == NO_ERROR )
            {
                error_cond = ERROR_UNKNOWN;
                System.err.println("Could not select application: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}

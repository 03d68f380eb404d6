/*
 * Runs a ManagementClient under the ClientApplet lifecycle, both as an applet and from main. init
 * asserts PolicyEngine permissions, lets ClientApplet initialise, prints every card terminal, and
 * picks one by name into term. start re-asserts the permissions, connects to that terminal, and
 * builds a ManagementClient over the inherited cardService and keyFile. On the first start only,
 * when loading is set, it also loads and installs the package before selecting it. main parses
 * flags, then calls init, setLoading and start in that order, unlocks the client from the console,
 * and stops.
 */
package com.brilevel.token.client;

import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalRegistry;

public class ManagementClientApplet extends ClientApplet
{
    /**
     * Cleared after the first successful connect, whether or not loading was set, so load and
     * install can run at most once per instance.
     */
    protected boolean first = true;
    protected boolean loading = false;
    /**
     * Terminal name used by the no-argument init(); the two-argument constructor replaces it.
     */
    protected String defaultTarget = "gcr410_com1";
    protected ManagementClient mc = null;
    protected CardTerminal termMC = null;

    public ManagementClientApplet()
    {
        super();
        // Assigned after super() so it overrides whatever ClientApplet set.
        super.keyFile = "gse.properties";
    }
    
    public ManagementClientApplet(String target, String keyFile) { 
        super();
        this.defaultTarget = target;
        super.keyFile = keyFile;
    }
    
    public ManagementClient getClient() { return mc; }
    public ManagementClient getMC() { return mc; }
    
    public void init()
    {
        try
        {
            // If the class is absent, forName throws, the catch below prints it, and none of the
            // assertions run. init(defaultTarget) is still reached either way.
            Class cls=Class.forName("com.ms.security.PolicyEngine");
            if (cls !=null)
            {
                PolicyEngine.assertPermission(PermissionID.CLIENTSTORE);
            }
            PolicyEngine.assertPermission(PermissionID.EXEC);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.MULTIMEDIA);
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.PRINTING);
            PolicyEngine.assertPermission(PermissionID.PROPERTY);
            PolicyEngine.assertPermission(PermissionID.REFLECTION);
            PolicyEngine.assertPermission(PermissionID.REGISTRY);
            PolicyEngine.assertPermission(PermissionID.SECURITY);
            PolicyEngine.assertPermission(PermissionID.SYSSTREAMS);
            PolicyEngine.assertPermission(PermissionID.SYSTEM);
            PolicyEngine.assertPermission(PermissionID.THREAD);
            PolicyEngine.assertPermission(PermissionID.USERFILEIO);
            System.out.println("permissions asserted.");
            
        }
        catch (Exception e)
        {
            System.out.println("caught exception: "+e.getMessage());
            e.printStackTrace();        
        }
        // Runs whether or not the permission assertions succeeded.
        init(defaultTarget);
    }
    
    public void init(String termTarget)
    {
        super.init();
        System.out.println("examining terminals...");
        if (super.terminals != null)
        {
            // Walking the enumeration uses it up, so later code cannot iterate terminals again.
            while (super.terminals.hasMoreElements() == true) 
            {
                CardTerminal curr = (CardTerminal) terminals.nextElement();
                System.out.println("Found OCF Card Terminal:");
                System.out.println("\t- Name = "+curr.getName());
                System.out.println("\t- Type = "+curr.getType());
                System.out.println("\t- Adress = "+ curr.getAddress()+"\n");
               
            }
            CardTerminalRegistry ctr;
            ctr = CardTerminalRegistry.getRegistry();
            // Looks the terminal up by exact name; when nothing matches, term is null and start()
            // skips connecting.
            super.term  = ctr.cardTerminalForName(termTarget);
            if (term != null)
            {
                System.out.println("terminal set to "+term.getName());
            } else
            {
                System.out.println("no terminal named "+termTarget);
            }
        
        } else
        {
        	System.out.println("uhoh terminals null!");
        }
    }       
    
    public boolean isLoading() { return loading; }
    
    /**
     * Flags are matched case-insensitively and applied in order, so the last one wins: "-target X
     * -card" ends with gcr410_com1, while "-card -target X" ends with X and card.properties.
     */
    public static void main(String[] argv)
    {
        boolean loadp=false;
        String target = "Simulator";
        String keyFile= "gse.properties";
        for (int i=0;i<argv.length;i++)
        {
            if (argv[i].toLowerCase().equals("-load") == true)
            {
                loadp=true;
            }
            if (argv[i].toLowerCase().equals("-card") == true) {
                keyFile = "card.properties";
                target = "gcr410_com1";
            }
            if (argv[i].toLowerCase().equals("-target") == true) {
                i++;
                if (i == argv.length) {
                    System.err.println("-target needs <target>");
                    System.exit(-1);
                }
                target = argv[i];
            }
        }
        ManagementClientApplet clientapp = null;
        clientapp = new ManagementClientApplet(target,keyFile);
        System.out.println("----- start of Management client application -----");
        clientapp.init();
        // Must come before start(), which reads loading to decide on load and install.
        clientapp.setLoading(loadp);
        clientapp.start();
        System.out.println("init & started... ");

        /*** Unlock Management ****/
        // mc is set only when start() connected, so a failed connection leaves it null here.
        if (clientapp.mc == null)
        {
            System.err.println("no Management client, stopping.");
            System.exit(-1);
        }
        // The user is loaded before the console authentication prompt runs.
        clientapp.mc.loadUser();
        clientapp.mc.cmdLineAuthenticate();
        
        clientapp.stop();
        System.out.println("----- end of Management client application -----");
        System.exit(0);
    }
    
    public void setLoading(boolean value) { loading=value;}
    
    public void start()
    {
        try {
            Class cls=Class.forName("com.ms.security.PolicyEngine");
            if (cls !=null) {                           
                PolicyEngine.assertPermission(PermissionID.CLIENTSTORE);
            }
            PolicyEngine.assertPermission(PermissionID.EXEC);
            PolicyEngine.assertPermission(PermissionID.FILEIO);
            PolicyEngine.assertPermission(PermissionID.MULTIMEDIA);
            PolicyEngine.assertPermission(PermissionID.NETIO);
            PolicyEngine.assertPermission(PermissionID.PRINTING);
            PolicyEngine.assertPermission(PermissionID.PROPERTY);
            PolicyEngine.assertPermission(PermissionID.REFLECTION);
            PolicyEngine.assertPermission(PermissionID.REGISTRY);
            PolicyEngine.assertPermission(PermissionID.SECURITY);
            PolicyEngine.assertPermission(PermissionID.SYSSTREAMS);
            PolicyEngine.assertPermission(PermissionID.SYSTEM);
            PolicyEngine.assertPermission(PermissionID.THREAD);
            PolicyEngine.assertPermission(PermissionID.USERFILEIO);
            System.out.println("permissions asserted.");

        } catch (Exception e) {
            System.out.println("caught exception: "+e.getMessage());
            e.printStackTrace();    
        }
        // ClientApplet.start runs before connect and uses the permissions asserted above.
        super.start();
        try
        {
            // The short-circuit means connect is never called with a null terminal.
            if (super.term != null && this.connect(super.term))
            {
                mc=new ManagementClient(super.cardService,
                                        super.keyFile);                
                if (first)
                {
                    if (isLoading())
                    {
                        this.load(mc);
                        this.install(mc);                        
                    } 
                    first = false;
                } 
                // Select runs on every successful start, after any first-time load and install.
                this.select(mc);
            } else
            {
                System.err.println("applet not started because of error "+
                                   "connecting.");
            }
        } 
        catch (AppletCommException e)
        {
            // The error is recorded and printed only while error_cond is still 0, so after the
            // first failure later errors pass silently.
            if (super.error_cond == 0)
            {
                super.error_cond = -1;
                System.err.println("Could not select application: " + 
                                   e.getMessage());
                e.printStackTrace();
            }
        }
       
    }
    

}

/*
 * Coordinates three smart-card clients that share one card connection inherited from ClientApplet,
 * switching that connection between per-client card terminals and exposing the clients' message
 * builders as public methods for a web page or the command line. setTerminals, run from init,
 * resolves the three terminal names into CardTerminal objects. goITKN, goMTKN and goDRTKN then
 * connect to one terminal, create or rebind the matching client, optionally load and install it
 * while first is still true, select it and record it in selected. Success is signalled through the
 * inherited error_cond field, which getCardType reads after each go call to probe which card is
 * present. Most message methods delegate to the InternalClient in ic and use encoded byte strings
 * as the exchange format, while sendITKNResponse and sendByProxy push raw APDUs to the card or to
 * a TCP host.
 */
package com.brilevel.token.client;

import com.brilevel.token.Internal;
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * ManagementStationApplet acts as the glue between the ITKN, MTKN
 * and DRTKN clients. It is implemented as a java applet-like object,
 * so it can be run within webpages, and it can also be run from the
 * command line.
 **/

public class ManagementStationApplet extends ClientApplet{

    /**
     * Card-type codes returned by getCardType: NO_CARD when no card is inserted, UNKNOWN when
     * neither the status byte nor any of the three probes identifies the card.
     */
    public static final int CARDTYPE_UNKNOWN = -1;
    public static final int CARDTYPE_NO_CARD = 0;
    public static final int CARDTYPE_ITKN = 1;
    public static final int CARDTYPE_DRTKN = 2;
    public static final int CARDTYPE_MTKN = 3;
    public static final int CARDTYPE_ATKN = 4;

    /**
     * Stays true until the first stop(); the go methods load and install their client only while
     * it is true, so loading can happen only before stop has run once.
     */
    protected boolean first = true;
    /**
     * Set by setLoading; when false the go methods skip load and install and only select the
     * client.
     */
    protected boolean loading = false;

    /**
     * Terminal name used for any target not supplied; it is looked up by name in the OCF terminal
     * registry in setTerminals.
     */
    protected String defaultTarget = "gcr410_com1";

    // keyfile is included by ClientApplet

    protected  InternalClient ic = null;
    /**
     * Created lazily by goMTKN and goDRTKN and rebound to the current card service on later calls,
     * so getMC and getDC return null until the matching go method has connected once.
     */
    protected  ManagementClient mc = null;
    protected  DataRecoveryClient dc = null;

    // keep track of which client is currently selected
    // over the card connection; useful for switching
    // between connections to various cards.
    protected Client selected = null;

    /**
     * Filled in by setTerminals from the target names; each go method connects to its own terminal
     * and stores it in the inherited term field.
     */
    protected CardTerminal termIC = null;
    protected CardTerminal termMC = null;
    protected CardTerminal termDC = null;

    /**
     * Chosen by the constructors and read only by setTerminals, so changing them after init has no
     * effect on the resolved terminals.
     */
    protected String targetITKN = null;
    protected String targetMTKN = null;
    protected String targetDRTKN = null;

    /**
     * default constructor; all terminal targets are set
     * to the default target.
     **/

    public ManagementStationApplet( ) {
        // The inherited key file is overwritten right away; each go method later replaces it again
        // with getKeyFile for its terminal before connecting.
        super();
        super.keyFile = "unused?.properties";

        targetITKN = defaultTarget;
        targetMTKN = defaultTarget;
        targetDRTKN= defaultTarget;
    }

    /**
     * full constructor for use as applet or from commandline.
     *
     * @param itarget  ITKN card terminal target
     * @param drtarget DRTKN card terminal target
     * @param mtarget  MTKN card terminal target
     * @param kf       keyfile
     **/

    public ManagementStationApplet( String itarget, String drtarget,
                                    String mtarget, String kf ) {
        // There is no explicit super call, so ClientApplet's no-argument constructor runs first;
        // the field initialisers, including defaultTarget, have already run, which the null
        // fallbacks below depend on.
        super.keyFile = kf;

        // A null target, as main passes when a flag is absent, falls back to defaultTarget so
        // setTerminals always has a name to look up.
        if( itarget != null ) targetITKN = itarget;
        else targetITKN = defaultTarget;

        if( drtarget != null ) targetDRTKN = drtarget;
        else targetDRTKN = defaultTarget;

        if( mtarget != null ) targetMTKN = mtarget;
        else targetMTKN = defaultTarget;
    }

    /**
     * Decodes the encoded byte string with Client.stringToByteArray and turns the bytes into text
     * with the platform default charset; stringToByteString goes the other way.
     */
    public String byteStringToString( String s ) {
        return new String( stringToByteArray( s ) );
    }

    public String convertByteArrays( byte[][] arr ) {
        return convertByteArrays2String( arr );
    }

    /**
     * Joins the encoded form of each non-null row with commas; null rows are skipped entirely, so
     * {A, null, B} gives enc(A),enc(B) with no empty slot and row positions are not kept. A null
     * array gives null.
     */
    public static String convertByteArrays2String( byte[][] arr ) {
        if( arr == null ) return null;

        StringBuffer retval = new StringBuffer();
        // Local flag that only suppresses the leading comma; it shadows the first field.
        boolean first = true;
        for( int i = 0; i < arr.length; i ++ ) {
            if( arr[i] != null ) {
                if( first ) first = false;
                else retval.append(",");
                retval.append( Client.stringify( arr[i] ) );
            }
        }
        return retval.toString();
    }

    /** destroy called when object about to be destroyed.
     **/
    public void destroy() {
        System.out.println( "mgmt station destroy called." );
        try {
          // Class.forName throws instead of returning null when the class is absent, so on a VM
          // without PolicyEngine control jumps to the catch, which logs and carries on; the same
          // block is repeated in most methods below.
          if( Class.forName( "com.ms.security.PolicyEngine" ) != null ) {
            // Let's try: Class PolicyEngine class
            PolicyEngine.assertPermission(PermissionID.CLIENTSTORE);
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
            System.out.println( "permissions asserted." );
          }       
        } catch (Exception e){
          // Fallback: PolicyEngine not found
          System.out.println( "caught exception: " + e.getMessage() );
          e.printStackTrace();
        }
        // The inherited teardown runs after the assertions, inside the same method.
        super.destroy();
        System.out.println( "mgmt station destroy finished." );
    }

    /**
     * Asserts permissions, then asks the internal client to set up a secure session; the result is
     * true only when establishSecure returns SESSION_ESTABLISHED, and an AppletCommException from
     * it is swallowed and reported as false. ic must already exist, for example from goITKN or
     * getIC.
     */
    public boolean establishITKN() {
	try {
	  if( Class.forName( "com.ms.security.PolicyEngine" ) != null ) {
	    // Let's try: Class PolicyEngine class
	    PolicyEngine.assertPermission(PermissionID.CLIENTSTORE);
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
	    System.out.println( "permissions asserted." );
	  }
	} catch (Exception e){
	  // Fallback: PolicyEngine not found
	  System.out.println( "caught exception: " + e.getMessage() );
	  e.printStackTrace();
	}
        try {
	  if( ic.establishSecure() == Client.SESSION_ESTABLISHED ) return true;
        } catch( AppletCommException ace ) {}
        return false;
    }

    /**
     * Both ancestor helpers forward their byte argument to ic unchanged and return its reply.
     */
    public byte[] getAncestorAuthKeyMessage( byte[] ak ) {
        return ic.getAncestorAuthKeyMessage( ak );
    }

    public byte[] getAncestorCertMessage( byte[] cert ) {
        return ic.getAncestorCertMessage( cert );
    }

    /**
     * Requests a status message with two fixed parameter bytes. If the first attempt throws
     * anything, the internal client is rebuilt from the current card service and key file and the
     * request is repeated once; that retry sits in the catch block, so an exception from it goes
     * to the caller.
     */
    public byte[] getAuthPubKeyMessage() {
        System.out.println( "ic == null:" + (ic==null) );

        try {
            return ic.getStatusMessage( (byte)2, (byte)0x9c );
        } catch ( Exception e ) {
            System.out.println( "problem getAuthPubKeyMessage: " + e.getMessage() );
         e.printStackTrace( System.out );
            ic = new InternalClient( super.cardService, super.keyFile );
            return ic.getStatusMessage( (byte)2, (byte)0x9c );
        }
    }

    public byte[] getBeginReplaceItknMessage( byte thresh, byte total ) {
        return ic.getBeginReplaceItknMessage( thresh, total );
    }

    /**
     * Identifies the inserted card in two stages: if a client is already selected over a live
     * connection, the first byte of its status reply is mapped (5 ATKN, 4 MTKN, 2 ITKN, 3 DRTKN);
     * otherwise, or for any other byte, it tries to select each client in turn and takes the first
     * whose go call leaves error_cond at 0.
     */
    public int getCardType(){
     try {
        if( !isCardIn() ) return CARDTYPE_NO_CARD;

        // Example: a status reply starting with 4 returns CARDTYPE_MTKN without touching the
        // connection, while a reply starting with 7 falls through to the probes below.
        if( isConnected() && selected != null ) {
            System.err.println( "connected and selected not null : " + super.error_cond );
            try {
                byte[] status = selected.displayStatus();
                if( status != null ) {
                    if( status[0] == 5 )
                        return CARDTYPE_ATKN;
                    if( status[0] == 4 )
                        return CARDTYPE_MTKN;
                    if( status[0] == 2 )
                        return CARDTYPE_ITKN;
                    if( status[0] == 3 )
                        return CARDTYPE_DRTKN;
                } else System.out.println( "status null." );
            } catch ( AppletCommException ace ) {
                ace.printStackTrace();
                System.err.println( "could not get card status to determine type " +
                                    ace.getMessage() );
            }
        }

        // Probe order matters: a go call that succeeds leaves its client selected, so the card
        // stays bound to the first client that matched. A go call that returns early because its
        // client is already selected does not reset error_cond, so the check then sees the value
        // left by earlier calls.
        goDRTKN();
        if( super.error_cond == 0 ) return CARDTYPE_DRTKN;

        System.err.println( "after drtkn check : " + super.error_cond );

        goMTKN();
        if( super.error_cond == 0 ) return CARDTYPE_MTKN;

        System.err.println( "after mtkn check : " + super.error_cond );

        goITKN();
        if( super.error_cond == 0 ) return CARDTYPE_ITKN;

        System.err.println( "after ikn check : " + super.error_cond );

        return CARDTYPE_UNKNOWN;
        } catch (NullPointerException npe) {
          npe.printStackTrace();
          System.out.println(npe.getMessage());
          return CARDTYPE_UNKNOWN;
        }
    }

    public DataRecoveryClient getDC() {
        return dc;
    }

    /**
     * Same status request as getAuthPubKeyMessage with other parameter bytes, but without the
     * rebuild-and-retry path.
     */
    public byte[] getBrilevelCertMessage() {
        return ic.getStatusMessage( (byte)3, (byte)0x81 );
    }

    public String getEndSecretShareMessage() {
        return ic.getEndSecretShareMessage();
    }

    public byte[] getFinishReplaceITKNMessage() {
        return ic.getFinishReplaceItknMessage();
    }

    /**
     * Lazily creates the internal client on the current card service and key file; unlike goITKN
     * it neither connects nor selects, so the returned client need not be the one selected on the
     * card.
     */
    public InternalClient getIC() {
        if( ic == null ) {
            System.out.println( "ic is null." );
            ic = new InternalClient( super.cardService, super.keyFile );
        } else System.out.println( ic.toString() );
        return ic;
    }

    public InternalClient getITKN() {
        return getIC();
    }

    /**
     * The secret-share helpers pass their string arguments straight to ic and return its string
     * result; ic must already exist or a NullPointerException reaches the caller.
     */
    public String getInitSecretShareMessage( String encmk ) {
        return ic.getInitSecretShareMessage( encmk );
    }

    public ManagementClient getMC() {
        return mc;
    }

    /**
     * The four replace-ITKN helpers differ only in the code byte, the payload and the last flag:
     * the acknowledgement sends no payload and flag 1, the other three forward their argument with
     * flag 0.
     */
    public byte[] getReplaceItknDrAckMessage() {
        return ic.getReplaceITKNDrMessage( (byte)0xf6, null, (byte)1 );
    }

    public byte[] getReplaceItknDrCertMessage( byte[] drsig ) {
        return ic.getReplaceITKNDrMessage( (byte)0xf5, drsig, (byte)0 );
    }

    public byte[] getReplaceItknDrIdMessage( byte[] drid ) {
        return ic.getReplaceITKNDrMessage( (byte)0xf3, drid, (byte)0 );
    }

    public byte[] getReplaceItknDrPubMessage( byte[] drpub ) {
        return ic.getReplaceITKNDrMessage( (byte)0xf4, drpub, (byte)0 );
    }

    public String getSecretShareMessage( String num, String threshold ) {
      return ic.getSecretShareMessage(num,threshold);
    }

    public String getSignedDRTKNMessages() {
        return ic.getSignedDRTKNMessages();
    }

    /**
     * goDRTKN connects to the DRTKN terminal and selects the
     * data recovery client, loading & installing it first if
     * loading is set. Does nothing if that client is already
     * selected over a live connection.
     **/

    public void goDRTKN() {
        // set permissions...

	try {
	  if( Class.forName( "com.ms.security.PolicyEngine" ) != null ) {
	    // Let's try: Class PolicyEngine class
	    PolicyEngine.assertPermission(PermissionID.CLIENTSTORE);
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
	    System.out.println( "permissions asserted." );
	  }
	} catch (Exception e){
	  // Fallback: PolicyEngine not found
	  System.out.println( "caught exception: " + e.getMessage() );
	  e.printStackTrace();
	}

        System.out.println( "connect, select, dc, selected==dc " +
                            isConnected() + ", " +
                            (selected == null) + ", " +
                            (dc == null) + ", " +
                            (dc == selected) );

        // Returns without touching error_cond when no card is present or dc is already the
        // selected client over a live connection; the selected != null test stops the case where
        // dc and selected are both still null from counting as selected.
        if( !isCardIn() || (isConnected() && selected == dc && selected != null) )
            return;

      try {
        // The key file is chosen per terminal before connecting, so a newly created client picks
        // up that terminal's key file; an existing client keeps the one it was built with and only
        // gets the new card service.
        super.keyFile = getKeyFile( termDC );
        // When connect returns false nothing below runs and error_cond is not changed here, so
        // callers see whatever value it already had.
        if( connect( termDC ) ) {
            super.term = termDC;

            if( dc == null ) {
                dc = new DataRecoveryClient( super.cardService, super.keyFile );
                System.out.println( "dc created..." );
            } else dc.setCardService( super.cardService );

            // Load and install run only in the first cycle with loading enabled; a failure there
            // is logged and selection is still attempted.
            if( first ) {
                if( isLoading() ) {
                  try {
                    load( dc );
                    install( dc );
                  } catch ( AppletCommException ace ) {
                    System.err.println( "could not load/install." );
                  }
                }
            }
            // selected is updated only after select returns normally, and error_cond is then reset
            // to 0, which getCardType uses as the success signal.
            select( dc );
            selected = dc;
            super.error_cond = 0;
        } else
            System.err.println( "applet not started because of error connecting." );
      } catch( AppletCommException ace ) {
        // On a connect or select failure the connection is marked down; error_cond becomes -1 only
        // if it was 0, so a nonzero code set elsewhere is kept.
        setConnected( false );

        if( super.error_cond == 0 ) {
            super.error_cond = -1;
            System.err.println( "Could not select application: " + ace.getMessage() );
            ace.printStackTrace();
        }
      }
    }

    /**
     * goITKN connects to the ITKN terminal and selects the
     * internal client, loading & installing it first if this is
     * the first run and loading is set. Does nothing if that client
     * is already selected over a live connection.
     *
     * Any exceptions thrown are caught and printed.
     **/

    public void goITKN() {
        // Same flow as goDRTKN, but the whole body is wrapped in a catch-all so no exception
        // escapes; after any failure the method still returns normally.
        try {
	try {
	  if( Class.forName( "com.ms.security.PolicyEngine" ) != null ) {
	    // Let's try: Class PolicyEngine class
	    PolicyEngine.assertPermission(PermissionID.CLIENTSTORE);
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
	    System.out.println( "permissions asserted." );
	  }
	} catch (Exception e){
	  // Fallback: PolicyEngine not found
	  System.out.println( "caught exception: " + e.getMessage() );
	  e.printStackTrace();
	}
        System.out.println( "connect, select, ic, selected==ic " +
                            isConnected() + ", " +
                            (selected == null) + ", " +
                            (ic == null) + ", " +
                            (ic == selected) );

        // True when a card is present and ic is not already the selected client over a live
        // connection, the exact negation of the early-return test in goDRTKN and goMTKN.
        if( isCardIn() && (!isConnected() || selected != ic || selected == null) ) {
      try {
        super.keyFile = getKeyFile( termIC );
        if( connect( termIC ) ) {
            super.term = termIC;

            if( ic == null ) {
                ic = new InternalClient( super.cardService, super.keyFile );
                System.out.println( "ic created..." );
            } else ic.setCardService( super.cardService );

            if( first && isLoading() ) {
                try {
                  load( ic );
                  install( ic );
                } catch ( AppletCommException ace ) {
                  System.err.println( "could not load/install." );
                }
            }
            select( ic );
            selected = ic;
            super.error_cond = 0;
            // Both connect outcomes return here, so the error_cond print below is reached only
            // when no switch was needed or after the select-failure path.
            return;
        } else {
            System.err.println( "applet not started because of error connecting." );
            return;
        }
      } catch( AppletCommException ace ) {
        setConnected( false );
        if( super.error_cond == 0 ) {
            super.error_cond = -1;
            System.err.println( "Could not select application: " + ace.getMessage() );
            ace.printStackTrace();
        }
      }
        }
      System.out.println( "error? " + super.error_cond );
    } catch ( Exception e ) {
       System.out.println( "caught exception in goITKN: " + e.getMessage() );
       e.printStackTrace(System.out);
    }
    }

    /**
     * goMTKN connects to the MTKN terminal and selects the
     * management client, loading & installing it first if this is
     * the first run and loading is set. Does nothing if that client
     * is already selected over a live connection.
     **/

    public void goMTKN() {
        try {
	  if( Class.forName( "com.ms.security.PolicyEngine" ) != null ) {
	    // Let's try: Class PolicyEngine class
	    PolicyEngine.assertPermission(PermissionID.CLIENTSTORE);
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
	    System.out.println( "permissions asserted." );
	  }
	} catch (Exception e){
	  // Fallback: PolicyEngine not found
	  System.out.println( "caught exception: " + e.getMessage() );
	  e.printStackTrace();
	}
      
        System.out.println( "connect, select, mc, selected==mc " +
                            isConnected() + ", " +
                            (selected == null) + ", " +
                            (mc == null) + ", " +
                            (mc == selected) );

        // Same early return as goDRTKN: nothing happens without a card or when mc is already
        // selected over a live connection.
        if( !isCardIn() || (isConnected() && selected == mc && selected != null) )
            return;

      try {
        super.keyFile = getKeyFile( termMC );
        if( connect( termMC ) ) {
            super.term = termMC;

            if( mc == null ) {
                mc = new ManagementClient( super.cardService, super.keyFile );
                System.out.println( "mc created..." );
            } else mc.setCardService( super.cardService );

            // Loading needs both first and isLoading in one test, equivalent to the nested test in
            // goDRTKN.
            if( first && isLoading() ) {
              try {
                load( mc );
                install( mc );
              } catch ( AppletCommException ace ) {
                System.err.println( "could not load/install." );
              }
            }
            select( mc );
            selected = mc;
            super.error_cond = 0;
        } else
            System.err.println( "applet not started because of error connecting." );
      } catch( AppletCommException ace ) {
        setConnected( false );
        if( super.error_cond == 0 ) {
            super.error_cond = -1;
            System.err.println( "Could not select application: " + ace.getMessage() );
            ace.printStackTrace();
        }
      }
    }

    /** init asserts permissions, initializes the applet
     * and sets up the card terminals.
     **/

    public void init() {
      System.out.println( "init called." );

      try {
        if( Class.forName( "com.ms.security.PolicyEngine" ) != null ) {
          // Let's try: Class PolicyEngine class
          PolicyEngine.assertPermission(PermissionID.CLIENTSTORE);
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
          System.out.println( "permissions asserted." );
        }
      } catch (Exception e){
        // Fallback: PolicyEngine not found
        System.out.println( "caught exception: " + e.getMessage() );
        e.printStackTrace();
      }

      // setTerminals runs after super.init and reads the inherited terminals enumeration.
      super.init();

      // get ITKN/MTKN/DRTKN card terminals

      setTerminals();
    }

    /**
     * isLoading says if the applets are to be loaded onto the cards.
     *
     * @return  true if we are loading the applet
     **/

    public boolean isLoading() {
        return loading;
    }

    public void itknDebugReset() throws AppletCommException {
        ic.debugReset();
    }

    public int itknGetAppletState() throws AppletCommException {
        return ic.getAppletState();
    }

    /**
     * main method allows for command-line test/operation.
     **/

    public static void main( String[] argv ) {
	// Flags are compared case-insensitively, and -drtkn, -mtkn and -itkn each take the following
	// argument as the terminal name and consume it. Example: -load -itkn t1 gives load true and
	// itarget t1, leaving the other targets null so the constructor falls back to defaultTarget.
	boolean load = false;
	String keyFile = "gse.properties";
        String drtarget = null;
        String mtarget = null;
        String itarget = null;

	for( int i = 0; i < argv.length; i ++ ) {
	    if( argv[i].toLowerCase().equals( "-load" ) )
		load = true;

            if( argv[i].toLowerCase().equals( "-drtkn" ) )
                drtarget = argv[++i];

            if( argv[i].toLowerCase().equals( "-mtkn" ) )
                mtarget = argv[++i];

            if( argv[i].toLowerCase().equals( "-itkn" ) )
                itarget = argv[++i];
	}

        ManagementStationApplet clientapp = null;
        clientapp = new ManagementStationApplet( itarget, drtarget, mtarget, keyFile );
        System.out.println( "----- start of management station applet -----" );
        // Order matters: init resolves the terminals, setLoading has to precede the first go call
        // for load and install to happen, and start precedes the go calls.
        clientapp.init();
        clientapp.setLoading( load );
        clientapp.start();
        System.out.println( "init & started... " );

        // The data-recovery client is brought up and its user authenticated first; the program
        // exits with -1 only if goDRTKN never created dc, so a dc whose select failed still
        // proceeds.
        clientapp.goDRTKN();
        if( clientapp.dc == null ) {
            System.err.println( "no DRTKN client, stopping." );
            System.exit( -1 );
        }
        clientapp.dc.loadUser();
        clientapp.dc.cmdLineAuthenticate();

        // The management card follows the same pattern, switching the shared connection from the
        // DRTKN terminal to the MTKN terminal.
        clientapp.goMTKN();
        if( clientapp.mc == null ) {
            System.err.println( "no MTKN client, stopping." );
            System.exit( -1 );
        }
        clientapp.mc.loadUser();
        clientapp.mc.cmdLineAuthenticate();

        // stop ends the first cycle, after which no go call would load again; the process then
        // exits with 0.
        clientapp.stop();
        System.out.println( "----- end of management station applet -----" );
        System.exit( 0 );
    }

    /**
     * Both counts are narrowed to byte before delegating, so values above 127 wrap; 200 becomes
     * -56.
     */
    public int numShareGroups( int total, int thresh ) {
        return Internal.numShareGroups( (byte)total, (byte)thresh );
    }

    /**
     * Sends a raw command to a TCP host instead of the local card: only network permission is
     * asserted, the encoded string is decoded and written in one piece, and a single read of at
     * most 261 bytes is taken as the whole reply.
     */
    public String sendByProxy( String hexMessage, String host, int itknPort ) {

	try {
	  if( Class.forName( "com.ms.security.PolicyEngine" ) != null ) {
	    // Let's try: Class PolicyEngine class
	    PolicyEngine.assertPermission(PermissionID.NETIO);
	    System.out.println( "permissions asserted." );
	  }
	} catch (Exception e){
	  // Fallback: PolicyEngine not found
	  System.out.println( "caught exception: " + e.getMessage() );
	  e.printStackTrace();
	}

        byte[] buffer = stringToByteArray( hexMessage );
        Socket itknHost = null;
	try {
	  itknHost = new Socket(host,itknPort);
	  OutputStream out = itknHost.getOutputStream();
	  InputStream in = itknHost.getInputStream();
	  Utility.printByteArray( "sending ITKN cmd: ", buffer );
	  out.write( buffer );

	  byte[] back = new byte[261];
	  int len = in.read( back );
	  // Fewer than two bytes, including -1 at end of stream, cannot hold a status word, so the
	  // reply is rejected.
	  if( len < 2 ) {
	    System.out.println( "bad size in return from ITKN host."+len );
	    return null;
	  }
	  // The reply is trimmed to the bytes read and only its second-to-last byte is checked, so any
	  // final status byte is accepted. Example: a 3-byte reply 01 90 00 passes and all three
	  // bytes, status included, are returned encoded.
	  byte[] retval = new byte[len];
	  System.arraycopy( back, 0, retval, 0, len );
	  // SW1 must be 0x90
	  if( retval[len-2] != (byte)0x90 ) {
	    System.out.println( "not correct response!" );
	    Utility.printByteArray( retval );
	    return null;
	  }
	  Utility.printByteArray( "---> response received: ", retval );
	  return stringify( retval );
	} catch( Exception e ) {
	  System.out.println( "Could not send message! "+e.getMessage() );
	  e.printStackTrace();
	} finally {
	  // The socket is closed on every path once it was opened, including the early null returns; a
	  // failing close is only logged.
	  if( itknHost != null ) {
	    try { itknHost.close(); } catch( Exception finally_ioe ) {
	      System.out.println( "Closing proxy connection: "+finally_ioe.getMessage() );
	      finally_ioe.printStackTrace();
	    }
	  }
	}
	// Reached only after an exception during the connect, send or receive.
	return null;
    }

    public boolean sendITKN( String message ) {
        // send message to ITKN, return true if 0x9000 response,
        // else false. To get data back, try sendITKNResponse( String ).

        byte[] resp = sendITKNResponse( message );
        if( resp == null ) return false;
        return true;
    }

    public byte[] sendITKNResponse( String message ) {
        // send hex string message to ITKN & return the response buffer
        // on a 0x9000 status; on any other status or error, return null
        // and print the error.

	try {
	  if( Class.forName( "com.ms.security.PolicyEngine" ) != null ) {
	    // Let's try: Class PolicyEngine class
	    PolicyEngine.assertPermission(PermissionID.CLIENTSTORE);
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
	    System.out.println( "permissions asserted." );
	  }
	} catch (Exception e){
	  // Fallback: PolicyEngine not found
	  System.out.println( "caught exception: " + e.getMessage() );
	  e.printStackTrace();
	}

        // goITKN makes ic the selected client on the ITKN terminal first; it swallows its own
        // errors, so a failed switch shows up as an exception from ic.send below, or a
        // NullPointerException if ic was never created, both turned into null.
        goITKN();

        byte[] buffer = stringToByteArray( message );
        CommandAPDU cmd = new CommandAPDU( buffer );
        try {
            ResponseAPDU resp = ic.send( cmd );
            // The full two-byte status word is compared here, unlike sendByProxy, which checks
            // only the first status byte.
            if( resp.sw() == 0x9000 )
                return resp.getBuffer();
            else {
                return null;
            }
        } catch( Exception e ) {
            System.out.println( e.getMessage() );
            e.printStackTrace();
            return null;
        }
    }

    /**
     * setLoading takes arg to determine if we are loading
     * the applets or not.
     *
     * @param v value to set loading to
     **/

    public void setLoading( boolean v ) {
        loading = v;
    }

    /**
     * setTerminals is used for initializing the ITKN,
     * MTKN, DRTKN terminal pointers. These terminals are
     * specified on the commandline or as args for applet.
     **/

    void setTerminals() {
        System.out.println( "examining terminals..." );
        if( terminals!=null )
        {
          // The enumeration is only logged and is used up by this loop; the lookups below go
          // through the registry by name, not through it.
          while( terminals.hasMoreElements() )
          {
            CardTerminal curr = (CardTerminal)terminals.nextElement();
            System.out.println( "Found OCF Card Terminal:" );
            System.out.println("\t- Name = " + curr.getName());
            System.out.println("\t- Type = " + curr.getType());
            System.out.println("\t- Adress = " + curr.getAddress() + "\n");
          }

          // When the registry has no terminal with the target name the field stays null, and only
          // a log line records it.
          termIC = CardTerminalRegistry.getRegistry().cardTerminalForName( targetITKN );
          if( termIC != null ) System.out.println( "ITKN terminal set to " + termIC.getName() );
          else System.out.println( "no ITKN terminal " + targetITKN );
          termMC = CardTerminalRegistry.getRegistry().cardTerminalForName( targetMTKN );
          if( termMC != null ) System.out.println( "MTKN terminal set to " + termMC.getName() );
          else System.out.println( "no MTKN terminal " + targetMTKN );
          termDC = CardTerminalRegistry.getRegistry().cardTerminalForName( targetDRTKN );
          if( termDC != null ) System.out.println( "DRTKN terminal set to " + termDC.getName() );
          else System.out.println( "no DRTKN terminal " + targetDRTKN );

        } else System.out.println( "uhoh terminals null!" );
    }

    public String splitSecretShare( String response,
                                    String threshold,
                                    String secretLen ) {
        return ic.splitSecretShare( response, threshold, secretLen );
    }

    public void start() {
      System.out.println( "start called." );

      try {
        if( Class.forName( "com.ms.security.PolicyEngine" ) != null ) {
          // Let's try: Class PolicyEngine class
          PolicyEngine.assertPermission(PermissionID.CLIENTSTORE);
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
          System.out.println( "permissions asserted." );
        }
      } catch (Exception e){
        // Fallback: PolicyEngine not found
        System.out.println( "caught exception: " + e.getMessage() );
        e.printStackTrace();
      }

      // The inherited start runs after the assertions, inside the same method.
      super.start();
    }

    public void stop() {
        System.out.println( "mgmt station stop called." );

      try {
        if( Class.forName( "com.ms.security.PolicyEngine" ) != null ) {
          // Let's try: Class PolicyEngine class
          PolicyEngine.assertPermission(PermissionID.CLIENTSTORE);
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
          System.out.println( "permissions asserted." );
        }
      } catch (Exception e){
        // Fallback: PolicyEngine not found
        System.out.println( "caught exception: " + e.getMessage() );
        e.printStackTrace();
      }
        super.stop();
        // the first run ends here; goITKN, goMTKN and goDRTKN load and install only in it.
        first = false;

        System.out.println( "mgmt station stop finished." );
    }

    public byte[] stringToByteArray( String inp ) {
        return Client.stringToByteArray( inp );
    }

    /**
     * stringToByteArrays will take String with comma-deliminated
     * member strings and convert to byte-array of byte arrays.
     *
     * @param reqs input string
     * @return     byte array with elements for each comma-deliminated sub-string
     **/

    byte[][] stringToByteArrays( String reqs ) {
        // Commas are counted to size the result: n commas give n+1 rows.
        int count = 0;
        for( int i = 0; i < reqs.length(); i ++ )
            if( reqs.charAt(i) == ',' )
                count ++;

        byte[][] retval = new byte[count+1][];
        int curr = 0;
        int i = 0, comma;
        // Each pass cuts the text between curr and the next comma or the end; the literal text
        // null leaves that row null. Example: ab,null,cd gives three rows with the middle one
        // null. With a trailing comma, as in ab,cd, the loop stops once curr reaches the end, so
        // the last of the three rows stays null.
        do {
            comma = reqs.indexOf( ',', curr );
            if( comma == -1 ) comma = reqs.length();
            System.out.println( "curr, comma " + curr + ", " + comma );
            String subbie = reqs.substring( curr, comma );
            System.out.println( "working on : " + subbie );
            if( !subbie.equals( "null" ) )
                retval[i] = stringToByteArray( subbie );
            curr = comma + 1;
            i ++;
        } while( curr < reqs.length() );
        return retval;
    }

    /**
     * Encodes the string's bytes, taken in the platform default charset, the reverse of
     * byteStringToString.
     */
    public String stringToByteString( String s ) {
        return stringify( s.getBytes() );
    }

    public String stringify( byte[] barray ) {
        return Client.stringify( barray );
    }

    /**
     * Both arguments are decoded to bytes, combined with InternalClient.xorArray and the result
     * re-encoded in the same string form.
     */
    public String xorStrings( String secret1, String secret2 ) {
        return stringify( InternalClient.xorArray( stringToByteArray( secret1 ),
                                                   stringToByteArray( secret2 ) ) );
    }
}

/*
 * Drives a management applet on a smart card by building command APDUs by hand, sending them
 * through the inherited send(), and treating status word 0x9000 as success. The constructor hands
 * LoginClient two command headers, the path of the on-card package jar and the key file, then sets
 * the card profile and turns on Le checking. The add-MTKN exchange uses INS 0x48 with P1 0x04 and
 * a step-specific P2: 0x00 to start, 0x02 for the N2 block, 0x03 for the signature and 0x04 for
 * the L public key, while credentials go out with P1 0xFF. sendBoxInit fetches a payload from this
 * card and forwards it to an InternalClient. Non-9000 replies and caught exceptions are printed
 * and reported as null, false or a nonzero code.
 */
package com.brilevel.token.client;

import com.gemplus.opencard.service.op.vop.vop211.CardServiceVOP211;

import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

class ManagementClient extends LoginClient
{

    /**
     * Four-byte CLA/INS/P1/P2 prefix (00 48 FF FF) that the load*ForAddMTKNMessage builders copy
     * before overwriting P2; both constructors set it to the same value.
     */
    byte loadForAddMTKNHeader[];
    
    /**
     * Only callable inside this class; it relies on an implicit no-argument LoginClient
     * constructor and skips the command, jar and key-file setup the public constructor does.
     */
    private ManagementClient()
    {
    	 this.loadForAddMTKNHeader = new byte[] { 0x00, (byte)0x48, (byte) 0xFF, (byte)0xFF };
    }

	public ManagementClient(CardServiceVOP211 cs, String kf)
	{
	  // The two headers are identical except for their last byte, 0x01 for the init command class
	  // and 0x04 for the install command class.
	  super(cs,"Management", "com.brilevel.token",
                   new byte[] {(byte)0xDE,
                               (byte)0xC8,
                               (byte)0x11, // P1 for initialize
                               (byte)0x00,
							   (byte)24,   // class length
							   (byte)0xFF, // Owner
							   (byte)0x00, // Package ID
							   (byte)0x00, (byte)0x00, (byte)0x00,
							   (byte)0x00, (byte)0x00, (byte)0x00,
							   (byte)0x00,
							   (byte)0x01, (byte)0x01
	                    },      //Init command class
	  new byte[] {(byte)0xDE,
                               (byte)0xC8,
                               (byte)0x11, // P1 for initialize
                               (byte)0x00,
							   (byte)24,   // class length
							   (byte)0xFF, // Owner
							   (byte)0x00, // Package ID
							   (byte)0x00, (byte)0x00, (byte)0x00,
							   (byte)0x00, (byte)0x00, (byte)0x00,
							   (byte)0x00,
							   (byte)0x01, (byte)0x04
	                    }, //install command class
      "oncard\\GXP211_PK\\com\\decru\\token\\mtkn\\token.jar",
                                                           
      kf,
      true); 
      // Set again here because this constructor does not chain to the private one.
      this.loadForAddMTKNHeader= new byte[] { 0x00, (byte)0x48, (byte) 0xFF, (byte)0xFF };
      this.setCardProfilePath("GXP211_PK.gsc");
   
	  // To check a return length that has LE in it already.
	  // on Gemplus need to set checkLe to true.
	  this.setCheckLe(true);

    }

    /**
     * Uses the inherited prompt routine with an MTKN prefix.
     */
    public void cmdLineAuthenticate() { cmdLineAuthenticate("MTKN - "); };

    public byte[] createBoxInitMessage()
    {
        // CLA 0x04, INS 0x26, one data byte 0xDE and Le 0x0F (15).
        byte[] buff = {
                         (byte) 0x04, // CLA 
                         (byte) 0x26, // INS 
                         (byte) 0x00, // P1
                         (byte) 0x00, // P2
			 (byte) 0x01, // LC
                         (byte) 0xDE, // for which puck
                         (byte) 0x0F // LE
                      };

        byte[] newbuff = null;
        try {
            CommandAPDU cmd = new CommandAPDU(buff);
            ResponseAPDU resp = send(cmd);
            if (resp.sw() != 0x9000)
            {
                System.out.println("cmd create box init message failed: "+ 
                                   Integer.toHexString(resp.sw()));
                return null;
            }
            else
            {
                buff = resp.getBuffer();
                // The first response byte is a length that counts itself, so one is subtracted:
                // for buff[0] = 0x10, the 15 bytes at buff[1..15] are copied. If buff[0] is 0, the
                // size is -1, the allocation throws, and the catch below returns null.
                newbuff= new byte[unsignedByte(buff[0])-1];
                System.arraycopy(buff,1,newbuff,0,newbuff.length);
                System.out.println("payload box init:"); 
                Utility.printByteArray(newbuff);
            }
        }
        catch (Exception ex)
        {
            System.err.println("Exception caught in createBoxInit : " +
                               ex.getMessage());
            ex.printStackTrace();
            return null;
        }
        return newbuff;
    }

    public byte[] createGetDataMessage()
    {
        // Passes 0x04, the same value this class uses as CLA or P1 in its other management
        // commands.
        return createGetDataMessage((byte)0x04);
    }

    public byte[] genKey()
    {
        System.out.println("generating MTKN Key Pair....");
        try
            {
                // INS 0x24 with P1 0x01 and Le 0x87 (135).
                byte[] buff = {
                                  (byte) 0x04, // CLA 
                                  (byte) 0x24, // INS 
                                  (byte) 0x01, // P1
                                  (byte) 0x00, // P2
			          (byte) 0x01, // LC
                                  (byte) 0xDE, // for which puck
                                  (byte) 0x87 // LE
                };

                CommandAPDU cmd = new CommandAPDU(buff);
                ResponseAPDU resp = send(cmd);
                if (resp.sw() != 0x9000)
                {
                    System.out.println("cmd m gen key failed: "+ 
                                       Integer.toHexString(resp.sw()));
                    return null;
                }
                else
                {
                    System.out.println("M pub key ----->");
                    Utility.printByteArray(resp.getBuffer(), 0, resp.getLength());
                    // Returns the raw buffer from getBuffer; unlike createBoxInitMessage, no
                    // length prefix is stripped, and only the printout is bounded by getLength.
                    return resp.getBuffer();
                }

            }



        catch (Exception ex)
        {
            System.err.println("Exception caught in createInitMessage : " +
                               ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    public int getData(InternalClient ic)
    {
        // Fixed arguments 0xFF and 0x04 for the inherited three-argument getData.
        return getData(ic,(byte)0xFF,(byte)0x04);
    }

    public byte[] getLPubForAddMTKN()
    {
        byte[] retval = null;
        // Same shape as startAddMtkn, but P2 0x04 asks for the L public key.
        byte[] header = {
                         (byte) 0x00, // CLA 
                         (byte) 0x48, // INS 
                         (byte) 0x04, // P1
                         (byte) 0x04, // P2
			 (byte) 0x01, // LC
                         (byte) 0xDE, // for which puck
                         (byte) 0xF0 // LE                         
        };
        try
        {
            CommandAPDU cmd = new CommandAPDU(header);
            ResponseAPDU resp = send(cmd);
 
                if (resp.sw() != 0x9000)
                {
                    System.out.println("create add mtkn request error: "+
                                       Integer.toHexString(resp.sw()));
                }
                else
                {
                    // retval stays null on a non-9000 status or an AppletCommException, so callers
                    // must check for null.
                    retval = chopByLength(resp.getBuffer());
                }

        }
        catch (AppletCommException  ace)
        {
            System.out.println("could not get start add mtkn message: " + 
                               ace.getMessage());
			ace.printStackTrace();            
        }
        return retval;

    }

    /**
     * Result is header + authKey + one trailing zero byte; for a 64-byte key that is 69 bytes,
     * with the key at 4..67 and the zero at 68. The key bytes follow the header directly, with no
     * separate length byte added here.
     */
    public byte[] loadAuthKeyForAddMTKNMessage(byte[] authKey)
    {
        byte[] buffer  = new byte[loadForAddMTKNHeader.length + authKey.length+1];        
        System.arraycopy(loadForAddMTKNHeader,0,buffer,0,loadForAddMTKNHeader.length);
        
        // Overwrites P2 of the copied header with 0xF1; the shared header array itself is not
        // modified.
        buffer[3]=(byte) 0xF1;
        // 4 is the header length, where the key starts.
        int baseOffset=4;
        System.arraycopy(authKey,0,buffer,baseOffset,authKey.length);
        baseOffset+=authKey.length;
        buffer[baseOffset]=0;
        return buffer;        
    }
    
    /**
     * Same layout as loadAuthKeyForAddMTKNMessage, but P2 is 0xF2 and the body is the certificate.
     */
    public byte[] loadCertForAddMTKNMessage(byte[] cert)
    {
        byte[] buffer  = new byte[loadForAddMTKNHeader.length + cert.length+1];        
        System.arraycopy(loadForAddMTKNHeader,0,buffer,0,loadForAddMTKNHeader.length);
        
        buffer[3]=(byte) 0xF2;
        int baseOffset=4;
        System.arraycopy(cert,0,buffer,baseOffset,cert.length);
        baseOffset+=cert.length;
        buffer[baseOffset]=0;
        return buffer;        
    }

    /**
     * Pulls the auth public key and certificate from another Client and loads them here; an
     * AppletCommException from either getter yields false.
     */
    public boolean loadCredentialsForAdd(Client c)
    {
        try {
            return loadCredentialsForAdd(c.getAuthPubKey(),c.getBrilevelCert());
        } catch (AppletCommException ace) {
            System.out.println("could not get credentials for load..."+ace.getMessage());
            ace.printStackTrace();
        }
        return false;
    }
    
    /**
     * The certificate is sent only after the auth key returns 9000, and true means both commands
     * were accepted.
     */
    public boolean loadCredentialsForAdd(byte[] authKey, byte[] cert)
    {
        System.out.println("loading mtkn credentials...");
        try {
            CommandAPDU cmd = new CommandAPDU(loadAuthKeyForAddMTKNMessage(authKey));
            ResponseAPDU resp= send(cmd);
            if (resp.sw()==0x9000) {
                cmd = new CommandAPDU(loadCertForAddMTKNMessage(cert));
                resp = send(cmd);
                if (resp.sw()==0x9000) {
                    return true;
                } else { System.err.println("did not load cert:"+Integer.toHexString(resp.sw())); }
            } else { System.err.println("did not load auth key:"+Integer.toHexString(resp.sw())); }
        } catch (AppletCommException ace) {
            System.err.println("could not load credentials:" + ace.getMessage()); 
            ace.printStackTrace();
        }
        return false;
        
    }
    
    /**
     * Delegates to the inherited loadUser with fixed literal arguments.
     */
    public boolean loadUser() { return loadUser("user", "MTKNMTKN"); }
    
    /**
     * data must hold at least 256 bytes: bytes 0..127 go out as the N2 block and 128..255 as the
     * signature, and anything after that is ignored. Shorter input makes arraycopy throw, which is
     * not caught here. The signature is sent only if the N2 step returned true.
     */
    public boolean sendAddMTKNRequest(byte[] data)
    {
        Utility.printByteArray("data for add mtkn request "+data.length, data);
        byte[] en2 = new byte[128];
        System.arraycopy(data,0,en2,0,128);
        if (this.sendAddMTKNRequestN2(en2)) {
            byte[] sig = new byte[128];
            System.arraycopy(data,128,sig,0,128);
            return this.sendAddMTKNRequestSig(sig);
        } else { return false; }
    }
    
            
    /**
     * The header stops at P2; Lc, data and Le are appended below.
     */
    public boolean sendAddMTKNRequestN2(byte[] en2)
    {
        byte[] header = {
                         (byte) 0x00, // CLA 
                         (byte) 0x48, // INS 
                         (byte) 0x04, // P1
                         (byte) 0x02, // P2 
        };
        CommandAPDU cmd;
        try
        {
            // Capacity is header + Lc + data + Le, so 4+1+128+1 = 134 for a 128-byte block.
            cmd = new CommandAPDU(header.length+1+en2.length+1);
            cmd.append(header);
            // The cast keeps the low 8 bits, so 128 becomes 0x80, and lengths above 255 would
            // wrap.
            cmd.append((byte)en2.length);
            cmd.append(en2);
            cmd.append((byte)0xF0);				// LE - 240
            
            ResponseAPDU resp = send(cmd);
             if (resp.sw() != 0x9000)
            {
                System.out.println("create add mtkn request error: "+
                                   Integer.toHexString(resp.sw()));
                return false;
            }
        } catch (AppletCommException ace) {
            System.out.println("could not get start add mtkn message: " + 
                               ace.getMessage());
			ace.printStackTrace();            
            return false;
        } 
        return true;
    }

    /**
     * Same construction as sendAddMTKNRequestN2, with P2 0x03 for the signature block.
     */
    public boolean sendAddMTKNRequestSig(byte[] sig)
    {
        byte[] header = {
                         (byte) 0x00, // CLA 
                         (byte) 0x48, // INS 
                         (byte) 0x04, // P1
                         (byte) 0x03, // P2 
        };
        CommandAPDU cmd;
        try
        {
            cmd = new CommandAPDU(header.length+1+sig.length+1);
            cmd.append(header);
            cmd.append((byte)sig.length);
            cmd.append(sig);
            cmd.append((byte)0xF0);				// LE - 240
            ResponseAPDU resp = send(cmd);
            if (resp.sw() != 0x9000)
            {
                System.out.println("create add mtkn request error: "+
                                   Integer.toHexString(resp.sw()));
             return false;
            }

        }
        catch (AppletCommException  ace)
        {
            System.out.println("could not get start add mtkn message: " + 
                               ace.getMessage());
			ace.printStackTrace();            
            return false;
        }
        return true;

    }

    

    /**
     * Sends INS 0x12 with P1 0x04 and the caller's mode as P2. A null or empty params becomes the
     * single byte 0xDE, the same selector byte the fixed commands carry.
     */
    public byte[] sendAuthorization(byte mode, byte[] params)
    {
        if (params == null || params.length == 0)
        {
            params = new byte[1];
            params[0] = (byte)0xDE;
        }

        try
        {
            byte[] buff = {
                                (byte) 0x04, // CLA 
                                (byte) 0x12, // INS 
                                // for managment
                                (byte) 0x04, // P1
                                mode, // P2
                                (byte) params.length // LC
		        };

            CommandAPDU cmd = new CommandAPDU(buff.length+params.length+1);
            cmd.append(buff);
            cmd.append(params);
            cmd.append((byte)0xF0);				// LE - 240

            ResponseAPDU resp = send(cmd);
            if (resp.sw() != 0x9000)
            {
                System.out.println("bad response on creating authorization message."+Integer.toHexString(resp.sw()));
                return null;
            } 
            else
            {
                buff = resp.getBuffer();
                // Here buff[0] is the exact payload length, with no minus one as in
                // createBoxInitMessage: buff[0] = 0x20 copies the 32 bytes at buff[1..32].
                byte[] retval= new byte[unsignedByte(buff[0])];
                System.arraycopy(buff,1,retval,0,retval.length);
                System.out.println("created authorization command: "); 
                Utility.printByteArray(retval);
                return retval;
            }
        }
        catch (Exception ex)
        {
            System.err.println("Exception caught in sendAuthorization : " +
                               ex.getMessage());
            ex.printStackTrace();
            return null;
        }

    }
    

    /**
     * Returns 0 when the internal token accepts the forwarded box-init payload, 1 when it answers
     * with a non-9000 status, and -1 when no payload came from this card or an exception occurred.
     */
    public int sendBoxInit(InternalClient ic)
    {
        try
        {
            byte[] newbuff = this.createBoxInitMessage();
            if (newbuff != null)
            {
                System.out.println("sending box init cmd...");
                CommandAPDU cmd = new CommandAPDU(newbuff);
                ResponseAPDU iresp = ic.sendMessage(cmd);
                if (iresp.sw() != 0x9000)
                {
                    System.out.println("internal token did not accept box_init: "+
                                       Integer.toHexString(iresp.sw()));
                    return 1;
                }
                else
                { return 0; }
            } else { return -1; }
        }
        catch (Exception ex)
        {
            System.err.println("Exception caught in sendBoxInit : " +
                               ex.getMessage());
            ex.printStackTrace();
            return -1;
        }
    }

    
    /**
     * First step of the add-MTKN exchange, P2 0x00; on success it returns the length-chopped
     * response, otherwise null.
     */
    public byte[] startAddMtkn()
    {
        byte[] retval = null;
        byte[] header = {
                         (byte) 0x00, // CLA 
                         (byte) 0x48, // INS 
                         (byte) 0x04, // P1
                         (byte) 0x00, // P2
			 (byte) 0x01, // LC
                         (byte) 0xDE, // for which puck
                         (byte) 0xF0 // LE                         
        };
        try
        {
            CommandAPDU cmd = new CommandAPDU(header);
            ResponseAPDU resp = send(cmd);
 
                if (resp.sw() != 0x9000)
                {
                    System.out.println("create add mtkn request error: "+
                                       Integer.toHexString(resp.sw()));
                }
                else
                {
                	retval = chopByLength(resp.getBuffer());
                }

        }
        catch (AppletCommException  ace)
        {
            System.out.println("could not get start add mtkn message: " + 
                               ace.getMessage());
			ace.printStackTrace();            
        }
        return retval;
    }


}

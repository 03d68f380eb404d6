package com.brilevel.token.client.pcsc;

import com.brilevel.token.client.AppletCommException;
import com.brilevel.token.client.Utility;

/**
 * Commands for the data recovery card. Failures caught here are logged and turned into a null or
 * false result rather than rethrown.
 */
public abstract class DataRecoveryClient extends LoginClient
{

	/**
	 * Static, so every instance shares one key id sequence. Being a byte, it wraps from 127 to
	 * -128.
	 */
	public static byte gkCount = 0;

	public byte[] authorizeReSign(byte[] dienetReqForReSign)
	{
		byte[] resp = null;
		/*
		 * Sends a secret share to the data recovery card, which re-encrypts it,
		 * and returns the resulting authorization message.
		 */
		try
		{
			resp = sendAPDU((byte) 0x00, (byte) 0x12, (byte) 0x03, (byte) 0x23, dienetReqForReSign, (byte) 0xf0);
			resp = chopByLength(resp);
			System.out.println("created authorization command: ");
			Utility.printByteArray(resp);
			return resp;
		} catch (AppletCommException ex)
		{
			System.err.println("could not create sendAuthorization : " + ex.getMessage());
			ex.printStackTrace();
			return null;
		}
	}

	public void cmdLineAuthenticate()
	{
		cmdLineAuthenticate("DRTKN - ");
	}

	public byte[] createBoxInit()
	{
		// Always throws; no request is sent to the card.
		throw new NullPointerException("Moved to MTKN!");
	}

	public byte[] createGetDataMessage()
	{
		return createGetDataMessage((byte) 0x03);
	}

	public byte[] genKey()
	{
		// Uses the current shared counter as the key id, then advances it.
		byte[] resp = genKey(gkCount);
		gkCount++;
		return resp;
	}

	public byte[] genKey(byte kid)
	{
		System.out.println("generating DRTKN Key Pair....");
		try
		{
			byte[] resp = sendAPDU((byte) 0x00, (byte) 0x24, (byte) 0x01, kid, (byte) 0x87);
			System.out.println("DR pub key ----->");
			Utility.printByteArray(resp);
			return resp;
		} catch (Exception ex)
		{
			System.err.println("Exception caught in createInitMessage : " + ex.getMessage());
			ex.printStackTrace();
		}
		return null;
	}

	public String getCommentField()
	{
		try
		{
			byte[] resp = sendAPDU((byte) 0x00, (byte) 0x34, (byte) 0xff, (byte) 0x00, (byte) 0xff);
			// The first response byte is the string length, read unsigned (0 to 255), e.g.
			// {3,'a','b','c'} gives "abc". A length past the end of resp throws
			// IndexOutOfBoundsException, which is not caught here.
			return new String(resp, 1, Client.unsignedByte(resp[0]));
		} catch (AppletCommException e)
		{
			System.err.println("get status error: " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	public byte[] getCreateKeysMessage()
	{
		/*
		 * creates the create keys apdu used when replacing the initial token
		 */
		byte[] resp = null;
		try
		{
			resp = sendAPDU((byte) 0x00, (byte) 0x48, (byte) 0x02, (byte) 0xe1, (byte) 0xf0);
			resp = chopByLength(resp);
			System.out.println("created replace itkn - create keys command: ");
			Utility.printByteArray(resp);
			return resp;
		} catch (AppletCommException ex)
		{
			System.err.println("in replace itkn - create keys: " + ex.getMessage());
			ex.printStackTrace();
			return null;
		}
	}

	public byte[] getPublicKey()
	{
		System.out.println("get dr public key (+user)...");
		try
		{
			byte[] resp = sendAPDU((byte) 0x00, (byte) 0x34, (byte) 0xfd, (byte) 0, (byte) 0xa6);
			resp = chopStatusWord(resp);
			return resp;
		} catch (Exception ex)
		{
			System.err.println("Exception caught in get pub key: " + ex.getMessage());
			ex.printStackTrace();
			return null;
		}
	}

	public String getUser()
	{
		byte[] resp = getPublicKey();
		// The response holds two length-prefixed fields and then the length-prefixed user name.
		// For {2,x,x,1,y,3,'b','o','b'}, offset goes 3, then 5, and len 3 reads "bob".
		if (resp == null)
			return null;
		int offset = 1 + Client.unsignedByte(resp[0]);
		offset = offset + 1 + Client.unsignedByte(resp[offset]);

		int len = Client.unsignedByte(resp[offset]);
		offset = offset + 1;
		return new String(resp, offset, len);
	}

	public void loadUser()
	{
		loadUser("drcard", "DRTKN");
	}

	public byte[] recoverSecret(byte[] reconstructMessage)
	{
		// 0xf0 (240) is the default expected response length.
		return recoverSecret(reconstructMessage, (byte) 0xf0);
	}

	public byte[] recoverSecret(byte[] reconstructMessage, byte expectedLen)
	{
		// Only 128-byte input, or 130-byte input cut to 128, reaches the card. Null and any other
		// length return null with nothing sent.
		if (reconstructMessage == null)
		{
			System.out.println("uhoh secret to recover is null");
			return null;
		}
		else if(reconstructMessage.length==130)
		{  // keep only the first 128 bytes of a 130 byte message
			byte[] tmp = reconstructMessage;
			reconstructMessage = new byte[128];
			System.arraycopy(tmp,0,reconstructMessage,0,reconstructMessage.length);
		}
		else if(reconstructMessage.length!=128)
		{
			System.out.println("uhoh secret is unexpected length: "+reconstructMessage.length);
			return null;
		}
		return recoverMK(reconstructMessage, expectedLen);
	}

	public byte[] replaceITKN(byte[] mkCreateMsg)
	{
		/*
		 * creates a replace initial token message to replace the initial token
		 * in an identity. returns the apdu to be submitted into the card
		 */
		byte[] resp = null;
		try
		{
			resp = sendAPDU((byte) 0x00, (byte) 0x48, (byte) 0x02, (byte) 0xe0, mkCreateMsg, (byte) 0xf0);
			resp = chopByLength(resp);
			System.out.println("created replace itkn command: ");
			Utility.printByteArray(resp);
			return resp;
		} catch (AppletCommException ex)
		{
			System.err.println("Exception caught in replace itkn : " + ex.getMessage());
			ex.printStackTrace();
			return null;
		}
	}

	public byte[] replaceITKNAK(byte[] mkCreateMsg)
	{
		/*
		 * creates a replace initial token message with ak to replace the
		 * initial token in an identity. returns the apdu to be submitted into
		 * the card
		 */
		byte[] resp = null;
		try
		{
			resp = sendAPDU((byte) 0x00, (byte) 0x48, (byte) 0x02, (byte) 0xe2, mkCreateMsg, (byte) 0xf0);
			resp = chopByLength(resp);
			System.out.println("created replace itkn (ak) command: ");
			Utility.printByteArray(resp);
			return resp;
		} catch (AppletCommException ex)
		{
			System.err.println("Exception caught in replace itkn : " + ex.getMessage());
			ex.printStackTrace();
			return null;
		}
	}

	public boolean setCommentField(String comment)
	{
		// A null comment is stored as empty.
		if (comment == null)
			comment = "";

		// The limit counts the bytes that getBytes produces, which the one-byte Lc must hold. An
		// over-long comment throws instead of returning false.
		if (comment.getBytes().length > 255)
			throw new ArrayIndexOutOfBoundsException("comment field at most 255 bytes");

		try
		{
			sendAPDU((byte) 0x00, (byte) 0x34, (byte) 0xfe, (byte) 0x00, comment.getBytes(), (byte) 0x01);
			return true;
		} catch (AppletCommException e)
		{
			System.err.println("set comment error: " + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}
}

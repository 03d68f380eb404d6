package com.brilevel.token.client;

/**
 * Checks Cryptix's HMAC-SHA-1 against an HMAC built by hand from two plain SHA-1 passes over the
 * same key and message.
 */
public final class DHTest
{
    public static void main(String[] argv)
    {
        // Cryptix goes in at position 1 so it is preferred over the installed providers for both
        // digests requested below.
        java.security.Security.insertProviderAt(new cryptix.provider.Cryptix(), 1);

        String key = null;
        String message= null;
        for( int i = 0; i < argv.length; i++ )
        {
            String arg = argv[i].toLowerCase();

            if( arg.equals("-key"))
            {
                // A flag given as the last argument has no value; it is reported
                // below as missing.
                if( ++i < argv.length ) key = argv[i];
            }
            else if ( arg.equals("-message"))
            {
                if( ++i < argv.length ) message = argv[i];
            }
            else
            {
                System.err.println( "unknown parameter " + argv[i]);
            }
        }

        if( key == null || message == null)
        {
            System.err.println("not enough args.");
            System.exit(-1);
        }

        key = Utility.removeWhitespace( key );
        message = Utility.removeWhitespace( message );

        try
        {

            java.security.MessageDigest hmac_sha1 = java.security.MessageDigest.getInstance("HMAC-SHA-1");
            java.security.MessageDigest sha1 = java.security.MessageDigest.getInstance("SHA-1");

            byte[] k = Client.stringToByteArray( key );
            byte[] m = Client.stringToByteArray( message );

            Utility.printByteArray("key " + k.length, k);
            Utility.printByteArray("message " + m.length,m);

            //----------------------
            // HMAC-SHA1 operation
            //----------------------
            ((xjava.security.Parameterized)hmac_sha1).setParameter( "key", k );
            byte[] digest = hmac_sha1.digest( m );

            Utility.printByteArray( "cryptix computed hmac: ", digest );

            //----------------------
            // REAL HMAC-SHA1 operation
            // We must pad k with trailing zeros to get the length to 64.
            //----------------------

            // start with key and message.
            byte[] working = new byte[64 + m.length];
            byte[] working2 = new byte[256];
            int x;

            // XOR the key (pad if short) with 0x36
            for( x = 0; x < k.length; x++)
            {
                // Inner pad over SHA-1's 64-byte block: a 20-byte key gives bytes 0-19 as key XOR
                // 0x36, bytes 20-63 as 0x36, and the message from byte 64. The key must be at most
                // 64 bytes.
                working[x] = (byte)(k[x] ^ 0x36);
            }
            // if we need to pad the working buffer, use 0x36
            // as padding.
            for( ; x < 64; x++)
                working[x] = 0x36;

            // append the message to working.
            System.arraycopy(m, 0, working, x, m.length);

            System.arraycopy(working, 0, working2, 0, Math.min(working.length, 256));

            Utility.printByteArray("first buffer to hash: " + working.length, working );
            // get the digest of working
            byte[] di1 = sha1.digest( working );
            byte[] di12 = sha1.digest( working2 );

            Utility.printByteArray( "first digest: ", di1 );
            Utility.printByteArray( "256 version: ", di12 );

            // now create the 2nd buffer for hashing.

            working = new byte[64 + di1.length];

            // XOR our SAVED key with 0x5c
            for( x = 0; x < k.length; x++)
            {
                // The outer pad uses 0x5c the same way; the buffer is 64 + 20 = 84 bytes, since
                // di1 is a SHA-1 digest.
                working[x] = (byte)(k[x] ^ 0x5c);
            }
            // if we need to pad the working buffer, use 0x5c
            // as padding.
            for( ; x < 64; x++)
                working[x] = 0x5C;

            // append di1 to working (note that we dont append the message).
            System.arraycopy(di1, 0, working, x, di1.length);
            Utility.printByteArray( "2nd buffer to hash: ", working );
            //----------------------
            byte[] di2 = sha1.digest(working);

            Utility.printByteArray( "2nd digest: ", di2 );
            //----------------------

            if( Utility.arrayCompare(digest, 0, di2, 0, di2.length) != 0 )
            {
                System.out.println("final digests are different!");
            }

        }
        catch(Exception e)
        {
            System.err.println("Exception " + e.getMessage());
            e.printStackTrace();
            System.exit(-1);
        }
    }
}

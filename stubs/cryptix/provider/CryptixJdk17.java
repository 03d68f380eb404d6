/*
 * Stand-in: a JDK 17 shim for the served Cryptix 3.2 provider (cryptix:cryptix:3.2.0).
 * Cryptix keeps its algorithm table behind the JDK 1.1 getProperty call, which JDK 17's
 * getInstance no longer reads; this provider puts the jar's own table into its entries.
 * It keeps the name "Cryptix", and cryptix.security registers it at position 1, as the
 * original install listed the provider in the JRE's java.security.
 */
package cryptix.provider;

import cryptix.CryptixProperties;
import java.util.Enumeration;

public class CryptixJdk17 extends Cryptix
{
    public CryptixJdk17()
    {
        for (Enumeration e = CryptixProperties.propertyNames(); e.hasMoreElements(); )
        {
            String key = (String) e.nextElement();
            put(key, CryptixProperties.getProperty(key));
        }
    }
}

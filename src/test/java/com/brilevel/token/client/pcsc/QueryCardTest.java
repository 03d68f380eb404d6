/*
 * Runs QueryCard in a child JVM against simulated terminals and checks what it prints. The first
 * test personalises a DataRecovery card, queries it and expects a clean exit with its version,
 * status, auth key and CPLC. The second test queries an Internal card that was never manufactured
 * and expects the status error.
 */
package com.brilevel.token.client.pcsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

/** QueryCard -term T -show prints the card manager's CPLC and the type, identity, status and keys of the card in T. */
public class QueryCardTest {

    @Test
    public void printsTheCardInTheNamedTerminal() throws Exception {
        PcscCards.emptyAll();
        // A second card sits in Simulator, so the test shows QueryCard reports only the terminal
        // named by -term.
        PcscCards.card("Simulator", "Internal", 2, null, null);
        PcscCards.card("SimDRTKN", "DataRecovery", 3, "user", "DRTKN");
        Process p = PcscCards.child("com.brilevel.token.client.pcsc.QueryCard", "-term", "SimDRTKN", "-show");
        // The output is read to end of stream before waitFor, so the child cannot stall on a full
        // pipe. It is also the assertion message, so any failure shows it.
        String out = text(p.getInputStream());
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.contains("Type: Recover Card."));
        assertTrue(out, out.contains("applet version: 01 00 "));
        assertTrue(out, out.contains("applet status: 03 00 00 01 90 00 "));
        assertTrue(out, out.contains("applet Auth key: 9b 80 "));
        assertTrue(out, out.contains("CPLC: 9f 7f 2a "));
    }

    @Test
    public void reportsTheStatusErrorOfACardNotYetManufactured() throws Exception {
        PcscCards.card("Simulator", "Internal", 2, null, null);
        Process p = PcscCards.child("com.brilevel.token.client.pcsc.QueryCard", "-term", "Simulator", "-show");
        String out = text(p.getInputStream());
        p.waitFor();
        // the auth key request answers 6f00
        assertTrue(out, out.contains("Could not run status queries on card: unexpected status word: 6f00"));
    }

    /**
     * Copies the stream in 4096-byte chunks until read signals end of stream. It then decodes the
     * bytes with the platform charset.
     */
    static String text(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        return b.toString();
    }
}

package com.brilevel.token.client.pcsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

import cardsim.ReaderServer;

/**
 * SoftwareRecovery waits for the cards as it prompts, logs in to each DataRecovery card and asks it
 * to decrypt its share. The fixed shares were made for other cards' keys, so it stops there.
 */
public class SoftwareRecoveryTest {

    @Test
    public void logsInToEachSwitchedCardAndAsksItToDecryptItsShare() throws Exception {
        PcscCards.emptyAll();
        PcscCards.card("SimDRTKN", "DataRecovery", 3, "user", "PASSWORD_PLACEHOLDER");
        PcscCards.card("SimDRTKN2", "DataRecovery", 3, "user", "PASSWORD_PLACEHOLDER");
        Process p = PcscCards.child("com.brilevel.token.client.pcsc.SoftwareRecovery");
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        StringBuffer seen = new StringBuffer();
        String line;
        while ((line = out.readLine()) != null) {
            seen.append(line).append('\n');
            if (line.equals("waiting for second recovery card...") || line.equals("please switch cards again...")) {
                Thread.sleep(1000);
                String term = line.startsWith("waiting") ? "SimDRTKN" : "SimDRTKN2";
                ReaderServer.remove(term);
                ReaderServer.insert(term);
            }
        }
        p.waitFor();
        String s = seen.toString();
        assertEquals(s, 2, s.split("correct\\.\\.\\.").length - 1);
        assertEquals(s, 2, s.split("recover mk error: unexpected status word: 6f00").length - 1);
        assertTrue(s, s.indexOf("please switch cards again...") > s.indexOf("recover mk error"));
    }
}

/*
 * Runs Signer, AuthTest and DHTest through their main methods inside the test JVM, with run()
 * capturing what they print. The TemporaryFolder rule holds the key, data and signature files. The
 * signer test generates a key pair and verifies a signature over the data file. It then changes
 * one hex digit of the data and expects verification to report the mismatch.
 */
package com.brilevel.token.client;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The programs that need no card: Signer, AuthTest and DHTest, run through their main. */
public class OfflineToolsTest
{
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /**
     * System.out is swapped for a buffer only while r runs and restored in finally, so a throwing
     * tool does not leave output redirected; autoflush pushes each print into the buffer.
     */
    static String run(Runnable r)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try { r.run(); } finally { System.setOut(out); }
        return buf.toString();
    }

    @Test
    public void signerSignsAndVerifiesAndSeesTampering() throws Exception
    {
        String key = new File(dir.getRoot(), "brilevel").getPath();
        File data = dir.newFile("data.txt"), sig = new File(dir.getRoot(), "sig.txt");
        Files.writeString(data.toPath(), "0102030405060708090a");
        // -genkey writes key + "_enc.pub" and key + "_enc.priv" next to the given base path, as
        // the next line checks.
        run(() -> Signer.main(new String[] {"-genkey", "-keyfile", key, "-infile", data.getPath(), "-outfile", sig.getPath()}));
        assertTrue(new File(key + "_enc.pub").exists() && new File(key + "_enc.priv").exists());
        String[] verify = {"-keyfile", key, "-infile", data.getPath(), "-outfile", sig.getPath(), "-verify"};
        assertTrue(run(() -> Signer.main(verify)).contains("signature verified."));

        // Only the last digit changes, from a to b, so the earlier signature must no longer match
        // the data.
        Files.writeString(data.toPath(), "0102030405060708090b");
        assertTrue(run(() -> Signer.main(verify)).contains("NOT CORRECT!"));
    }

    @Test
    public void authTestPrintsRfc2202Case1()
    {
        String out = run(() -> AuthTest.main(new String[] {
            "0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b", "4869205468657265"}));
        // Dropping every non-hex character and lowercasing finds the expected digest whatever
        // spacing or case the tool prints it in.
        assertTrue(out, out.replaceAll("[^0-9a-fA-F]", "").toLowerCase()
            .contains("b617318655057264e28bc0b6fb378c8ef146be00"));
    }

    @Test
    public void dhTestAgreesOnShortMessages()
    {
        String out = run(() -> DHTest.main(new String[] {"-key", "0b0b0b0b", "-message", "4869205468657265"}));
        assertTrue(out, out.contains("2nd digest"));
        assertFalse(out, out.contains("different"));
    }
}

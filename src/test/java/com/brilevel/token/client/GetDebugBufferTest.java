/*
 * Runs ResetCardApplet to make an ITKN with a known AKS on the reset SimITKN card. It then runs
 * GetDebugBuffer against that card, each program in its own JVM, judging every run by text in its
 * output. With the same AKS, the default, -run and -runonce modes must finish; with a changed AKS,
 * the handshake must fail.
 */
package com.brilevel.token.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class GetDebugBufferTest {

  /** 80 key bytes and the key version byte 00 (the key is diversified with the card id). */
  static final String AKS = "11".repeat(40) + "22".repeat(40) + "00";

  @Test
  public void defaultRunEndsAndHandshakesCompleteWithTheAks() throws Exception {
    File dir = ProgramRun.workDir("SimITKN");
    ProgramRun.run(dir, "", ResetCardApplet.class, "-load", "-itkn", "SimITKN", "-aks", AKS);
    ProgramRun r = ProgramRun.run(dir, "", GetDebugBuffer.class, "-target", "SimITKN");
    assertEquals(r.out, 0, r.exit);
    assertTrue(r.out, r.out.contains("-> 0034FC0001DE00"));
    r = ProgramRun.run(dir, "", GetDebugBuffer.class, "-target", "SimITKN", "-aks", AKS, "-run");
    assertTrue(r.out, r.out.contains("loop : 29 done."));
    r = ProgramRun.run(dir, "", GetDebugBuffer.class, "-target", "SimITKN", "-aks", AKS, "-runonce");
    assertTrue(r.out, r.out.contains("interrupting authentication sessino finished ok."));
  }

  /** An AKS other than the card's fails the card cryptogram check. */
  @Test
  public void otherAksIsRefused() throws Exception {
    File dir = ProgramRun.workDir("SimITKN");
    ProgramRun.run(dir, "", ResetCardApplet.class, "-load", "-itkn", "SimITKN", "-aks", AKS);
    ProgramRun r = ProgramRun.run(dir, "", GetDebugBuffer.class, "-target", "SimITKN", "-aks",
        AKS.replace('1', '3'), "-run");
    assertTrue(r.out, r.out.contains("Card Cryptogram did not verify.")
        && r.out.contains("establish secure aes failed!"));
  }
}

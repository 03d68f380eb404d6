package com.brilevel.token.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class ResetCardAppletTest {

  /** An ITKN made with the default AKS takes the AES handshake with it. */
  @Test
  public void manufacturesSystemCard() throws Exception {
    File dir = ProgramRun.workDir("SimITKN");
    ProgramRun r = ProgramRun.run(dir, "", ResetCardApplet.class, "-load", "-itkn", "SimITKN");
    assertEquals(r.out, 0, r.exit);
    assertTrue(r.out, r.out.contains("System Card manufactured."));
  }

  /** A DRTKN gets the user, who can then log in; a second run resets the card first. */
  @Test
  public void manufacturesRecoveryCardWithUser() throws Exception {
    File dir = ProgramRun.workDir("SimDRTKN");
    ProgramRun r = ProgramRun.run(dir, "", ResetCardApplet.class, "-load", "-drtkn", "SimDRTKN",
        "-user", "alice", "-password", "secret");
    assertEquals(r.out, 0, r.exit);
    assertTrue(r.out, r.out.contains("Card manufactured."));
    r = ProgramRun.run(dir, "", ResetCardApplet.class, "-drtkn", "SimDRTKN", "-user", "bob", "-password", "pw");
    assertEquals(r.out, 0, r.exit);
    assertTrue(r.out, r.out.contains("resetting...") && r.out.contains("Card manufactured."));
  }
}

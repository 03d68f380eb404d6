/*
 * Runs AdminClientApplet with -load in the "Simulator" work directory and expects exit code 0 and
 * the user-auth confirmation in its output.
 */
package com.brilevel.token.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class AdminClientAppletTest {

  @Test
  public void manufacturesAtknAndVerifiesUserAuth() throws Exception {
    File dir = ProgramRun.workDir("Simulator");
    ProgramRun r = ProgramRun.run(dir, "", AdminClientApplet.class, "-load");
    assertEquals(r.out, 0, r.exit);
    assertTrue(r.out, r.out.contains("user auth verified."));
  }
}

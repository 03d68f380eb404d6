package com.brilevel.token.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class SignatureTestAppletTest {

  /**
   * The ITKN signs with the local key made at box init, and verifies its own signature. The ITKN is
   * made by InternalClientApplet -load first: a card fresh from -load has no local key to sign with.
   */
  @Test
  public void itknSignatureVerifies() throws Exception {
    File dir = ProgramRun.workDir("SimITKN");
    ProgramRun.run(dir, "", InternalClientApplet.class, "-load", "-target", "SimITKN");
    ProgramRun r = ProgramRun.run(dir, "", SignatureTestApplet.class, "-target", "SimITKN");
    assertEquals(r.out, 0, r.exit);
    assertTrue(r.out, r.out.contains("verified."));
  }
}

/*
 * Runs BoxInitApplet with -load in its own JVM against four freshly reset terminals. It checks the
 * exit code is 0 and that the replacement boot line and the closing line were printed; a failing
 * exit shows the program's whole output as the message.
 */
package com.brilevel.token.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class BoxInitAppletTest {

  /** Box init, DRTKN registration, shares, boot, recovery, re-sign, ITKN replacement. */
  @Test
  public void wholeLifeCycleEndsWithExitZero() throws Exception {
    File dir = ProgramRun.workDir("SimITKN", "SimDRTKN", "SimDRTKN2", "SimDRTKN3");
    ProgramRun r = ProgramRun.run(dir, "", BoxInitApplet.class, "-load");
    assertEquals(r.out, 0, r.exit);
    assertTrue(r.out.contains("Booting box (replacement)..."));
    assertTrue(r.out.contains("----- end of box init client application -----"));
  }
}

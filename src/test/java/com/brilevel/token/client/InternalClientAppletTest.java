package com.brilevel.token.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class InternalClientAppletTest {

  /** Manufacture with the default AKS, box init (the first handshake uses that AKS), files, boot. */
  @Test
  public void manufacturesInitialisesWritesFilesAndBoots() throws Exception {
    File dir = ProgramRun.workDir("Simulator");
    ProgramRun r = ProgramRun.run(dir, "", InternalClientApplet.class, "-load");
    assertEquals(r.out, 0, r.exit);
    assertTrue(r.out, r.out.contains("masterKey returned!"));
    assertEquals(128, new File(dir, "encmk.out").length());
    assertEquals(81, new File(dir, "ccaks.out").length());
  }

  /** The encrypted MK cannot be written: the run fails before the box is booted. */
  @Test
  public void unwritableMkFileStopsBeforeBoot() throws Exception {
    File dir = ProgramRun.workDir("Simulator");
    ProgramRun r = ProgramRun.run(dir, "", InternalClientApplet.class, "-load", "-mkfile", "nodir/encmk.out");
    assertTrue(r.out, r.exit != 0 && !r.out.contains("running box boot"));
  }
}

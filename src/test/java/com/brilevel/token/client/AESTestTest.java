package com.brilevel.token.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class AESTestTest {

  /** AESTest times the card's AES debug commands on a system card; the decryption gives the plain data back. */
  @Test
  public void timesEncryptionAndDecryptionOnSystemCard() throws Exception {
    File dir = ProgramRun.workDir("SimITKN");
    ProgramRun.run(dir, "", ResetCardApplet.class, "-load", "-itkn", "SimITKN");
    ProgramRun r = ProgramRun.run(dir, "", AESTest.class, "-target", "SimITKN");
    assertEquals(r.out, 0, r.exit);
    assertTrue(r.out, r.out.contains("elapsed enc time") && r.out.contains("elapsed dec time"));
    assertFalse(r.out, r.out.contains("RESULTS DO NOT MATCH"));
  }
}

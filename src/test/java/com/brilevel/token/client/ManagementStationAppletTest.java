/*
 * Runs ManagementStationApplet in its own JVM with logins on standard input for the DRTKN and the
 * MTKN. It also calls the page methods directly against an ITKN built by InternalClientApplet.
 * Each input line answers one prompt, user then password, so a refused login is followed by a
 * repeated user line. The first test needs Management already on the MTKN, so
 * ManagementClientApplet -load runs on SimMTKN first.
 */
package com.brilevel.token.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import cardsim.ReaderServer;

public class ManagementStationAppletTest {

  /** Command line: DRTKN login (loaded with -load), then MTKN login (Management put on it before). */
  @Test
  public void commandLineLogsIntoDrtknAndMtkn() throws Exception {
    File dir = ProgramRun.workDir("SimDRTKN", "SimMTKN");
    // Prepares the MTKN; the station run below is not given a reset SimMTKN and finds Management
    // there.
    ProgramRun.run(dir, "user\nMTKNMTKN\n", ManagementClientApplet.class, "-load", "-target", "SimMTKN");
    ProgramRun r = ProgramRun.run(dir, "drcard\nwrong\ndrcard\nDRTKN\nuser\nMTKNMTKN\n",
        ManagementStationApplet.class, "-load", "-drtkn", "SimDRTKN", "-mtkn", "SimMTKN", "-itkn", "SimITKN");
    assertEquals(r.out, 0, r.exit);
    int dr = r.out.indexOf("DRTKN - ");
    int mt = r.out.indexOf("MTKN - ");
    // The refusal must appear after the DRTKN header, and a successful login after the MTKN
    // header; indexOf with a start index searches only from that header on.
    assertTrue(r.out, r.out.indexOf("Incorrect Password") > dr && r.out.indexOf("correct...", mt) > mt);
  }

  /** -load puts the applets on fresh cards: the DRTKN's and the MTKN's. */
  @Test
  public void loadPutsBothAppletsOnFreshCards() throws Exception {
    File dir = ProgramRun.workDir("SimDRTKN", "SimMTKN");
    ProgramRun r = ProgramRun.run(dir, "drcard\nDRTKN\nuser\nMTKNMTKN\n",
        ManagementStationApplet.class, "-load", "-drtkn", "SimDRTKN", "-mtkn", "SimMTKN", "-itkn", "SimITKN");
    assertEquals(r.out, 0, r.exit);
    assertTrue(r.out, r.out.contains("Installing application Management succeed")
        && r.out.indexOf("correct...", r.out.indexOf("MTKN - ")) > 0);
  }

  /** An error status from the ITKN host comes back to the page as null. */
  @Test
  public void proxyErrorStatusGivesNull() throws Exception {
    ReaderServer.start();
    // On a freshly reset SimITKN the proxied command gets an error status, which sendByProxy turns
    // into null.
    ReaderServer.reset("SimITKN");
    assertNull(new ManagementStationApplet().sendByProxy("00FE000000", "localhost",
        Integer.getInteger("cardsim.itkn.port").intValue()));
  }

  /** The page's calls against an ITKN made by InternalClientApplet. */
  @Test
  public void pageMethodsTalkToTheItkn() throws Exception {
    File dir = ProgramRun.workDir("SimITKN");
    ProgramRun.run(dir, "", InternalClientApplet.class, "-load", "-target", "SimITKN");
    ManagementStationApplet msa = new ManagementStationApplet("SimITKN", "SimDRTKN", "SimMTKN", "gse.properties");
    msa.init();
    msa.start();
    try {
      msa.goITKN();
      assertEquals(ManagementStationApplet.CARDTYPE_ITKN, msa.getCardType());
      assertTrue(msa.sendITKN(Client.stringify(msa.getAuthPubKeyMessage())));
      assertArrayEquals(new byte[] {0, 0x34, 3, 0, 1, (byte) 0xDE, (byte) 0x81}, msa.getBrilevelCertMessage());
      assertEquals("0418010201dead", msa.getSecretShareMessage("2", "2"));
      // The counts here and in the pcsc test match the number of ways to choose 2 of 3 (3) and 2
      // of 9 (36).
      assertEquals(3, msa.numShareGroups(3, 2));
      // Worked: 0f0f XOR f000 gives ff0f, digit by digit.
      assertEquals("ff0f", msa.xorStrings("0f0f", "f000"));
      String resp = msa.sendByProxy("0034000001DE04", "localhost", Integer.getInteger("cardsim.itkn.port").intValue());
      // The proxy reply comes back as hex text that starts with the 02 byte and ends with the 9000
      // status word.
      assertTrue(resp, resp.startsWith("02") && resp.endsWith("9000"));
    } finally {
      // destroy runs in finally, so a failed assertion still shuts the applet down.
      msa.destroy();
    }
  }
}

package com.brilevel.token.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** Programs that speak commands this version's cards do not have; they run up to that command. */
public class OlderProtocolProgramsTest {

  /** The MTKN has no INS 38: the first recovery step gets no data. */
  @Test
  public void softwareRecoveryStopsAtTheMtknRecoverCommand() throws Exception {
    File dir = ProgramRun.workDir("SimMTKN", "SimDRTKN");
    java.nio.file.Files.write(new File(dir, "encmk.out").toPath(), new byte[128]);
    ProgramRun.run(dir, "user\nMTKNMTKN\n", ManagementClientApplet.class, "-load", "-target", "SimMTKN");
    ProgramRun r = ProgramRun.run(dir, "user\nMTKNMTKN\n", SoftwareDataRecoveryApplet.class,
        "-mtkn", "SimMTKN", "-drtkn", "SimDRTKN");
    assertTrue(r.out, r.out.contains("correct...") && r.out.contains("bad status on recover mk"));
    assertTrue(r.out, r.out.contains("SWITCH TO DRTKN!"));
  }

  /** The recovery uses no ITKN, so a reader name that is not there does not stop it. */
  @Test
  public void softwareRecoveryNeedsNoItknReader() throws Exception {
    File dir = ProgramRun.workDir();
    ProgramRun r = ProgramRun.run(dir, "", SoftwareDataRecoveryApplet.class,
        "-itkn", "NoSuchReader", "-mtkn", "SimMTKN", "-drtkn", "SimDRTKN");
    assertTrue(r.out, r.out.contains("no ITKN terminal NoSuchReader") && r.out.contains("MTKN - "));
  }

  /** The DRTKN has no INS 20: there is no initialize update to send to the ITKN host. */
  @Test
  public void dataRecoveryStopsAtTheDrtknInitUpdate() throws Exception {
    File dir = ProgramRun.workDir("SimDRTKN");
    ProgramRun r = ProgramRun.run(dir, "drcard\nDRTKN\n", DataRecoveryApplet.class, "-load", "-target", "SimDRTKN",
        "-iport", System.getProperty("cardsim.itkn.port"));
    assertEquals(r.out, 255, r.exit);
    assertTrue(r.out, r.out.contains("correct...") && r.out.contains("bad status on init update"));
  }
}

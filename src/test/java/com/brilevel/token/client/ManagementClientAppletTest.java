package com.brilevel.token.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class ManagementClientAppletTest {

  /** A wrong password and an unknown user are refused (SW 9001, 9002) and the login is asked again. */
  @Test
  public void refusesWrongLoginsUntilTheRightOne() throws Exception {
    File dir = ProgramRun.workDir("Simulator");
    ProgramRun r = ProgramRun.run(dir, "user\nwrong\nnobody\nMTKNMTKN\nuser\nMTKNMTKN\n",
        ManagementClientApplet.class, "-load");
    assertEquals(r.out, 0, r.exit);
    int bad = r.out.indexOf("Incorrect Password");
    int unknown = r.out.indexOf("Unknown user");
    int ok = r.out.indexOf("correct...");
    assertTrue(r.out, bad > 0 && unknown > bad && ok > unknown);
  }

  /** Input that ends before a login succeeds ends the program. */
  @Test
  public void endOfInputEndsTheProgram() throws Exception {
    File dir = ProgramRun.workDir("Simulator");
    ProgramRun r = ProgramRun.run(dir, "user\nwrong\n", ManagementClientApplet.class, "-load");
    assertEquals(r.out, 255, r.exit);
    assertTrue(r.out, r.out.contains("Incorrect Password"));
  }

  /** A terminal that the reader does not have ends the run with a message. */
  @Test
  public void unknownTerminalEndsTheRun() throws Exception {
    File dir = ProgramRun.workDir();
    ProgramRun r = ProgramRun.run(dir, "", ManagementClientApplet.class, "-target", "NoSuchReader");
    assertEquals(r.out, 255, r.exit);
    assertTrue(r.out, r.out.contains("no terminal named NoSuchReader") && !r.out.contains("Exception"));
  }
}

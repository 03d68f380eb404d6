package com.brilevel.token.client;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cardsim.ReaderServer;

/**
 * Runs a program of this package as a user does: in a JVM of its own (the programs end with
 * System.exit), in a working directory that holds the Brilevel key files made by Signer -genkey,
 * against the card reader started in the test JVM.
 */
class ProgramRun {
  final int exit;
  final String out;

  private ProgramRun(int exit, String out) {
    this.exit = exit;
    this.out = out;
  }

  /** A fresh working directory with brilevel_enc.pub/.priv; the reader is started, the given terminals get empty cards. */
  static File workDir(String... freshTerminals) throws Exception {
    ReaderServer.start();
    for (String t : freshTerminals) {
      ReaderServer.reset(t);
    }
    File dir = Files.createTempDirectory("client").toFile();
    ProgramRun r = run(dir, "", Signer.class, "-genkey", "-keyfile", "brilevel");
    if (!new File(dir, "brilevel_enc.priv").exists()) {
      throw new IllegalStateException("no key files: " + r.out);
    }
    return dir;
  }

  static ProgramRun run(File dir, String stdin, Class<?> main, String... args) throws Exception {
    String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    List<String> cmd = new ArrayList<String>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Djava.awt.headless=false",
        "-Djava.security.properties=" + new File("cryptix.security").getAbsolutePath(),
        "-Dcardsim.port=" + System.getProperty("cardsim.port"),
        "-Dcardsim.itkn.port=" + System.getProperty("cardsim.itkn.port"),
        "-cp", cp, main.getName()));
    cmd.addAll(Arrays.asList(args));
    File log = File.createTempFile("run", ".log", dir);
    Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
        .redirectOutput(log).start();
    OutputStream in = p.getOutputStream();
    in.write(stdin.getBytes(StandardCharsets.UTF_8));
    in.close();
    if (!p.waitFor(300, TimeUnit.SECONDS)) {
      p.destroyForcibly();
    }
    String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    return new ProgramRun(p.isAlive() ? -999 : p.exitValue(), out);
  }
}

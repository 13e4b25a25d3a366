/*
 * Starts jbcd as a separate java process of the running JDK with this test's class path and writes
 * a command script to its standard input. It then checks the exit code and the combined output
 * gathered in a temporary file.
 */
package edu.valvatra.ccs.jbcd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts jbcd as a user does, in a child JVM with commands on its standard input.
 */
public class JBCDStartTest {
  private String output;

  private int run(String commands, String... args) throws Exception {
    // These flags turn off bytecode verification in the child for classes loaded from the class
    // path.
    List<String> command = new ArrayList<>(Arrays.asList(
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-XX:+UnlockDiagnosticVMOptions", "-XX:-BytecodeVerificationRemote",
        "-cp", System.getProperty("java.class.path"), "jbcd"));
    command.addAll(Arrays.asList(args));
    // Output goes to a file, so the child never blocks on a full pipe while this test waits.
    File log = File.createTempFile("jbcd", ".out");
    log.deleteOnExit();
    Process process = new ProcessBuilder(command).redirectErrorStream(true)
        .redirectOutput(log).start();
    try (OutputStream stdin = process.getOutputStream()) {
      stdin.write(commands.getBytes());
    }
    // A child still running after 30 seconds is killed, and the test fails before it asks for the
    // exit value.
    boolean ended = process.waitFor(30, TimeUnit.SECONDS);
    process.destroyForcibly();
    output = new String(Files.readAllBytes(log.toPath()));
    assertTrue("jbcd did not end: " + output, ended);
    return process.exitValue();
  }

  @Test
  public void stopsAtFirstInstructionAnswersAndRunsToTheEnd() throws Exception {
    // With two arguments, n is 2, so value is 2 * 2 + 3 = 7.
    assertEquals(output, 0, run("step\nhelp\nnosuchcommand\ncont\n", "sample.Straight", "a", "b"));
    assertTrue(output, output.startsWith("0:    aload_0\njbcd> 1:    arraylength\njbcd> "));
    assertTrue(output, output.contains(TextUI.HELP_MESSAGE));
    assertTrue(output, output.contains("Command not recognized"));
    assertTrue(output, output.contains("value 7\n"));
  }

  @Test
  public void withoutArgumentsPrintsUsage() throws Exception {
    assertEquals(output, 1, run(""));
    assertEquals(JBCD.USAGE_MESSAGE + "\n", output);
  }
}

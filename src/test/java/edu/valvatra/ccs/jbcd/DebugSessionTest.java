/*
 * Runs sample programs under the debugger inside this JVM, with a script of commands, one per
 * line, as standard input, and captures all that is printed. Each test then matches the transcript
 * against a regular expression or exact text. The transcript mixes jbcd> prompts, the instructions
 * shown and the program's own output, so each expected string follows the order of commands in its
 * script.
 */
package edu.valvatra.ccs.jbcd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Debugs sample programs in this JVM through JBCD.runInstrumented, with commands on System.in.
 */
public class DebugSessionTest {
  /**
   * Replaces System.in and System.out only for this one call and restores both in finally, so a
   * failing run still leaves the real streams for later tests.
   */
  private static String debug(String commands, String classname, String... args)
      throws Throwable {
    InputStream in = System.in;
    PrintStream out = System.out;
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try {
      System.setIn(new ByteArrayInputStream(commands.getBytes()));
      System.setOut(new PrintStream(output, true));
      JBCD.runInstrumented(classname, args);
    } finally {
      System.setIn(in);
      System.setOut(out);
    }
    return output.toString();
  }

  /**
   * Uses find, so the pattern may match anywhere in the transcript.
   */
  private static void assertFinds(String regex, String output) {
    assertTrue(output, Pattern.compile(regex).matcher(output).find());
  }

  @Test
  public void stepOutOfACallReturnsToTheCallerAfterTheInvoke() throws Throwable {
    // The arguments have lengths 5 and 5, so show gets 10. Since 10 > 10 is false, if_icmple jumps
    // to 18, the return, and the next step stops at the new just after the invoke in main.
    String output = debug("break sample.Calls.show(int):0\ncont\nstep\nstep\nstep\nstep\ncont\n",
        "sample.Calls", "hello", "world");
    assertFinds("jbcd> 0: +iload_0\njbcd> 1: +bipush\t+10\njbcd> 3: +if_icmple\t+#18\n"
        + "jbcd> 18: +return\njbcd> \\d+: +new\t+<sample.Calls\\$Square>", output);
    assertTrue(output, output.endsWith("jbcd> area 100\n"));
  }

  @Test(timeout = 10000)
  public void stopInAnOverloadShowsAndListsItsOwnCode() throws Throwable {
    String output = debug("break sample.Overloads.add(java.lang.String):0\ncont\nlist\ncont\n",
        "sample.Overloads");
    // After list come the shown line and nine lines of the String overload; the program then
    // prints 4 + 5 + 2 = 11.
    assertFinds("jbcd> 0: +aload_1\njbcd> 0: +aload_1\n1: +invokevirtual\t+java.lang.String.length"
        + "[^\n]*\n(\\d+: [^\n]*\n){8}jbcd> 11\n$", output);
  }

  @Test
  public void breakpointWithoutOffsetStopsAtTheMethodStart() throws Throwable {
    String output = debug("break sample.Loop.greet(int)\ncont\nclear\ncont\n", "sample.Loop");
    assertFinds("jbcd> jbcd> 0: +getstatic\t+java.lang.System.out", output);
  }

  @Test
  public void clearRemovesTheListedIdsAndTheOffsetsOfRunningFrames() throws Throwable {
    // Spare conts let the program end if a cleared breakpoint stops it again.
    String output = debug("break sample.Loop.greet(int):100\nbreak sample.Loop.greet(int):200\n"
        + "break sample.Loop.greet(int):300\nclear 0 1\n"
        + "break sample.Loop.main(java.lang.String[]):7\ncont\nbreak\nclear\ncont\ncont\ncont\n",
        "sample.Loop");
    // After clear 0 1, the listing numbers the two remaining breakpoints from 0. After the bare
    // clear, the loop runs to its end without stopping again.
    assertEquals("0:    iconst_0\njbcd> jbcd> jbcd> jbcd> jbcd> jbcd> 7:    iload_1\njbcd> "
        + "[0] Breakpoint: sample.Loop.greet(int):300\n"
        + "[1] Breakpoint: sample.Loop.main(java.lang.String[]):7\njbcd> jbcd> "
        + "hi 0\nhi 1\nhi 2\ndone\n", output);
  }

  @Test
  public void mistypedBreakOrClearIsReportedAndDebuggingGoesOn() throws Throwable {
    String output = debug("break foo\nbreak sample.Loop.greet(int):x\nbreak:5\nclear 7\ncont\n",
        "sample.Loop");
    // Each bad command gets one message line, and the program then runs on.
    assertFinds("jbcd> Illegal input\njbcd> For input string: \"x\"\njbcd> [^\n]*5[^\n]*\n"
        + "jbcd> [^\n]*7[^\n]*\njbcd> hi 0\n", output);
    assertTrue(output, output.endsWith("done\n"));
  }
}

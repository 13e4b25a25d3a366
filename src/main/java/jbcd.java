import edu.valvatra.ccs.jbcd.JBCD;

/**
 * JBCD -- Java ByteCode Debugger
 *
 * JBCD is the command line entry point to the Java ByteCode Debugger.
 */

public class jbcd {
  /**
   * Hands every argument unchanged to the debugger; the first names the class whose main is run.
   */
  public static void main(String args[]) {
    JBCD.main(args);
  }
}

/*
 * Callbacks the runtime makes on method entry, exit and each hooked instruction.
 */
package edu.valvatra.ccs.jbcd;

public interface DebuggerUI {
  public void methodStart(String classname, String name, String signature);
  public void methodEnd(String classname, String name, String signature);
  public void statement(int index,
			String classname,
			String name,
			String signature,
			boolean breakpoint);

}

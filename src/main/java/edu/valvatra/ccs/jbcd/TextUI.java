/*
 * Console debugger UI that pauses at an instruction when stepping is on or the runtime flags a
 * breakpoint. While paused, it reads commands from standard input until one resumes the program.
 * step and next set the step flag, so the next statement callback pauses again; cont leaves it
 * cleared, so only breakpoints pause. Breakpoint commands act on JBCDRuntime's static list, and
 * listings disassemble the current method with BCEL's Utility.codeToString.
 */
package edu.valvatra.ccs.jbcd;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.bcel.classfile.Utility;

public class TextUI implements DebuggerUI
{
  protected static final String HELP_MESSAGE =
    "step                                Advance one instruction, into method calls.\n"
    + "cont                                Continue execution.\n"
    + "break                               List break points.\n"
    + "break aClass.aMethod(args):index    Add a breakpoint.\n"
    + "clear                               Clear all break points.\n"
    + "clear a b c ...                     Clear specified breakpoints.\n"
    + "list                                List code around the current instruction.\n"
    + "quit, exit                          Exit JBCD.\n"
    + "help, ?                             Print this message.\n";

  /**
   * Starts true, so execution pauses at the first hooked instruction.
   */
  protected boolean stepFlag = true;

  /**
   * One reader for the whole session, so input it has buffered is not lost between stops.
   */
  protected BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

  public void methodStart(String classname, String name, String signature) {}
  
  public void methodEnd(String classname, String name, String signature) {}

  public void statement(int index,
			String classname,
			String name,
			String signature,
			boolean breakpoint)
  {
    if (stepFlag || breakpoint) {
      // Cleared before the loop; step sets it again to pause at the next instruction.
      stepFlag = false;
      commandLoop();
    }
  }

  public void commandLoop() {

    String input;
    // Only a resuming command sets this back to true, and that also leaves the loop, so the
    // instruction prints once per pause.
    boolean printInstruction = true;
    
    while(true) {
      if (printInstruction)
	printCurrentInstruction();
      System.out.print("jbcd> ");
      System.out.flush();
      try {
	input = in.readLine();
	// At end of input, quit exits the JVM, so the null is never used below.
	if (input != null)
	  input = input.trim();
	else {
	  System.out.println();
	  quit();
	}
	if ("quit".equals(input) || "exit".equals(input))
	  quit();
	else if ("break".equals(input)) {
	  listBreakpoints();
	  printInstruction = false;
	}
	else if (input.startsWith("break")) {
	  addBreakpoint(input);
	  printInstruction = false;
	} else if ("clear".equals(input)) {
	  clearBreakpoints();
	  printInstruction = false;
	} else if (input.startsWith("clear")) {
	  clearBreakpoints(input);
	  printInstruction = false;
	} else if ("cont".equals(input)) {
	  continueProgram();
	  printInstruction = true;
	  // Leaving the loop returns from statement, and the debugged program runs on.
	  break;
	} else if ("step".equals(input)) {
	  step();
	  printInstruction = true;
	  break;
	} else if ("next".equals(input)) {
	  next();
	  printInstruction = true;
	  break;
	} else if ("list".equals(input)) {
	  listCode();
	  printInstruction = false;
	}
	else if ("help".equals(input) || "?".equals(input)) {
	  System.out.println(HELP_MESSAGE);
	  printInstruction = false;
	}	  
	else {
	  System.out.println("Command not recognized");
	  printInstruction = false;
	}
      } catch (IOException e) {
	System.out.println("edu.valvatra.ccs.jbcd.TextUI.commandLoop(): "+e);
      } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
	System.out.println(e.getMessage());
	printInstruction = false;
      }
    }
  }

  public void listBreakpoints() {
    if (JBCDRuntime.getBreakpoints().size() > 0) {
      for (int i=0 ; i < JBCDRuntime.getBreakpoints().size() ; i++) {
	System.out.println("["+i+"] "+ JBCDRuntime.getBreakpoints().elementAt(i));
      }
    }
    else
      System.out.println("No breakpoints set");
  }

  /**
   * Parses "break Class.method(args):offset"; without a class the current class is used, without
   * an offset 0, the method's first instruction, is used.
   */
  public void addBreakpoint(String input) {
    String argString = null;
    int index;
    int colonIndex = input.indexOf(':');
    String signature;
    // check if there's an offset specified
    if (colonIndex >= 0) {
      // A malformed offset throws NumberFormatException, which the command loop reports.
      index = Integer.parseInt(input.substring(colonIndex+1));
      // Takes the text after the "break " prefix up to the colon; for example "break A.m(int):4"
      // gives index 4 and signature "A.m(int)".
      signature = input.substring(("break ").length(), colonIndex);
    }
    else {
      index = 0;
      signature = input.substring(("break ").length());
    }
    
    int startParenIndex = signature.indexOf('(');
    int endParenIndex = signature.indexOf(')');
    // Requires a ")" after a "(" that is not the first character.
    if (endParenIndex > startParenIndex) {
      if (startParenIndex > 0)
	argString = signature.substring(startParenIndex+1, endParenIndex);
      else
	throw new IllegalArgumentException("Illegal input");
    }
    else 
      throw new IllegalArgumentException("Illegal input");

    // Here startParenIndex is always less than the length, so the min is that index.
    String classAndMethod = signature.substring(0, Math.min(startParenIndex, signature.length()));
    // lastIndexOf keeps package dots in the class name, so "p.A.m" gives class "p.A" and method
    // "m".
    int dotIndex = classAndMethod.lastIndexOf('.');
    String className;
    String methodName;
    if (dotIndex > 0) {
      className = classAndMethod.substring(0, dotIndex);
      methodName = classAndMethod.substring(dotIndex+1, startParenIndex);
    }
    else if (dotIndex >= 0)
      throw new IllegalArgumentException("Illegal input");
    else {
      methodName = classAndMethod.substring(0, startParenIndex);
      // With no class named, the class of the paused method is used.
      className = JBCDRuntime.getCurrentClass().getClassName();
    }

    JBCDRuntime.addBreakpoint(new Breakpoint(className, methodName, argString, index));
  }
  
  public void clearBreakpoints() {
    JBCDRuntime.clearBreakpoints();
  }

  /**
   * The ids are those listed by break; they are removed from the highest down, so each removal
   * leaves the lower ids in place.
   */
  public void clearBreakpoints(String input) {
    StringTokenizer tokenizer = new StringTokenizer(input);
    tokenizer.nextToken(); // skip command keyword
    // The set sorts ids in descending order and drops duplicates, so "clear 0 2 2" removes id 2
    // once and then id 0; removing 0 first would have shifted the old id 2 down to 1.
    TreeSet ids = new TreeSet(Collections.reverseOrder());

    while(tokenizer.hasMoreTokens()) {
      String indexString = tokenizer.nextToken();
      try {
	ids.add(Integer.valueOf(indexString));
      } catch (NumberFormatException e) {
	// Bad tokens are reported and skipped, and the valid ids are still removed.
	System.out.println("Not an integer: "+indexString);
      }
    }
    for (Iterator i = ids.iterator() ; i.hasNext() ; )
      JBCDRuntime.removeBreakpoint(((Integer) i.next()).intValue());
  }

  /**
   * Prints only the first line of the disassembly from the current position to the method's end.
   */
  public void printCurrentInstruction() {
    String instructionStr = Utility.codeToString(
			  JBCDRuntime.getCurrentMethod().getCode().getCode(),
			  JBCDRuntime.getCurrentClass().getConstantPool(),
			  JBCDRuntime.getInstructionPosition(),
			  -1);
    int firstLineBrk = instructionStr.indexOf('\n');
    // Without a newline, the whole string is printed.
    System.out.println(instructionStr.substring(0, firstLineBrk >= 0 ? firstLineBrk : instructionStr.length()));
  }

  /**
   * Prints up to ten lines of disassembly, from five instructions before the current one.
   */
  public void listCode() {
    String[] lines = Utility.codeToString(
			  JBCDRuntime.getCurrentMethod().getCode().getCode(),
			  JBCDRuntime.getCurrentClass().getConstantPool(),
			  Math.max(0, JBCDRuntime.getInstructionPosition()-5),
			  -1).split("\n");
    for (int i=0 ; i < Math.min(10, lines.length) ; i++)
      System.out.println(lines[i]);
  }

  /**
   * The step flag was already cleared in statement, so doing nothing resumes the program until the
   * next breakpoint.
   */
  public void continueProgram() {
  }
  public void next() {
	  step();
  }
 
  public void step() {
    stepFlag = true;
  }
  public void quit() {
    // Ends the whole JVM, including the program being debugged.
    System.exit(0);
  }
}

/*
 * Command-line entry that installs the text UI and runs a program's main through an instrumenting
 * class loader. The first argument names the class and the rest become the program's own
 * arguments. Exceptions thrown by the program are unwrapped and rethrown, while runtime exceptions
 * from loading are printed and end the run.
 */
package edu.valvatra.ccs.jbcd;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JBCD {
  public static final String USAGE_MESSAGE = "Usage: java jbcd <program>";

  public static void runInstrumented(String classname,
				     String[] args)
    throws Throwable
  {
    runInstrumented(classname, args, new JBCDInstrumentor());
  }

  public static void runInstrumented(String classname,
				     String[] args,
				     JBCDInstrumentor instrumentor)
    throws Throwable
  {
    try {
      JBCDClassLoader classLoader = new JBCDClassLoader(instrumentor); 
      Class instrumentedClass = classLoader.loadClass(classname);
      // args.getClass() is String[].class, so this finds main(String[]).
      Method m = instrumentedClass.getMethod("main", args.getClass());
      // Wrapping args in an Object[] passes the array as the single argument rather than spreading
      // its elements.
      m.invoke(null, new Object[] { args });
    } catch (RuntimeException e) {
      e.printStackTrace();
      System.err.println("JBCD execution aborted: "+e.getMessage());
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  }

  public static void main(String args[])
  {

    if (args.length < 1) {
      System.out.println(USAGE_MESSAGE);
      System.exit(1);
    }
    
    String classname = args[0];
    
    JBCDRuntime.setUI(new TextUI());
    
    // For example {"Foo", "a", "b"} becomes {"a", "b"}.
    String[] cargs = new String[args.length-1];
    for (int i=1 ; i < args.length ; i++) {
      cargs[i-1] = args[i];
    }
    
    try {
      runInstrumented(classname, cargs);
    } catch (Throwable t) {
      System.out.println("JBCD Exception occured!");
      t.printStackTrace();
    }
  }
}

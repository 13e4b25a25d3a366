/*
 * Loads classes by parsing their class files from a BCEL class path, instrumenting them and
 * defining the resulting bytes. Names under "java." go to the system loader instead. Each
 * instrumented class is cached so it is transformed once per loader, and its parsed form is
 * registered with the BCEL Repository, where the runtime looks up method code. Load errors are
 * printed and end in ClassNotFoundException.
 */
package edu.valvatra.ccs.jbcd;

import java.io.IOException;
import java.util.Hashtable;

import org.apache.bcel.Repository;
import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.util.ClassPath;

public class JBCDClassLoader extends java.lang.ClassLoader {
    protected JBCDInstrumentor instrumentor;
    protected Hashtable classes;
    
    /**
     * Static, so it is shared by every instance of this loader.
     */
    public static ClassPath classpath =
    new ClassPath();

    public JBCDClassLoader() {
        super();
        instrumentor = new JBCDInstrumentor();
        classes = new Hashtable();
    }

    public JBCDClassLoader(JBCDInstrumentor instrumentor) {
        super();
        this.instrumentor = instrumentor;
        classes = new Hashtable();
    }

    protected synchronized Class loadClass(String name, boolean resolve)
    throws ClassNotFoundException, RuntimeException {
        Class cl = (Class)(classes.get(name));
        JavaClass javaclass = null;
        byte[] classBytes = null;
        
        if (cl == null) {
            try {
                // The JVM refuses to define classes in java.* packages from a user loader, so
                // those are delegated.
                if (!name.startsWith("java.")) {
                    javaclass =
                    new ClassParser(classpath.getInputStream(name), name).parse();
                    try {
                        classBytes = instrumentor.instrumentClass(javaclass);
                    } catch (InstrumentationException e) {
                        // loadClass cannot throw the checked InstrumentationException, so it is
                        // wrapped; JBCD.runInstrumented catches runtime exceptions and aborts the
                        // run.
                        throw new RuntimeException(e.getMessage());
                    }
                    cl = defineClass(name, classBytes, 0, classBytes.length);
                    //!Maybe the instrumentor could call Repository.addClass?
                    Repository.addClass(javaclass);
                } else
                    cl = findSystemClass(name);
            } catch (IOException e) {
                System.err.println("Error: Unable to load class "+name+": "+e);
            } catch (ClassFormatError e) {
                System.err.println("Error: Invalid class "+name+": "+e);
            } catch (ClassNotFoundException e) {
                System.err.println("Error: Cannot find class "+name+": "+e);
            }
            // Only classes this loader defined are cached; system classes are looked up again each
            // time.
            if (cl != null) {
                if (javaclass != null) {
                    classes.put(name, cl);
                    Repository.addClass(javaclass);
                }
            }
        }
        
        if (cl != null)
            return cl;

        // Reached when any of the errors above was printed and no class was obtained.
        throw new ClassNotFoundException(name);
    }

    protected boolean loadClass_Precondition(String name, boolean resolve) {
        return (name != null);
    }

    protected boolean _Invariant() {
        return (classes != null);
    }
}

/*
 * Instruments a parsed class by running it through a chain of statement, method-start and
 * method-end hook transformations and returns the resulting bytes. Classes in the JBCD and BCEL
 * packages are returned untransformed, so the debugger's own runtime is not hooked.
 */
package edu.valvatra.ccs.jbcd;

import edu.valvatra.ccs.jbcd.transformation.AbortTransformationException;
import edu.valvatra.ccs.jbcd.transformation.ClassTransformer;
import edu.valvatra.ccs.jbcd.transformation.MethodEndHookTransformation;
import edu.valvatra.ccs.jbcd.transformation.MethodStartHookTransformation;
import edu.valvatra.ccs.jbcd.transformation.StatementHookTransformation;

import org.apache.bcel.classfile.JavaClass;

public class JBCDInstrumentor {
  protected ClassTransformer transformer;

  public JBCDInstrumentor() {
    transformer = new ClassTransformer();

    transformer.append(new StatementHookTransformation());
    transformer.append(new MethodStartHookTransformation());
    transformer.append(new MethodEndHookTransformation());
  }

  public byte[] instrumentClass(JavaClass javaclass)
    throws InstrumentationException
  {
    // Do not instrument JBCD Runtime or BCEL classes.
    if (!javaclass.getClassName().startsWith("edu.valvatra.ccs.jbcd.")
        && !javaclass.getClassName().startsWith("org.apache.bcel.")) {
      try {
        // The bytes are then taken from the same javaclass, so the transformation must take effect
        // on that object.
        transformer.transform(javaclass);
      } catch (AbortTransformationException e) {
        // Converted to the checked exception, which the class loader in turn wraps in a
        // RuntimeException.
        throw new InstrumentationException(e.getMessage());
      }
    }

    return javaclass.getBytes();
  }

  protected boolean instrumentClass_Precondition(JavaClass javaclass) {
    return (javaclass != null);
  }
}

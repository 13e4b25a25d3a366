package edu.valvatra.ccs.jbcd.transformation;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

import edu.valvatra.ccs.jbcd.JBCDRuntime;

/**
 * Adds in method start logging hooks.
 */

public class MethodStartHookTransformation extends Transformation
{
   public boolean acceptClass()
   {
      return true;
   }

   /**
    * Runs on every method, including static ones and constructors.
    */
   public void transformMethod( MethodGen mg )
   {
      // get the instruction list
      InstructionList il = mg.getInstructionList();

      // create a new header list and populate
      InstructionList header = new InstructionList();

      // put on the class name with push instructions
      header.append( new PUSH( transformer.getConstantPoolGen(),
         mg.getClassName() ) );

      // next, insert a method name
      header.append( new PUSH( transformer.getConstantPoolGen(),
         mg.getName() ) );

      // and then the method signature
      header.append( new PUSH( transformer.getConstantPoolGen(),
         mg.getSignature() ) );

      // create a static call to the runtime
      header.append( transformer.getInstructionFactory().
         createInvoke( JBCDRuntime.class.getName(), "methodStart", Type.VOID,
         new Type[]{Type.STRING, Type.STRING, Type.STRING},
         Constants.INVOKESTATIC ) );

      // finally stick the header in the beginning of the method so that it is
      // executed first -- ie it is attached to the start of the instruction list
      // before any instructions that are already numbered
      il.insert( header);
   }

   // there are no changes required for the class
   public void transformClass()
   {}
}

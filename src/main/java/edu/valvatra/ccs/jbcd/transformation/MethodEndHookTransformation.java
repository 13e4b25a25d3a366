package edu.valvatra.ccs.jbcd.transformation;

import java.util.Iterator;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;
import org.apache.bcel.util.InstructionFinder;

import edu.valvatra.ccs.jbcd.JBCDRuntime;

/**
 * Adds in method end logging hooks before every return instruction.
 * Exits caused by thrown exceptions are not hooked.
 */

public class MethodEndHookTransformation extends Transformation
{
   public boolean acceptClass()
   {
      return true;
   }

   /**
    * Matches every return instruction, so a method with several returns gets one hook per return;
    * exits through a throw get none.
    */
   public void transformMethod( MethodGen mg )
   {
      // get the instruction list and construct a finder
      InstructionList il = mg.getInstructionList();
      InstructionFinder f = new InstructionFinder( il );
      InstructionHandle[] match = null;
      Iterator i;
      String pat = "ReturnInstruction";

      // loop through every match
      for ( i = f.search( pat ); i.hasNext(); )
      {
         // get a match entry
         match = (InstructionHandle[]) i.next();

         // insert a static call to the runtime right before the return
         il.insert( match[ 0 ], transformer.getInstructionFactory().createInvoke(
            JBCDRuntime.class.getName(),
            "methodEnd", Type.VOID, Type.NO_ARGS, Constants.INVOKESTATIC ) );
      }
   }

   // there are no changes required for the class
   public void transformClass()
   {}
}

package edu.valvatra.ccs.jbcd.transformation;

import java.util.Iterator;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;

import edu.valvatra.ccs.jbcd.JBCDRuntime;

public class StatementHookTransformation extends Transformation
{
   public boolean acceptClass()
   {
      return true;
   }

   /**
    * Adds a no-argument static call before each original instruction, so code size roughly grows
    * by one invoke per instruction.
    */
   public void transformMethod( MethodGen mg )
   {
      // get the instruction list
      InstructionList il = mg.getInstructionList();
      // The iterator is made before any inserts; each inserted call goes ahead of the current
      // handle, so the loop only visits original instructions.
      Iterator iter = il.iterator();

      // the hook is called once for every instruction


      // loop through the instruction list
      while (iter.hasNext())
      {
         // get a handle to the instruction
         InstructionHandle ih = (InstructionHandle)iter.next();

         // insert a new instruction right before the old one

         il.insert( ih, transformer.getInstructionFactory().
            createInvoke( JBCDRuntime.class.getName(), "statement", Type.VOID,
            new Type[]{}, Constants.INVOKESTATIC ) );
      }

   }

   // there are no changes required for the class
   public void transformClass()
   {}

}

package edu.valvatra.ccs.jbcd.transformation;

import java.util.Iterator;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

import edu.valvatra.ccs.jbcd.JBCDRuntime;

public class StatementHookTransformation extends Transformation
{
   public boolean acceptClass()
   {
      return true;
   }

   /**
    * Adds a static call before each original instruction that passes its original byte offset and
    * its position (count of original instructions before it); branches that targeted the
    * instruction are redirected to its hook, so a jump runs the hook too.
    */
   public void transformMethod( MethodGen mg )
   {
      // get the instruction list
      InstructionList il = mg.getInstructionList();
      // The iterator is made before any inserts; each inserted call goes ahead of the current
      // handle, so the loop only visits original instructions.
      Iterator iter = il.iterator();

      // the hook is called once for every instruction
      int position = 0;

      // loop through the instruction list
      while (iter.hasNext())
      {
         // get a handle to the instruction
         InstructionHandle ih = (InstructionHandle)iter.next();

         // push the original offset and position, then call the runtime
         InstructionList hook = new InstructionList();
         hook.append( new PUSH( transformer.getConstantPoolGen(), ih.getPosition() ) );
         hook.append( new PUSH( transformer.getConstantPoolGen(), position++ ) );
         hook.append( transformer.getInstructionFactory().
            createInvoke( JBCDRuntime.class.getName(), "statement", Type.VOID,
            new Type[]{Type.INT, Type.INT}, Constants.INVOKESTATIC ) );

         // insert the hook right before the old instruction and send jumps to it
         il.redirectBranches( ih, il.insert( ih, hook ) );
      }

   }

   // there are no changes required for the class
   public void transformClass()
   {}

}

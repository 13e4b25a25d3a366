package edu.valvatra.ccs.jbcd.transformation;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.MethodGen;

public class ClassTransformer
{
   /**
    * the currently loaded class
    */
   protected JavaClass currentClass;

   /**
    * A constant pool generator
    */
   protected ConstantPoolGen constantPoolGen;

   /**
    * a set of methods and their data
    */
   protected MethodSet methodSet;

   /**
    * shared information between transforms
    */
   protected Hashtable sharedInfo;

   /**
    * a set of transforms to apply
    */
   protected LinkedList transforms = new LinkedList();

   /**
    * The instruction factory
    */
   protected InstructionFactory instructionFactory;

   public ClassTransformer()
   {
      sharedInfo = new Hashtable();
      // The factory starts without a pool; transform() attaches the per-class pool before any
      // transformation runs.
      instructionFactory = new InstructionFactory( (ConstantPoolGen) null );
   }

   /**
    * Invokes all transforms on a class.
    */
   public void transform( JavaClass javaclass ) throws
      AbortTransformationException
   {
      currentClass = javaclass;
      // All generated constants go into this generator, which is written back to the class at the
      // end.
      constantPoolGen = new ConstantPoolGen( javaclass.getConstantPool() );
      // Shared info is per class, so entries left by the previous class are dropped here.
      sharedInfo.clear();
      instructionFactory.setConstantPool( constantPoolGen );

      // pull out all the methods
      Method[] methods = javaclass.getMethods();
      methodSet = new MethodSet();

      {
         for ( int j = 0; j < methods.length; j++ )
         {
            // Every method is wrapped once up front, so transformations edit these shared
            // generators rather than the class's own methods.
            methodSet.putMethod( new MethodGen( methods[ j ], currentClass.getClassName(),
               constantPoolGen ) );
         }
      }

      // call the transform visitors if they are applicable
      for ( Iterator i = transforms.iterator(); i.hasNext(); )
      {
         Transformation currentTransform = (Transformation) i.next();
         // Transformations run in list order, each seeing the edits of the ones before; an
         // AbortTransformationException leaves the class unchanged because the write-back below is
         // skipped.
         currentTransform.transform();
      }

      // recompute max stack and max locals and build the final methods
      {
         MethodGen[] newMethods = methodSet.toArray();
         methods = new Method[ newMethods.length ];

         for ( int j = 0; j < methods.length; j++ )
         {
            // Inserted hooks change stack depth and code length, so limits are recomputed before
            // building each method.
            newMethods[ j ].setMaxStack();
            newMethods[ j ].setMaxLocals();
            newMethods[ j ].removeNOPs();
            // Methods come out in the set's hash order, not the class's original order.
            methods[ j ] = newMethods[ j ].getMethod();
         }
      }

      // write the new code back to the class object
      javaclass.setMethods( methods );

      // don't forget to fix the constant pool while we're at it
      javaclass.setConstantPool( constantPoolGen.getFinalConstantPool() );
   }

   protected boolean transform_Precondition( JavaClass javaclass )
   {
      return javaclass != null;
   }

   /**
    * Inserts a transform to the front of the list (it will be executed first)
    */
   public void insert( Transformation t )
   {
      // Each transformation is bound to this transformer, so it can reach the current class, pool
      // and method set.
      t.setTransformer( this );
      transforms.addFirst( t );
   }

   protected boolean insert_Precondition( Transformation t )
   {
      return t != null;
   }

   protected boolean insert_Postcondition( Transformation t, Void result )
   {
      return transforms.contains( t ) && transforms.getFirst() == t;
   }

   /**
    * Appends a transform to the back of the list (it will be executed last)
    */
   public void append( Transformation t )
   {
      t.setTransformer( this );
      transforms.addLast( t );
   }

   protected boolean append_Precondition( Transformation t )
   {
      return t != null;
   }

   protected boolean append_Postcondition( Transformation t, Void result )
   {
      return transforms.contains( t ) && transforms.getLast() == t;
   }

   /**
    * Returns the number of transforms to be run
    */
   public int size()
   {
      return transforms.size();
   }

   protected boolean size_Postcondition( int result )
   {
      return result >= 0;
   }

   /**
    * Returns the currently loaded class
    */
   public JavaClass getCurrentClass()
   {
      return currentClass;
   }

   /**
    * Gets the constant pool generator
    */
   public ConstantPoolGen getConstantPoolGen()
   {
      return constantPoolGen;
   }

   /**
    * Gets a set of methods and their metadata
    */
   public MethodSet getMethodSet()
   {
      return methodSet;
   }

   /**
    * A hashtable containing useful data in a shared state between transforms.
    */
   public Hashtable getSharedInfo()
   {
      return sharedInfo;
   }

   /**
    * Returns the instruction factory
    */
   public InstructionFactory getInstructionFactory()
   {
      return instructionFactory;
   }

   protected boolean getInstructionFactory_Postcondition(
      InstructionFactory result )
   {
      return result != null;
   }

   /**
    * Sets the instruction factory
    */
   public void setInstructionFactory( InstructionFactory factory )
   {
      instructionFactory = factory;
   }

   protected boolean setInstructionFactory_Precondition(
      InstructionFactory factory )
   {
      return factory != null;
   }

   protected boolean setInstructionFactory_Postcondition(
      InstructionFactory factory )
   {
      return getInstructionFactory() == factory;
   }

   protected boolean _Invariant()
   {
      // The constructor sets all three, and only setInstructionFactory can replace the factory.
      return transforms != null && getSharedInfo() != null &&
         getInstructionFactory() != null;
   }
}

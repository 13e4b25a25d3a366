package edu.valvatra.ccs.jbcd.transformation;

import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.MethodGen;

/**
 * Base class for all transformers.
 */
public abstract class Transformation
{
	/**
	 * the transformer that the transformation belongs to
	 */
	protected ClassTransformer transformer;

   /**
    * Calls all the transformers on methods, meant to be called by
    * classTransformer
    */
 	public void transform() throws AbortTransformationException
 	{
 		// each subclass decides whether a class should be accepted or not

 		if ( acceptClass() )
 		{
 			// Class-level work runs before any method is touched, so per-method code can rely on
 			// its results.
 			transformClass();

	 		// transform every method by finding them in the method hashtable
			// by name and signature

	 		Method[] methods = transformer.getCurrentClass().getMethods();
			// Walks the class's original method list, so methods added to the set by
			// transformClass are not visited; removed ones and those without code (abstract or
			// native) are skipped through the null checks.
			for ( int i = 0; i < methods.length; i++ )
	 		{
	 			// find the method in the transformer hash table
         	MethodGen mg = transformer.getMethodSet().getMethod(
         		methods[ i ].getName(), methods[ i ].getSignature() );
	 			if ( mg != null && mg.getInstructionList() != null )
	 			{
	 				// call the transformer on the method
	 				transformMethod( mg );
	 			}
	 		}
	 	}
 	}

   protected boolean transform_Precondition()
   {
      return transformer != null && transformer.getCurrentClass() != null &&
         transformer.getMethodSet() != null;
   }


   /**
    * Returns true if the class should be accepted (and therefore possibly
    * instrumented) for this type of transform
    */
   protected abstract boolean acceptClass();

   protected boolean acceptClass_Precondition()
   {
      return transformer != null && transformer.getCurrentClass() != null;
   }

	/**
	 * Does any housekeeping required at the class level.
	 */
   protected abstract void transformClass() throws
      AbortTransformationException;

   protected boolean transformClass_Precondition()
   {
      // Calls acceptClass(), so this check only holds for a class the transformation accepts.
      return transformer != null && transformer.getCurrentClass() != null &&
         acceptClass() && transformer.getConstantPoolGen() != null &&
         transformer.getMethodSet() != null &&
         transformer.getSharedInfo() != null;
   }

	/**
	 * Does any housekeeping for a method.  If the transformation is not
	 * applicable to that particular method, it should be ignored.
	 */
   protected abstract void transformMethod( MethodGen mg ) throws
      AbortTransformationException;

   protected boolean transformMethod_Precondition( MethodGen mg )
   {
      return transformer != null && transformer.getCurrentClass() != null &&
         acceptClass() && transformer.getConstantPoolGen() != null &&
         transformer.getMethodSet() != null &&
         transformer.getSharedInfo() != null && mg != null;
   }

   public void setTransformer( ClassTransformer classTransformer )
   {
      transformer = classTransformer;
   }

   protected boolean setTransformer_Precondition(
      ClassTransformer classTransformer )
   {
      return classTransformer != null;
   }

   protected boolean setTransformer_Postcondition(
      ClassTransformer classTransformer, Void result )
   {
      return getTransformer() == classTransformer;
   }

   /**
    * Returns the transformer that owns this transformation
    */
   public ClassTransformer getTransformer()
   {
      return transformer;
   }

   protected boolean getTransformer_Postcondition( ClassTransformer result )
   {
      return result == transformer;
   }

}

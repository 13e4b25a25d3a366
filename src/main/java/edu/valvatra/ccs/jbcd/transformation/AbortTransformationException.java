/*
 * Checked exception that transformation steps declare so they can abort a class transform,
 * carrying only a message.
 */
package edu.valvatra.ccs.jbcd.transformation;

public class AbortTransformationException extends Exception
{
   public AbortTransformationException( String message )
   {
      super( message );
   }
};

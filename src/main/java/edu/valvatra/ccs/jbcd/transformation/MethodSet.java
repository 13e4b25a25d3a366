package edu.valvatra.ccs.jbcd.transformation;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.bcel.generic.MethodGen;

/**
 * Keys are name plus signature, so overloads stay distinct and putting the same method again
 * replaces it.
 */
public class MethodSet
{
   protected Hashtable methods; // invariant that this is not null

   public MethodSet()
   {
      methods = new Hashtable();
   }

   protected boolean MethodSet_Postcondition( Void result )
   {
      return methods.isEmpty();
   }

   /**
    * Adds or updates a method in the hash table
    */

   public void putMethod( MethodGen mg )
   {
      // For example "run" with "()V" is keyed as "run()V".
      methods.put( mg.getName() + mg.getSignature(), mg );
   }

   protected boolean putMethod_Precondition( MethodGen mg )
   {
      return mg != null;
   }

   protected boolean putMethod_Postcondition( MethodGen mg, Void result )
   {
      return true;
   }

   /**
    * Fetches a method from the table
    */

   public MethodGen getMethod( String name, String signature )
   {
      // Returns null when no method with this name and signature was stored, including after
      // removeMethod.
      return (MethodGen)methods.get( name + signature );
   }

   protected boolean getMethod_Precondition( String name, String signature )
   {
      return name != null && signature != null;
   }

   /**
    * Removes any matching entry from the table with the name and signature
    */

   public void removeMethod( String name, String signature )
   {
      methods.remove( name + signature );
   }

   protected boolean removeMethod_Precondition( String name, String signature )
   {
      return name != null && signature != null;
   }

   protected boolean removeMethod_Postcondition( String name, String signature,
      Void result )
   {
      return getMethod( name, signature ) == null;
   }

   /**
    * Returns the number of methods in the hash table.
    */

   public int size()
   {
      return methods.size();
   }

   /**
    * Returns the method array
    */
   public MethodGen[] toArray()
   {
      // Relies on size() matching the enumeration count, which holds since nothing else touches
      // the table during the copy.
      MethodGen[] result = new MethodGen[ size() ];
      {
         int i = 0;

         for ( Enumeration elements = methods.elements();
            elements.hasMoreElements(); i++ )
         {
            result[ i ] = (MethodGen)elements.nextElement();
         }
      }

      return result;
   }

   protected boolean toArray_Postcondition( MethodGen[] result )
   {
      return true;
   }

   /**
    * Returns a string representation of the table
    */

   public String toString()
   {
      return methods.toString();
   }

   protected boolean _Invariant()
   {
      return methods != null && size() >= 0;
   }
}

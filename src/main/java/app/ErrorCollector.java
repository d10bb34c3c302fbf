package app;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the warnings and errors of a parse, each with its position.
 */
public class ErrorCollector
{
   /** The collected lines, null until the first one. */
   public List messages;

   public int warnings;
   public int errors;
   public int fatals;


   private void collect( String position, String message )
   {
      if ( messages == null )
         messages = new ArrayList();

      messages.add( position + ": " + message );
   }


   public void warning( String position, String message )
   {
      warnings++;
      collect( position, message );
   }


   public void error( String position, String message )
   {
      errors++;
      collect( position, message );
   }


   public void fatal( String position, String message )
   {
      fatals++;
      collect( position, message );
   }


   /**
    * The collected lines, one a line, or null when there are none.
    */
   public String describe()
   {
      if ( messages == null || messages.isEmpty() )
         return null;

      return String.join( "\n", messages );
   }
}

package app;

/**
 * Writes errors to the standard error stream.
 */
public final class Log
{
   private Log()
   {
   }

   public static void error( String message, Throwable t )
   {
      System.err.println( message );
      if ( t != null )
         t.printStackTrace();
   }
}

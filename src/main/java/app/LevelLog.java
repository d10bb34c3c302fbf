package app;

/**
 * Prints messages up to its level to standard error; level 1 is the most important.
 */
public class LevelLog
{
   private int level;

   public LevelLog( int level )
   {
      this.level = level;
   }

   public void log( int level, String message )
   {
      if ( level <= this.level )
         System.err.println( message );
   }
}

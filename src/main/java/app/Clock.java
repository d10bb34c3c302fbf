package app;

public final class Clock
{
   private Clock()
   {
   }

   /**
    * The time in milliseconds since the epoch.
    */
   public static long now()
   {
      return System.currentTimeMillis();
   }
}

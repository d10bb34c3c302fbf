package app;

/**
 * The time a stream took to read, in milliseconds.
 */
public class StreamTimer
{
   public long elapsed;
   private boolean measured;

   public void stop(long elapsed)
   {
      this.elapsed = elapsed;
      this.measured = true;
   }

   public boolean measured()
   {
      return this.measured;
   }
}

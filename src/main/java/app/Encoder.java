package app;

/**
 * Base of the encoders.
 */
public abstract class Encoder
{
   /**
    * The mode an encoder works in.
    */
   public interface Mode
   {
   }
}

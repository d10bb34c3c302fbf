package arc.function;

/**
 * The text of a function does not compile.
 */
public class ExSyntaxError extends Exception
{
   public ExSyntaxError(String message, Throwable cause)
   {
      super(message, cause);
   }
}

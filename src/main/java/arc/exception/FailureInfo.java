package arc.exception;

/**
 * A failure as shown to the user. A FATAL one is unexpected, so its stack is printed as well.
 */
public class FailureInfo
{
   public enum Severity
   {
      ERROR, FATAL
   }

   public final String message;
   public Severity severity = Severity.ERROR;

   public FailureInfo(String message)
   {
      this.message = message;
   }
}

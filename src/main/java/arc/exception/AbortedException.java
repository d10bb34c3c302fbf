package arc.exception;

/**
 * The user cancelled the operation.
 */
public class AbortedException extends RuntimeException
{
   public AbortedException()
   {
      super( "Aborted" );
   }
}

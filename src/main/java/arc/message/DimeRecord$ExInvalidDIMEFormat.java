package arc.message;

/**
 * A DIME record breaks the format.
 */
public class DimeRecord$ExInvalidDIMEFormat extends Exception
{
   public DimeRecord$ExInvalidDIMEFormat( String message )
   {
      super( message );
   }
}

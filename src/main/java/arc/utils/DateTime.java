package arc.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateTime
{
   private DateTime()
   {
   }

   /**
    * The date as "dd-MMM-yyyy", followed by " HH:mm:ss" when the time is wanted.
    */
   public static String format( Date date, boolean withTime )
   {
      return new SimpleDateFormat( withTime ? "dd-MMM-yyyy HH:mm:ss" : "dd-MMM-yyyy" ).format( date );
   }
}

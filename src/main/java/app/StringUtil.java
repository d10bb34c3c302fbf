package app;

/**
 * Null-safe string checks.
 */
public final class StringUtil
{
   private StringUtil()
   {
   }

   public static boolean isEqual( String a, String b )
   {
      return a == null ? b == null : a.equals( b );
   }

   public static boolean same( String a, String b )
   {
      return isEqual( a, b );
   }

   public static boolean isEmpty( String s )
   {
      return s == null || s.length() == 0;
   }

   public static boolean isNullOrEmpty( String s )
   {
      return isEmpty( s );
   }

   public static boolean isNotEmpty( String s )
   {
      return !isEmpty( s );
   }

   public static boolean hasValue( String s )
   {
      return !isEmpty( s );
   }

   /**
    * True when the string holds something other than white space.
    */
   public static boolean hasText( String s )
   {
      return s != null && s.trim().length() > 0;
   }

   /**
    * True when the value matches the regular expression; a null value matches nothing.
    */
   public static boolean matches( String pattern, String value )
   {
      return value != null && value.matches( pattern );
   }
}

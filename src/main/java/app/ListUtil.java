package app;

import java.util.ArrayList;
import java.util.List;

/**
 * Null-safe list helpers.
 */
public final class ListUtil
{
   private ListUtil()
   {
   }

   /**
    * Appends the item, creating the list when it is null.
    */
   public static List add( List list, Object item )
   {
      if ( list == null )
         list = new ArrayList();

      list.add( item );
      return list;
   }

   public static boolean isEmpty( List list )
   {
      return list == null || list.isEmpty();
   }

   public static boolean notEmpty( List list )
   {
      return !isEmpty( list );
   }

   public static boolean hasElements( List list )
   {
      return !isEmpty( list );
   }

   /**
    * The items as text, separated by commas; "" for a null list.
    */
   public static String toText( List list )
   {
      if ( list == null )
         return "";

      StringBuilder sb = new StringBuilder();
      for ( Object item : list )
      {
         if ( sb.length() > 0 )
            sb.append( ", " );
         sb.append( item );
      }
      return sb.toString();
   }

   /**
    * The number of items; 0 for a null list.
    */
   public static long totalSize( List list )
   {
      return list == null ? 0 : list.size();
   }
}

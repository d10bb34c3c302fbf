package app;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * Null-safe collection helpers, and the unsigned reads and stream draining that the stream classes share.
 */
public final class CollectionUtil
{
   private CollectionUtil()
   {
   }

   public static boolean isEmpty( Collection c )
   {
      return c == null || c.isEmpty();
   }

   public static boolean isNotEmpty( Collection c )
   {
      return !isEmpty( c );
   }

   public static boolean isEqual( Object a, Object b )
   {
      return a == null ? b == null : a.equals( b );
   }

   public static int sign( long value )
   {
      return Long.signum( value );
   }

   /**
    * Reads and drops up to length bytes, or the whole stream when length is negative.
    */
   public static void discard( InputStream in, long length ) throws IOException
   {
      if ( in == null )
         return;

      byte[] buffer = new byte[8192];
      long remaining = length < 0 ? Long.MAX_VALUE : length;
      while ( remaining > 0 )
      {
         int n = in.read( buffer, 0, (int) Math.min( buffer.length, remaining ) );
         if ( n < 0 )
            break;
         remaining -= n;
      }
   }

   public static int readUnsignedShort( DataInputStream in ) throws IOException
   {
      return in.readUnsignedShort();
   }

   public static long readUnsignedInt( DataInputStream in ) throws IOException
   {
      return in.readInt() & 0xFFFFFFFFL;
   }
}

package arc.streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;

/**
 * Copies streams through pooled buffers.
 */
public final class StreamCopy
{
   private static final int BUFFER_SIZE = 65536;

   private static Stack pool = new Stack();

   /**
    * A buffer for expected bytes, at most 64 KiB long. Full-size buffers come from the pool.
    */
   public static synchronized byte[] allocateBuffer( long expected )
   {
      if ( expected < BUFFER_SIZE )
         return new byte[ (int) Math.max( expected, 1 ) ];

      return pool.isEmpty() ? new byte[ BUFFER_SIZE ] : (byte[]) pool.pop();
   }

   public static synchronized void releaseBuffer( byte[] buffer )
   {
      if ( buffer.length == BUFFER_SIZE )
         pool.push( buffer );
   }

   /**
    * Copies input to its end into output, closing neither; returns the bytes copied.
    */
   public static long copy( InputStream input, OutputStream output )
      throws IOException
   {
      byte[] buffer = allocateBuffer( Long.MAX_VALUE );

      try
      {
         long total = 0;
         int n;

         while ( ( n = input.read( buffer, 0, buffer.length ) ) != -1 )
         {
            output.write( buffer, 0, n );
            total += n;
         }

         return total;
      }
      finally
      {
         releaseBuffer( buffer );
      }
   }
}

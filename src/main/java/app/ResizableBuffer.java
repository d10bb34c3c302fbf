package app;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * A growable in-memory sink whose array and fill count the pool can reset.
 */
public final class ResizableBuffer
   extends OutputStream
{
   byte[] buffer;
   int size;

   public ResizableBuffer( int min_size )
   {
      buffer = new byte[ Math.max( min_size, 64 ) ];
   }

   @Override
   public void write( int b )
   {
      ensure( size + 1 );
      buffer[ size++ ] = (byte) b;
   }

   @Override
   public void write( byte[] data, int offset, int length )
   {
      ensure( size + length );
      System.arraycopy( data, offset, buffer, size, length );
      size += length;
   }

   private void ensure( int needed )
   {
      if ( needed > buffer.length )
         buffer = Arrays.copyOf( buffer, Math.max( needed, buffer.length * 2 ) );
   }

   /**
    * A copy of the bytes written, so the buffer can go back to the pool.
    */
   public byte[] toByteArray()
   {
      return Arrays.copyOf( buffer, size );
   }
}

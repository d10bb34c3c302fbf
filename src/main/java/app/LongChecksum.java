package app;

import java.util.zip.Checksum;

/**
 * CRC-32 (the zlib polynomial) that continues from the value of an earlier checksum.
 */
public final class LongChecksum
   implements Checksum
{
   private static final int[] TABLE = new int[ 256 ];

   static
   {
      for ( int n = 0; n < 256; n++ )
      {
         int c = n;

         for ( int k = 0; k < 8; k++ )
            c = ( c & 1 ) != 0 ? 0xEDB88320 ^ ( c >>> 1 ) : c >>> 1;

         TABLE[ n ] = c;
      }
   }

   // The running register, which is the inverted checksum value.
   private int crc;

   public LongChecksum( long value )
   {
      crc = ~(int) value;
   }

   @Override
   public void update( int b )
   {
      crc = TABLE[ ( crc ^ b ) & 0xff ] ^ ( crc >>> 8 );
   }

   @Override
   public void update( byte[] buffer, int offset, int length )
   {
      for ( int i = offset; i < offset + length; i++ )
         update( buffer[ i ] );
   }

   @Override
   public long getValue()
   {
      return ~crc & 0xffffffffL;
   }

   @Override
   public void reset()
   {
      crc = ~0;
   }
}

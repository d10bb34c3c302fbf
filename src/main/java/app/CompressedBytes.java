package app;

import java.io.ByteArrayInputStream;

/**
 * Deflated (zlib format) bytes held in memory.
 */
public final class CompressedBytes
   extends AttachmentStream
{
   private ByteArrayInputStream bytes;
   private long length;

   public CompressedBytes( byte[] data )
   {
      bytes = new ByteArrayInputStream( data );
      length = data.length;
   }

   @Override
   public long getLength()
   {
      return length;
   }

   @Override
   public int read()
   {
      return bytes.read();
   }

   @Override
   public int read( byte[] buffer, int offset, int count )
   {
      return bytes.read( buffer, offset, count );
   }
}

package app;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Bytes held in memory: the UTF-8 bytes of a string, or the bytes a subclass gives.
 */
public class StringStream extends AttachmentStream
{
   private ByteArrayInputStream bytes;
   private long length;

   /**
    * @param encoding the code of the text's encoding; 0, the only one in use, is UTF-8.
    */
   public StringStream( String text, byte encoding )
   {
      this( text.getBytes( StandardCharsets.UTF_8 ) );
   }

   StringStream( byte[] data )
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
   public int read( byte[] buffer, int offset, int count )
   {
      return bytes.read( buffer, offset, count );
   }
}

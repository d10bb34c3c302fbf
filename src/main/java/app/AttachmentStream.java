package app;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream with a MIME type and a length; a length of -1 means unknown.
 */
public abstract class AttachmentStream extends InputStream
{
   private String type;

   public String getContentType()
   {
      return type;
   }

   /**
    * The type given to setType, else the stream's own content type.
    */
   public String type()
   {
      return type != null ? type : getContentType();
   }

   public void setType( String type )
   {
      this.type = type;
   }

   /**
    * Length of the current part, -1 when unknown.
    */
   public long getLength()
   {
      return -1L;
   }

   public long getTotalLength()
   {
      return getLength();
   }

   /**
    * Total bytes a reader gets, -1 when unknown.
    */
   public long length()
   {
      return getTotalLength();
   }

   /**
    * Reads one byte through read(byte[],int,int).
    */
   @Override
   public int read() throws IOException
   {
      byte[] one = new byte[ 1 ];

      return read( one, 0, 1 ) == -1 ? -1 : one[ 0 ] & 0xff;
   }

   /**
    * Discards the rest of the payload.
    */
   public void skipRemaining() throws Exception
   {
      skip( Long.MAX_VALUE );
   }
}

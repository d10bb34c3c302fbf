package app;

import java.io.IOException;

/**
 * One input attachment of a service call.
 */
public class ServiceInput
{
   public final String type;
   public AttachmentStream stream;
   public final long size;
   public String source;
   public String store;

   /**
    * @param type the MIME type of the data
    * @param source where the data comes from, or null
    */
   public ServiceInput(String type, AttachmentStream stream, String source)
   {
      this.type = type;
      this.stream = stream;
      this.source = source;
      this.size = stream.length();
      if (stream.markSupported())
      {
         stream.mark(Integer.MAX_VALUE);
      }
   }

   public long length()
   {
      return this.size;
   }

   /** The client computes no checksums of its inputs. */
   public Long checksum()
   {
      return null;
   }

   /** Rewinds the data for a resend, when the stream can rewind. */
   public void reset() throws IOException
   {
      if (this.stream != null && this.stream.markSupported())
      {
         this.stream.reset();
      }
   }

   public void close() throws IOException
   {
      if (this.stream != null)
      {
         this.stream.close();
         this.stream = null;
      }
   }
}

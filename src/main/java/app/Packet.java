package app;

/**
 * One part of a message: the request or reply XML or an attachment.
 */
public class Packet
{
   public final String type;
   private final AttachmentStream stream;

   /**
    * The kind and the flags (2 when the message may be multipart, else 1) change nothing in a DIME
    * message.
    */
   public Packet(int kind, String type, AttachmentStream stream, int flags)
   {
      this.type = type;
      this.stream = stream;
   }

   public AttachmentStream stream()
   {
      return this.stream;
   }

   /** The length of the data, or -1 when unknown. */
   public long length()
   {
      return this.stream.length();
   }

   /** Reads the rest of the data; false when that takes longer than the time given. */
   public boolean drain(long timeout) throws Exception
   {
      long end = Clock.now() + timeout;
      byte[] buffer = new byte[8192];
      while (this.stream.read(buffer) != -1)
      {
         if (Clock.now() > end)
         {
            return false;
         }
      }
      return true;
   }
}

package app;

/**
 * An output packet still to be read from its channel.
 */
public class PendingReply
{
   public final PacketChannel channel;
   public final String description;
   public final long size;
   public final String mimeType;

   public PendingReply(PacketChannel channel, String description, long size, String mimeType)
   {
      this.channel = channel;
      this.description = description;
      this.size = size;
      this.mimeType = mimeType;
   }
}

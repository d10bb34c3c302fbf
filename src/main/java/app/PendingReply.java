package app;

/**
 * An output packet still to be read from its channel. ServerConnection makes one per output and
 * keeps none, so nothing is held.
 */
public class PendingReply
{
   public PendingReply(PacketChannel channel, String description, long size, String mimeType)
   {
   }
}

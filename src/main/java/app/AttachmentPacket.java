package app;

/**
 * A packet whose data is pulled from a stream source and whose length is given.
 */
public class AttachmentPacket extends Packet
{
   private final long length;

   public AttachmentPacket(int kind, String type, long length, StreamSourceAdapter source)
   {
      super(kind, type, source, 1);
      this.length = length;
   }

   @Override
   public long length()
   {
      return this.length;
   }
}

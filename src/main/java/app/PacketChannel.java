package app;

/**
 * The packets of one reply, read in order.
 */
public interface PacketChannel
{
   /** The number of packets still to come, or Integer.MAX_VALUE when more come but the count is unknown. */
   int packetCount() throws Exception;

   /** The next packet, or null when the reply has no more. */
   Packet nextPacket() throws Exception;

   boolean hasMore() throws Exception;

   /** Gives up the reply; a transport with unread reply data left on it is closed. */
   void abort();
}

package app;

/**
 * An output spec that takes the reply packets as they are: each output is handed over unread, in
 * order.
 */
public interface PacketOutputSpec extends OutputSpec
{
   /** An output packet still to be read from the call's channel. */
   void add(PendingReply reply);

   /** An output to fetch from another cluster node. */
   void add(ClusterReply reply);
}

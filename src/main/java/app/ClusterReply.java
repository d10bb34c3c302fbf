package app;

/**
 * An output to fetch from another cluster node. ServerConnection makes one per output and keeps
 * none, so nothing is held.
 */
public class ClusterReply
{
   public ClusterReply(int kind, String description, ClusterNodeInfo node, long offset, long size)
   {
   }
}

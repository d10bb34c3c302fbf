package app;

/**
 * A cluster node that holds an output; only handed to a ClusterReply, so nothing is held.
 */
public class ClusterNodeInfo
{
   public ClusterNodeInfo(boolean http, boolean encrypt, String host, int port, String token, long ticket)
   {
   }
}

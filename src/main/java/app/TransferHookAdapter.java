package app;

/**
 * Links a call's transfers, by connection and sequence number, to its callback.
 */
public class TransferHookAdapter
{
   public final ServerConnection connection;
   public final long seq;

   public TransferHookAdapter(ServerConnection connection, long seq)
   {
      this.connection = connection;
      this.seq = seq;
   }
}

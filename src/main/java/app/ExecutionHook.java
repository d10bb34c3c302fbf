package app;

/**
 * Told when a call's request is sent and when the call has finished.
 */
public interface ExecutionHook
{
   void beforeSend(ServerConnection connection, int sgen, long seq, int flags);

   void finished(ServerConnection connection, long seq);
}

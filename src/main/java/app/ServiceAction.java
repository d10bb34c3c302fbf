package app;

/**
 * Work done on the current connection, run by ConnectionManager.evaluate and
 * ConnectionManager.executeWithReconnect.
 */
public interface ServiceAction
{
   Object execute(ServerConnection connection) throws Exception;
}

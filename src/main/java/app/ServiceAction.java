package app;

/**
 * Work done on the current connection, run by ConnectionManager.evaluate.
 */
public interface ServiceAction
{
   Object execute(ServerConnection connection) throws Exception;
}

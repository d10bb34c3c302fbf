package app;

/**
 * Ends the current session and offers a new logon.
 */
public interface ConnectionHandler
{
   void reconnect();
}

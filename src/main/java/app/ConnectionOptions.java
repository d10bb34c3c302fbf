package app;

/**
 * How to connect to a server.
 */
public class ConnectionOptions
{
   /** Seconds to wait for the server to accept a connection; 0 waits as long as the system does. */
   public int connectTimeout = 30;
}

package arc.mf.client;

import app.ConnectionInfo;
import app.ConnectionOptions;
import app.ServerConnection;
import arc.network.HostAddress;

import java.io.IOException;

/**
 * A server reached over TCP at the host and port of a ConnectionInfo.
 */
public class RemoteServer extends ServerClient
{
   public final ConnectionInfo connectionInfo;
   ConnectionOptions options;

   public RemoteServer(ConnectionInfo connectionInfo)
   {
      super(connectionInfo.host);
      this.connectionInfo = connectionInfo;
   }

   /** Looks up the server's address, so a wrong host name fails here. */
   public void initialize() throws IOException
   {
      HostAddress.resolve(this.host);
   }

   public void setOptions(ConnectionOptions options)
   {
      this.options = options;
   }

   /** Opens a connection; it is not logged on yet. */
   public ServerConnection connect() throws ExConnect, ExSSLConnect
   {
      try
      {
         return new RemoteConnection(this);
      }
      catch (IOException e)
      {
         throw new ExConnect(this, e);
      }
   }

   @Override
   public ServerConnection newConnection() throws ExConnect, ExSSLConnect
   {
      return this.connect();
   }

   public static class ExConnect extends Exception
   {
      public ExConnect(RemoteServer server, Throwable cause)
      {
         super("Cannot connect to " + server.host + ":" + server.connectionInfo.port + ": " + cause.getMessage(), cause);
      }
   }

   /** A secure connection could not be set up. */
   public static class ExSSLConnect extends Exception
   {
   }
}

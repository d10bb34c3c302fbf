package app;

import arc.mf.client.RemoteServer;

import java.util.List;

/**
 * One call of a service on a connection.
 */
public class ServiceCall
{
   public ServiceCall(ServerConnection connection, ExecutionTarget target, String service, String args, int flags,
      CallOptions options)
   {
      this.connection = connection;
      this.target = target;
      this.service = service;
      this.args = args;
      this.options = options;
   }

   public ParseNode execute(List inputs, OutputSpec out) throws RemoteServer.ExConnect, RemoteServer.ExSSLConnect
   {
      return this.connection.invoke(this.target, this.service, this.args, inputs, out, this.options);
   }

   /**
    * Lets go of the connection; the call cannot be executed again.
    */
   public void close()
   {
      this.connection = null;
   }

   private ServerConnection connection;
   private final ExecutionTarget target;
   private final String service;
   private final String args;
   private final CallOptions options;
}

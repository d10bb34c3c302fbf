package arc.network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * A cache of the addresses of server hosts; an address is looked up once until it is cleared.
 */
public class HostAddress
{
   private static final Map cache = new HashMap();

   public static synchronized InetAddress resolve(String host) throws UnknownHostException
   {
      InetAddress address = (InetAddress) cache.get(host);
      if (address == null)
      {
         address = InetAddress.getByName(host);
         cache.put(host, address);
      }
      return address;
   }

   public static synchronized boolean hasCachedAddress(String host)
   {
      return cache.containsKey(host);
   }

   public static synchronized void clearCachedAddress(String host)
   {
      cache.remove(host);
   }
}

package app;

import java.util.ArrayList;
import java.util.List;

/**
 * The packets of one request, in the order they are sent.
 */
public class RequestMessage
{
   public final List packets = new ArrayList();
   public int sendCount;

   public void add(Packet packet)
   {
      this.packets.add(packet);
   }
}

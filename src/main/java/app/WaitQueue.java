package app;

import java.util.LinkedList;

public final class WaitQueue
{
   public final synchronized void add( Object obj )
   {
      list.add( obj );
      // Wakes one waiting taker per added item.
      notify();
   }

   /**
    * Blocks until an item exists and rechecks after every wakeup. Items come out first-in,
    * first-out. An interrupt ends the wait with null and leaves the thread interrupted.
    */
   public final synchronized Object take()
   {
      while ( list.isEmpty() )
            
         try
         {
            wait();
         }
         catch ( Throwable t ) 
         {
            Thread.currentThread().interrupt();
            return null;
         }
         
      return list.removeFirst();
   }
   
   private LinkedList list = new LinkedList();
}

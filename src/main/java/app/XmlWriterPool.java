package app;

import java.util.Stack;

/**
 * Reuses XML writers. A released writer is emptied before it is handed out again.
 */
public class XmlWriterPool
{
   private static Stack pool = new Stack();


   public static synchronized XmlWriter acquire()
   {
      return pool.isEmpty() ? new XmlWriter() : (XmlWriter) pool.pop();
   }


   public static synchronized void release( XmlWriter writer )
   {
      writer.reset();
      pool.push( writer );
   }
}

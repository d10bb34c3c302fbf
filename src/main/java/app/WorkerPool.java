package app;

/**
 * Fixed set of threads that hand each submitted task to a Handler, taking them from a WaitQueue.
 */
public class WorkerPool
{
   private static final Object STOP = new Object();

   private final WaitQueue queue = new WaitQueue();
   private final Handler handler;
   private final int threads;
   private int pending;

   public WorkerPool(String name, int threads, Handler handler)
   {
      this.handler = handler;
      this.threads = threads;
      for (int i = 0; i < threads; i++)
      {
         Thread worker = new Thread(this::work, name + "-" + i);
         worker.setDaemon(true);
         worker.start();
      }
   }

   public synchronized void submit(Object task)
   {
      pending++;
      queue.add(task);
   }

   /**
    * Waits until every submitted task has finished.
    */
   public synchronized void awaitIdle()
   {
      while (pending > 0)
      {
         try
         {
            wait();
         }
         catch (InterruptedException e)
         {
            Thread.currentThread().interrupt();
            return;
         }
      }
   }

   /**
    * Lets the threads end once the queued tasks are done.
    */
   public void shutdown()
   {
      for (int i = 0; i < threads; i++)
         queue.add(STOP);
   }

   private void work()
   {
      Object task;
      while ((task = queue.take()) != STOP && task != null)
      {
         try
         {
            handler.accept(task);
         }
         catch (Throwable t)
         {
            Log.error("Task failed: " + task, t);
         }
         finally
         {
            finished();
         }
      }
   }

   private synchronized void finished()
   {
      if (--pending == 0)
         notifyAll();
   }
}

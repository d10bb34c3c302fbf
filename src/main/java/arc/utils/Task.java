package arc.utils;

/**
 * Progress of the task running on the current thread.
 */
public final class Task
{
   private static final ThreadLocal<long[]> progress = ThreadLocal.withInitial(() -> new long[1]);

   public static void addProgress(long amount)
   {
      progress.get()[0] += amount;
   }
}

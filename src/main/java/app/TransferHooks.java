package app;

/**
 * The callback installed on a thread while it sends a request.
 */
public class TransferHooks
{
   private static final ThreadLocal current = new ThreadLocal();

   /** Installs the callback and returns the one it replaces. */
   public static Callback set(Callback callback)
   {
      Callback previous = (Callback) current.get();
      current.set(callback);
      return previous;
   }
}

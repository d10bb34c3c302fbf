package app;

/**
 * Handles one task of a WorkerPool.
 */
public interface Handler
{
   void accept(Object task);
}

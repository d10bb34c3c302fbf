package app;

/**
 * Observes a whole walk: begin and end of the outermost walk, and counts of entries and bytes.
 */
public interface ProgressObserver
{
   void begin();

   void update(long entries, long bytes);

   void end();
}

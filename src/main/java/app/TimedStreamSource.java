package app;

/**
 * Takes one output attachment, reads it to its end and times the read.
 */
public class TimedStreamSource implements OutputSpec
{
   private final StreamTimer timer;

   public TimedStreamSource(ServerConnection connection, StreamTimer timer)
   {
      this.timer = timer;
   }

   public int minOutputs()
   {
      return 1;
   }

   public int maxOutputs()
   {
      return 1;
   }

   public void consume(AttachmentStream in, String mimeType) throws Exception
   {
      byte[] buffer = new byte[8192];
      long start = Clock.now();
      while (in.read(buffer) != -1)
      {
      }
      this.timer.stop(Clock.now() - start);
   }
}

package app;

/**
 * A log that drops every message.
 */
public final class NullLogSink
   extends LevelLog
{
   public static final NullLogSink INSTANCE = new NullLogSink();

   private NullLogSink()
   {
      super( 0 );
   }
}

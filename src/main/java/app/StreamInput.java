package app;

/**
 * An input whose data is pulled through a StreamSourceAdapter while it is sent.
 */
public class StreamInput extends ServiceInput
{
   public StreamInput(String type, AttachmentStream stream, String source)
   {
      super(type, stream, source);
   }
}

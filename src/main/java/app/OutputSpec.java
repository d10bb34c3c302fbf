package app;

/**
 * Receives the output attachments of a call.
 */
public interface OutputSpec
{
   int minOutputs();

   int maxOutputs();

   void consume(AttachmentStream in, String mimeType) throws Exception;
}

package app;

/**
 * Handles an output attachment together with the call's result.
 */
public interface StreamReplyHandler
{
   void handle(ParseNode result, AttachmentStream in) throws Exception;
}

package app;

import java.util.Collection;

/**
 * The reply of a call: its channel, its result and the descriptors of its attachments.
 */
public class CallResult
{
   public PacketChannel channel;
   public ParseNode result;
   public Collection attachments;
}

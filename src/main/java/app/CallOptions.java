package app;

/**
 * Options of one service call.
 */
public interface CallOptions
{
   Callback callback();

   ExecutionHook executionHook();

   int hookFlags();

   OverlayProtocol overlayProtocol();
}

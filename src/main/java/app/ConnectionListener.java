package app;

/**
 * Registered with a connection; no events are sent to it yet.
 */
public interface ConnectionListener
{
}

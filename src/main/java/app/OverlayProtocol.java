package app;

/**
 * A network protocol laid over the connection.
 */
public interface OverlayProtocol
{
}

package app;

/**
 * An output spec that takes the reply packets as they are.
 */
public interface PacketOutputSpec extends OutputSpec
{
}

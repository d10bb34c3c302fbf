package app;

/**
 * The server's ticket for an input it already holds (0 when it must be sent) and the input's
 * checksum.
 */
public class InputChecksum
{
   public long ticket;
   public Object checksum;
}

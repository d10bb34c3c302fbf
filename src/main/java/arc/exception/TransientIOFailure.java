package arc.exception;

/**
 * An input or output failure that may pass when the work is tried again.
 */
public class TransientIOFailure extends RuntimeException
{
}

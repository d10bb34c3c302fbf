package arc.exception;

/**
 * A failure that may pass when the work is tried again.
 */
public class TransientFailure extends RuntimeException
{
}

package app;

/**
 * Passed along with a call to the client's input cache and resource fetching.
 */
public interface CallListener
{
}

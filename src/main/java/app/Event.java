package app;

/**
 * Something that happened during a call, passed to its Callback.
 */
public class Event
{
}

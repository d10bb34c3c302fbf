package app;

/**
 * The context a document is parsed in, given to the element handlers.
 */
public interface ParseContext
{
}

package app;

/**
 * An element given to an ElementHandler while parsing.
 */
public interface ElementNode
{
}

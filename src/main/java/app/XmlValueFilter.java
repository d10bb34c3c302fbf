package app;

/**
 * Turns a raw XML value into the value a caller wants.
 */
public interface XmlValueFilter
{
}

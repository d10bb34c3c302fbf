package app;

/**
 * The attributes of an element being parsed.
 */
public interface Attributes
   extends org.xml.sax.Attributes
{
}

package arc.dtype;

/**
 * A value is not a valid XML document.
 */
public class XmlDocType$ExInvalid extends Exception
{
}

package arc.dtype;

/**
 * The type of the value an XML element holds.
 */
public class XmlDocType
{
   /** Plain text. */
   public static final XmlDocType DEFAULT = new XmlDocType();
}

package arc.xml.xpath;

/**
 * An XPath expression that cannot be parsed.
 */
public class ExSyntaxError
   extends Exception
{
}

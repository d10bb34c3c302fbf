package arc.xml.xpath;

/**
 * XPath queries on XML documents.
 */
public final class XPath
{
   /**
    * An XPath expression that cannot be evaluated.
    */
   public static class ExInvalid
      extends Exception
   {
   }
}

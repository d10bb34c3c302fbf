package arc.dtype;

/**
 * The type of the value an XML element holds.
 */
public class XmlDocType
{
   /** Plain text. */
   public static final XmlDocType DEFAULT = new XmlDocType( "string" );

   public final String name;


   public XmlDocType( String name )
   {
      this.name = name;
   }
}

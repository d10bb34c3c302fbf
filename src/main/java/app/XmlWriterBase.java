package app;

/**
 * Holds the text of an XML writer and its optional declaration.
 */
public class XmlWriterBase
{
   public String encoding = "UTF-8";

   protected StringBuilder out = new StringBuilder();
   protected String header;


   /**
    * The document will start with an XML declaration of this version and encoding.
    */
   public void declaration( String version, String encoding )
   {
      header = "<?xml version=\"" + version + "\" encoding=\"" + encoding + "\"?>";
   }


   /**
    * Appends the text with the XML special characters escaped.
    */
   public static void escape( StringBuilder sb, String text )
   {
      for ( int i = 0; i < text.length(); i++ )
      {
         char c = text.charAt( i );

         switch ( c )
         {
            case '&': sb.append( "&amp;" ); break;
            case '<': sb.append( "&lt;" ); break;
            case '>': sb.append( "&gt;" ); break;
            case '"': sb.append( "&quot;" ); break;
            default: sb.append( c );
         }
      }
   }
}

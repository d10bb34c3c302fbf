package app;

/**
 * An attribute of a ParseNode.
 */
public class NodeAttribute
{
   public NodeAttribute( String name, String text )
   {
      this.name = name;
      this.text = text;
   }


   public String name;
   public String text;


   /**
    * The value, passed through the filter when one is given.
    */
   public String value( XmlValueFilter filter )
   {
      return ( filter == null ) ? text : filter.filter( text );
   }
}

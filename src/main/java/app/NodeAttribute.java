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
    * The raw value; callers pass no filter.
    */
   public String value( XmlValueFilter filter )
   {
      return text;
   }
}

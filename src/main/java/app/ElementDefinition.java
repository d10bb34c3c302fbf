package app;

import arc.dtype.XmlDocType;

/**
 * An element of a document definition: its name, type, description and how often it may occur.
 */
public class ElementDefinition
{
   public ElementDefinition( String name, XmlDocType type, String description, int minOccurs, int maxOccurs )
   {
      this.name = name;
      this.type = type;
      this.description = description;
      this.minOccurs = minOccurs;
      this.maxOccurs = maxOccurs;
   }


   public String name;
   public XmlDocType type;
   public String description;
   public int minOccurs;
   public int maxOccurs;
}

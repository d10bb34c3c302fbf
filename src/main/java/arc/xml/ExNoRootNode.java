package arc.xml;

/**
 * A node was appended to a document that has no root.
 */
public class ExNoRootNode
   extends Exception
{
   public ExNoRootNode()
   {
      super( "The document has no root node" );
   }
}

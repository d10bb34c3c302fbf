package app;

/**
 * A node and its position among its siblings.
 */
public class NodeInfo
{
   public NodeInfo( ParseNode node, int index )
   {
      this.node = node;
      this.index = index;
   }


   public ParseNode node;
   public int index;
}

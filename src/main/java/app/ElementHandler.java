package app;

/**
 * Called for an element while a document is parsed.
 */
public interface ElementHandler
{
   boolean handle( ParseContext context, String path, Attributes attrs, ElementNode node );
}

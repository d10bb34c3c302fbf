package app;

/**
 * The parse contexts in common use.
 */
public final class ParseContexts
{
   public static final ParseContext DEFAULT = new ParseContext() {};
}

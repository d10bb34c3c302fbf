package app;

/**
 * The functions a compiled function may call; the standard set is XPath's own.
 */
public final class FunctionLibrary
{
   private static final FunctionLibrary STANDARD = new FunctionLibrary();

   private FunctionLibrary()
   {
   }

   public static FunctionLibrary standard()
   {
      return STANDARD;
   }
}

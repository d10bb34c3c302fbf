package app;

/**
 * Prints a description of a login identity into its output.
 */
public class IdentityPrinter
{
   public final Output output = new Output();

   public static class Output
   {
      private final StringBuilder text = new StringBuilder();

      public CharSequence content()
      {
         return this.text;
      }
   }
}

package app;

/**
 * The metadata a function is evaluated against, set per thread around each evaluation.
 */
public class EvaluationContext
{
   public static final ThreadLocal<EvaluationContext> current = new ThreadLocal<EvaluationContext>();

   /** May be null: the entry has no metadata. */
   public final ParseNode metadata;

   public EvaluationContext(ParseNode metadata)
   {
      this.metadata = metadata;
   }

   public static void clear()
   {
      current.remove();
   }
}

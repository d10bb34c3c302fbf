package app;

/**
 * A named gate on a construct; whether the filter accepts the name is decided once and kept here.
 */
public class ContextFilter
{
   private final String name;
   private boolean resolved;
   private boolean accepted;

   public ContextFilter(String name)
   {
      this.name = name;
   }

   public String name()
   {
      return name;
   }

   public boolean isResolved()
   {
      return resolved;
   }

   public void setResolved(boolean resolved)
   {
      this.resolved = resolved;
   }

   public boolean isAccepted()
   {
      return accepted;
   }

   public void setAccepted(boolean accepted)
   {
      this.accepted = accepted;
   }
}

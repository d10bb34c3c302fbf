package app;

/**
 * Whether an entry's metadata is written beside it as &lt;name&gt;.meta.xml.
 */
public class MetaSpec
{
   private final boolean enabled;

   public MetaSpec(boolean enabled)
   {
      this.enabled = enabled;
   }

   public boolean isEnabled()
   {
      return enabled;
   }
}

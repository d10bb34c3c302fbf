package app;

/**
 * Where a symlink points.
 */
public class SymlinkInfo
{
   public final String target;

   public SymlinkInfo(String target)
   {
      this.target = target;
   }
}

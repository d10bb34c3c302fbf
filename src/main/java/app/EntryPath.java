package app;

/**
 * The path of an archive entry, relative: without leading or trailing "/".
 */
public final class EntryPath
{
   private String path;

   public EntryPath( String path )
   {
      this.path = path.replaceAll( "^/+|/+$", "" );
   }

   @Override
   public String toString()
   {
      return path;
   }
}

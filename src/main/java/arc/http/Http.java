package arc.http;

/**
 * Keeps the folder structure: an entry's path below the export root is recreated, with depth
 * more leading folders.
 */
public class Http
{
   private final boolean active;
   private final int depth;

   public Http(boolean active, int depth)
   {
      this.active = active;
      this.depth = depth;
   }

   public static boolean isActive(Http http)
   {
      return http != null && http.active;
   }

   public int getDepth()
   {
      return depth;
   }
}

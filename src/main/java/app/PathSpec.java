package app;

import java.util.List;

/**
 * Sub-folder rule: its parts (RestClient: text and kind) make one folder level each.
 */
public class PathSpec
{
   private final List parts;

   public PathSpec(List parts)
   {
      this.parts = parts;
   }

   public List parts()
   {
      return parts;
   }
}

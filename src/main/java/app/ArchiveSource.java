package app;

import java.io.InputStream;

/**
 * The input an archive is read from.
 */
public class ArchiveSource
{
   private final InputStream stream;

   public ArchiveSource(InputStream stream)
   {
      this.stream = stream;
   }

   public InputStream stream()
   {
      return stream;
   }
}

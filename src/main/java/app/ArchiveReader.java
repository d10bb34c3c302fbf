package app;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads the members of a ZIP archive one after the other.
 */
public class ArchiveReader
{
   private final ZipInputStream zip;

   public ArchiveReader(InputStream in)
   {
      zip = new ZipInputStream(in);
   }

   /**
    * The next member, or null at the end; its data is then read from stream().
    */
   public ZipEntry next() throws IOException
   {
      return zip.getNextEntry();
   }

   public InputStream stream()
   {
      return zip;
   }

   public void close() throws IOException
   {
      zip.close();
   }

   /**
    * Reads what is left of the source after the archive, so the whole input is consumed.
    */
   public static void release(InputStream source) throws IOException
   {
      byte[] buffer = new byte[8192];
      while (source.read(buffer) != -1)
      {
      }
   }
}

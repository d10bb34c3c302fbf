package app;

import arc.streams.StreamCopy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;

/**
 * Writes the members of an archive below a folder.
 */
public final class ArchiveExtractor
{
   /**
    * @param typeDetection not read: a ZIP member's name tells whether it is a folder.
    * @param overwrite replace member files that exist; otherwise they are kept.
    * The last three arguments are not read: no caller gives them a meaning.
    */
   public static void extract(ArchiveReader reader, File dest, boolean typeDetection, boolean overwrite, boolean unused1, Object unused2, boolean unused3) throws IOException
   {
      String base = dest.getCanonicalPath() + File.separator;
      ZipEntry member;
      while ((member = reader.next()) != null)
      {
         File file = new File(dest, member.getName());
         if (!(file.getCanonicalPath() + File.separator).startsWith(base))
            throw new IOException("Archive member resolves outside of the destination folder: " + member.getName());
         if (member.isDirectory())
         {
            file.mkdirs();
            continue;
         }
         if (file.exists() && !overwrite)
            continue;
         file.getParentFile().mkdirs();
         try (OutputStream out = new FileOutputStream(file))
         {
            StreamCopy.copy(reader.stream(), out);
         }
      }
   }
}

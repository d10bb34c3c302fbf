package app;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One item that is walked and exported: a file, a collection or a symlink.
 */
public class Entry
{
   private static final AtomicLong ids = new AtomicLong();

   private final long id = ids.incrementAndGet();

   /** Own name, with its extension. */
   public String name;

   /** Full path, the name included. */
   public String path;

   /** Path of the parent. */
   public String namespace;

   /** Path the export starts from (read on the root entry). */
   public String basePath;

   public boolean collection;

   /** Child entries of a collection. */
   public List children;

   public ParseNode metadata;

   /** Where a symlink points. */
   public Object target;

   /** Not null when the content is an archive. */
   public ArchiveType archiveType;

   /** Whether the entry counts towards completion and notifications. */
   public boolean reported = true;

   private Content content;

   public long id()
   {
      return id;
   }

   public boolean isReported()
   {
      return reported;
   }

   public ArchiveType getArchiveType()
   {
      return archiveType;
   }

   public boolean hasContent()
   {
      return content != null;
   }

   public Content content()
   {
      return content;
   }

   public void setContent(Content content)
   {
      this.content = content;
   }

   /**
    * The data of a file entry and its extension.
    */
   public static class Content
   {
      private final byte[] data;
      private final String extension;

      public Content(byte[] data, String extension)
      {
         this.data = data;
         this.extension = extension;
      }

      public byte[] data()
      {
         return data;
      }

      public String extension()
      {
         return extension;
      }
   }
}

package app;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes archive entries as ZIP. A file entry is named by its path ("entry-" and its id when it has
 * none), a directory by its title and a trailing "/"; the title becomes the entry's comment.
 */
public final class FrameWriter
{
   private OutputStream output;
   private String encoding = "UTF-8";
   private ZipOutputStream zip;

   /**
    * ZIP entries always carry a CRC-32, so checksumming changes nothing here.
    */
   public FrameWriter( OutputStream output, boolean checksumming )
   {
      this.output = output;
   }

   /**
    * The charset of names and comments; it takes effect at writeHeader.
    */
   public void setEncoding( String encoding )
   {
      this.encoding = encoding;
   }

   private ZipOutputStream zip()
   {
      if ( zip == null )
         zip = new ZipOutputStream( output, Charset.forName( encoding ) );

      return zip;
   }

   /**
    * ZIP has no archive header; this fixes the charset.
    */
   public void writeHeader()
   {
      zip();
   }

   public void beginEntry( ArchiveEntry entry ) throws IOException
   {
      String name;

      if ( entry.directory )
         name = new EntryPath( entry.title ) + "/";
      else if ( entry.path != null )
         name = entry.path.toString();
      else
         name = "entry-" + entry.id;

      ZipEntry zip_entry = new ZipEntry( name );

      zip_entry.setComment( entry.title );
      zip().putNextEntry( zip_entry );
   }

   public void write( byte[] buffer, int offset, int length ) throws IOException
   {
      zip().write( buffer, offset, length );
   }

   public void endEntry() throws IOException
   {
      zip().closeEntry();
   }

   /**
    * Writes the central directory.
    */
   public void finish() throws IOException
   {
      zip().finish();
   }

   public void close() throws IOException
   {
      zip().close();
   }
}

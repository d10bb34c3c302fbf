package app;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

/**
 * File system helpers for the export.
 */
public final class FileUtil
{
   private static final PosixFilePermission[] PERMISSIONS = {
      PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
      PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
      PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ };

   private FileUtil()
   {
   }

   /**
    * Creates the folder and its parents; each folder created gets the Unix mode (e.g. 0770) where the file system has one.
    */
   public static void mkdirs( File dir, int mode ) throws IOException
   {
      if ( dir.isDirectory() )
         return;

      File parent = dir.getAbsoluteFile().getParentFile();
      if ( parent != null )
         mkdirs( parent, mode );

      if ( !dir.mkdir() && !dir.isDirectory() )
         throw new IOException( "Cannot create folder: " + dir );

      Set perms = new HashSet();
      for ( int i = 0; i < PERMISSIONS.length; i++ )
      {
         if ( ( mode & ( 1 << i ) ) != 0 )
            perms.add( PERMISSIONS[i] );
      }

      try
      {
         Files.setPosixFilePermissions( dir.toPath(), perms );
      }
      catch ( UnsupportedOperationException ex )
      {
         /* No Unix modes here. */
      }
   }

   /**
    * Makes sure the folder exists.
    */
   public static void prepareDirectory( File dir ) throws IOException
   {
      Files.createDirectories( dir.toPath() );
   }

   /**
    * Makes sure the folder that will hold the file exists.
    */
   public static void prepareFile( File file ) throws IOException
   {
      File parent = file.getAbsoluteFile().getParentFile();
      if ( parent != null )
         Files.createDirectories( parent.toPath() );
   }

   /**
    * Sets the written file's attributes: read-only, or writable by its owner.
    */
   public static void applyAttributes( File file, boolean readOnly )
   {
      file.setWritable( !readOnly );
   }

   public static boolean isDirectory( File file )
   {
      return file != null && file.isDirectory();
   }

   /**
    * Deletes the file, or the folder with everything in it.
    */
   public static void delete( File file ) throws IOException
   {
      File[] children = Files.isSymbolicLink( file.toPath() ) ? null : file.listFiles();
      if ( children != null )
      {
         for ( File child : children )
            delete( child );
      }
      Files.deleteIfExists( file.toPath() );
   }
}

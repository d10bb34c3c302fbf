package arc.file;

import app.Clock;
import app.DataSizes;
import app.LevelLog;
import app.NullLogSink;
import arc.file.vfs.scan.log.ScanLog;

/**
 * Counts the bytes of a file transfer, holds its scan log, and logs a summary when stopped.
 */
public final class FileIoStatistics
{
   private boolean reading;
   private LevelLog log = NullLogSink.INSTANCE;
   private int threadCount;
   private ScanLog scanLog;
   private long bytes;
   private long startTime = Clock.now();
   private boolean stopped;

   /**
    * @param reading true for bytes read, false for bytes written.
    */
   public FileIoStatistics( boolean reading )
   {
      this.reading = reading;
   }

   public void setLog( LevelLog log )
   {
      this.log = log;
   }

   public void setThreadCount( int threadCount )
   {
      this.threadCount = threadCount;
   }

   public void setScanLog( ScanLog scanLog )
   {
      this.scanLog = scanLog;
   }

   public ScanLog getScanLog()
   {
      return scanLog;
   }

   public synchronized void add( long count )
   {
      bytes += count;
   }

   /**
    * No caller aborts a transfer, so this is always false.
    */
   public boolean isAborted()
   {
      return false;
   }

   /**
    * Logs the summary once; later calls do nothing.
    */
   public synchronized void stop()
   {
      if ( stopped )
         return;

      stopped = true;

      log.log( 1, ( reading ? "Read " : "Wrote " ) + DataSizes.formatBytes( bytes ) + " in "
         + ( Clock.now() - startTime ) + " ms with " + threadCount + " thread(s)" );
   }
}

package app;

import arc.export.matching.ObjectRefCompiler;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Reports the bytes written through it to a TransferListener.
 */
public class MonitoredStream extends OutputStream
{
   private TransferListener listener;
   private OutputStream output;
   private boolean closeOutput;

   /**
    * @param length the expected length, -1 when unknown; only for the caller's record.
    * @param closeOutput whether close also closes output.
    */
   public MonitoredStream( TransferListener listener, OutputStream output, long length, boolean closeOutput )
   {
      this.listener = listener;
      this.output = output;
      this.closeOutput = closeOutput;
   }

   @Override
   public void write( int b ) throws IOException
   {
      output.write( b );
      advance( 1 );
   }

   @Override
   public void write( byte[] buffer, int offset, int length ) throws IOException
   {
      output.write( buffer, offset, length );
      advance( length );
   }

   private void advance( long count ) throws IOException
   {
      try
      {
         listener.advance( count );
      }
      catch ( ObjectRefCompiler.ExTerminated e )
      {
         throw new IOException( "Transfer terminated", e );
      }
   }

   @Override
   public void flush() throws IOException
   {
      output.flush();
   }

   @Override
   public void close() throws IOException
   {
      if ( closeOutput )
         output.close();
      else
         output.flush();
   }
}

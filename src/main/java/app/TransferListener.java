package app;

import arc.export.matching.ObjectRefCompiler;

/**
 * Follows the transfer of one stream.
 */
public interface TransferListener
{
   boolean isAborted();

   /**
    * A transfer of the given kind (2 = receive) starts with length bytes, -1 when unknown.
    */
   void onProgress( int kind, long length );

   void onDone();

   /**
    * Count more bytes have passed.
    */
   void advance( long count ) throws ObjectRefCompiler.ExTerminated;
}

package app;

/**
 * Deflated (zlib format) bytes held in memory.
 */
public final class CompressedBytes
   extends StringStream
{
   public CompressedBytes( byte[] data )
   {
      super( data );
   }
}

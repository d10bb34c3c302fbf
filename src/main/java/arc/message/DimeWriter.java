package arc.message;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes a message as DIME records: one record per payload, MB on the first record, ME on the
 * last, the type as a media type (TYPE_T 1), each field padded to 4 bytes. A payload of unknown
 * length goes as chunked records whose continuations carry no type.
 */
public class DimeWriter
{
   private static final int CHUNK = 65536;
   private static final byte[] PAD = new byte[3];

   private final OutputStream out;
   private boolean begun;

   public DimeWriter(OutputStream out)
   {
      this.out = out;
   }

   /**
    * Writes one payload.
    *
    * @param length the number of bytes to take from data, or -1 to take all it has
    * @param last   true for the last payload of the message
    */
   public void write(String type, InputStream data, long length, boolean last) throws IOException
   {
      if (length >= 0L && length <= 0xFFFFFFFFL)
      {
         this.header(type, false, length, false, last);
         byte[] buffer = new byte[(int) Math.min(CHUNK, Math.max(length, 1L))];
         for (long left = length; left > 0L;)
         {
            int n = data.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (n == -1)
            {
               throw new EOFException("The data ended " + left + " byte(s) short of its length " + length);
            }
            this.out.write(buffer, 0, n);
            left -= n;
         }
         this.pad(length);
         return;
      }
      byte[] chunk = new byte[CHUNK];
      int n = fill(data, chunk);
      for (boolean continuation = false;; continuation = true)
      {
         byte[] next = new byte[CHUNK];
         int m = n < CHUNK ? 0 : fill(data, next);
         this.header(type, continuation, n, m > 0, last && m == 0);
         this.out.write(chunk, 0, n);
         this.pad(n);
         if (m == 0)
         {
            return;
         }
         chunk = next;
         n = m;
      }
   }

   /** A continuation chunk has TYPE_T 0 (unchanged) and no TYPE field. */
   private void header(String type, boolean continuation, long length, boolean chunked, boolean last) throws IOException
   {
      byte[] t = continuation || type == null ? new byte[0] : type.getBytes(StandardCharsets.UTF_8);
      this.out.write(0x08 | (this.begun ? 0 : 0x04) | (last ? 0x02 : 0) | (chunked ? 0x01 : 0));
      this.out.write(continuation ? 0 : 0x10);
      this.out.write(new byte[]{0, 0, 0, 0, (byte) (t.length >> 8), (byte) t.length, (byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8), (byte) length});
      this.out.write(t);
      this.pad(t.length);
      this.begun = true;
   }

   private void pad(long length) throws IOException
   {
      this.out.write(PAD, 0, (int) ((4 - length % 4) % 4));
   }

   private static int fill(InputStream data, byte[] buffer) throws IOException
   {
      int n = 0;
      for (int r; n < buffer.length && (r = data.read(buffer, n, buffer.length - n)) != -1;)
      {
         n += r;
      }
      return n;
   }
}

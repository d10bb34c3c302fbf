package app;

import java.util.BitSet;

/**
 * A set of characters, built up fluently.
 */
public final class CharSet
{
   /**
    * Adds every character from lo to hi, both included.
    */
   public CharSet addRange( int lo, int hi )
   {
      chars.set( lo, hi + 1 );
      return this;
   }


   public CharSet add( String s )
   {
      s.chars().forEach( chars::set );
      return this;
   }


   public CharSet remove( String s )
   {
      s.chars().forEach( chars::clear );
      return this;
   }


   private final BitSet chars = new BitSet();
}

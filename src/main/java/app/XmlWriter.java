package app;

import java.util.Locale;
import java.util.Stack;

/**
 * Builds XML text element by element. Attributes are given as name/value pairs; a pair whose value
 * is null is left out.
 */
public class XmlWriter
   extends XmlWriterBase
{
   public Locale locale;
   public String version;

   private Stack open = new Stack();


   private void start( String name, String[] attrs )
   {
      out.append( '<' ).append( name );

      if ( attrs != null )
      {
         for ( int i = 0; i + 1 < attrs.length; i += 2 )
         {
            if ( attrs[i + 1] != null )
            {
               out.append( ' ' ).append( attrs[i] ).append( "=\"" );
               escape( out, attrs[i + 1] );
               out.append( '"' );
            }
         }
      }
   }


   public void push( String name, String[] attrs )
   {
      start( name, attrs );
      out.append( '>' );
      open.push( name );
   }


   public void pop()
   {
      out.append( "</" ).append( open.pop() ).append( '>' );
   }


   public void add( String name, String[] attrs, String value )
   {
      start( name, attrs );

      if ( value == null )
         out.append( "/>" );
      else
      {
         out.append( '>' );
         escape( out, value );
         out.append( "</" ).append( name ).append( '>' );
      }
   }


   public void add( String name, String[] attrs, long value )
   {
      add( name, attrs, String.valueOf( value ) );
   }


   public void add( String name, long value )
   {
      add( name, null, String.valueOf( value ) );
   }


   /**
    * Inserts ready-made XML text; null adds nothing.
    */
   public void addXml( String xml )
   {
      if ( xml != null )
         out.append( xml );
   }


   /**
    * As addXml(String). The flag is not used.
    */
   public void addXml( String xml, boolean flag )
   {
      addXml( xml );
   }


   /**
    * The text written so far, after the declaration when one was asked for, with the elements still open
    * closed. The writer itself is left as it is.
    */
   public String document()
   {
      StringBuilder close = new StringBuilder();
      for ( int i = open.size() - 1; i >= 0; i-- )
         close.append( "</" ).append( open.get( i ) ).append( '>' );

      return ( ( header == null ) ? "" : header ) + out + close;
   }


   public void reset()
   {
      out.setLength( 0 );
      open.clear();
      header = null;
   }
}

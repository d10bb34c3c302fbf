package arc.shell;

import app.ConnectionManager;
import app.ExitUtil;
import app.ShellCommand;
import arc.xml.XmlDiff;
import arc.xml.XmlDocDefnWriter;
import arc.xml.XmlMvDoc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small Tcl-like command interpreter. Words are separated by white space; "{...}" (nested
 * braces allowed) and "..." each make one word. Commands are separated by ';' or a new line.
 */
public class Shell
{
   public Shell( PrintStream out )
   {
      this.out = out;
   }


   public void register( String name, ShellCommand command )
   {
      commands.put( name, command );
   }


   /**
    * Runs every command of the script and returns the result of the last one. Re-entrant: a
    * command may run a script through this method.
    */
   public String execute( String script ) throws Exception
   {
      String result = null;
      List words = new ArrayList();
      int i = 0;
      int n = script.length();

      while ( i <= n )
      {
         char c = ( i < n ) ? script.charAt( i ) : ';';

         if ( c == ';' || c == '\n' )
         {
            if ( !words.isEmpty() )
               result = run( (String[]) words.toArray( new String[0] ) );
            words.clear();
            i++;
         }
         else if ( Character.isWhitespace( c ) )
            i++;
         else if ( c == '{' )
         {
            int start = ++i;
            for ( int depth = 1; depth > 0; i++ )
            {
               if ( i == n )
                  throw new Exception( "missing close-brace" );
               c = script.charAt( i );
               depth += ( c == '{' ) ? 1 : ( c == '}' ) ? -1 : 0;
            }
            words.add( script.substring( start, i - 1 ) );
         }
         else if ( c == '"' )
         {
            int end = script.indexOf( '"', i + 1 );
            if ( end < 0 )
               throw new Exception( "missing \"" );
            words.add( script.substring( i + 1, end ) );
            i = end + 1;
         }
         else
         {
            int start = i;
            while ( i < n && ";\n".indexOf( script.charAt( i ) ) < 0 && !Character.isWhitespace( script.charAt( i ) ) )
               i++;
            words.add( script.substring( start, i ) );
         }
      }
      return result;
   }


   private String run( String[] words ) throws Exception
   {
      String name = words[0];
      String[] args = Arrays.copyOfRange( words, 1, words.length );

      if ( !name.equals( "help" ) )
         return command( name ).execute( this, name, args, out );

      Collection help = ( args.length == 0 ) ? commands.values() : Collections.singleton( command( args[0] ) );
      for ( Iterator i = help.iterator(); i.hasNext(); )
         ( (ShellCommand) i.next() ).printHelp( out );
      return null;
   }


   private ShellCommand command( String name ) throws Exception
   {
      ShellCommand command = (ShellCommand) commands.get( name );
      if ( command == null )
         throw new Exception( "unknown command: " + name );
      return command;
   }


   /**
    * Reads commands line by line until the end of input or "exit". A non-empty result is printed,
    * and so is the message of a failure.
    */
   void loop( BufferedReader in ) throws IOException
   {
      String line;

      while ( ( line = in.readLine() ) != null && !line.trim().equals( "exit" ) )
      {
         try
         {
            String result = execute( line );
            if ( result != null && !result.isEmpty() )
               out.println( result );
         }
         catch ( Throwable t )
         {
            out.println( t.getMessage() );
         }
      }
   }


   static Shell standard( PrintStream out )
   {
      Shell shell = new Shell( out );
      shell.register( "version", new XmlMvDoc() );
      shell.register( "time", new XmlDocDefnWriter() );
      shell.register( "reconnect", new XmlDiff( ConnectionManager::reconnect ) );
      return shell;
   }


   public static void main( String[] args ) throws IOException
   {
      standard( System.out ).loop( new BufferedReader( new InputStreamReader( System.in ) ) );
      // A login window, once shown, keeps the Swing threads alive.
      ExitUtil.exit( 0 );
   }


   private final Map commands = new LinkedHashMap();
   private final PrintStream out;
}

/*
 * Feeds scripted input to Shell.standard through loop and compares the printed output, collected
 * in a byte buffer, with what the commands' sources print themselves. The help output comes from
 * the printHelp of three classes, and version output comes from VersionInfo. The version output
 * also serves as the known output for checking time, unknown commands, exit and reconnect.
 */
package arc.shell;

import app.LoginWindow;
import app.VersionInfo;
import arc.xml.XmlDiff;
import arc.xml.XmlDocDefnWriter;
import arc.xml.XmlMvDoc;
import org.junit.jupiter.api.Test;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.List;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

class ShellTest
{
   static final String NL = System.lineSeparator();
   static final String USAGE = "Invalid usage: expected 'time [-count <nb>] <script>'";

   static String run( String input ) throws Exception
   {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Each call builds its own shell and output buffer, so nothing from one run affects another.
      Shell.standard( new PrintStream( bytes, true ) ).loop( new BufferedReader( new StringReader( input ) ) );
      return bytes.toString();
   }

   @Test
   void versionPrintsEveryKeyWithItsValue() throws Exception
   {
      VersionInfo info = VersionInfo.getInstance();
      assertEquals( List.of( "version", "build" ), info.keys() );
      assertFalse( info.get( "version" ).contains( "${" ) );
      StringBuilder table = new StringBuilder();
      // Each row pads the key and a space to 32 columns and then adds the value, so the key
      // version is followed by 24 spaces.
      for ( Object key : info.keys() )
         table.append( String.format( "%-32s%s", key + " ", info.get( (String) key ) ) ).append( NL );
      // The version command ends its table with one blank line.
      assertEquals( table + NL, run( "version" ) );
   }

   @Test
   void timeRunsTheScriptAndReportsMisuse() throws Exception
   {
      String table = run( "version" );
      // time prints the script's output and then a line of digits; \Q and \E keep the table from
      // being read as a regex.
      assertTrue( run( "time {version}" ).matches( "(?s)\\Q" + table + "\\E\\d+" + NL ) );
      // -count 3 runs the script three times before the single line of digits.
      assertTrue( run( "time -count 3 {version}" ).matches( "(?s)\\Q" + table.repeat( 3 ) + "\\E\\d+" + NL ) );
      // Nested braces make one word, a quoted script may hold several commands, and time may time itself.
      assertTrue( run( "time -count 2 {time \"version; version\"}" ).matches( "(?s)\\Q" + table.repeat( 4 ) + "\\E\\d+" + NL ) );
      // A count that is not a number prints the usage message with the bad value, and two script
      // words print the bare usage message; the shell goes on after each.
      assertEquals( USAGE + ": count has value: x" + NL + USAGE + NL,
                    run( "time -count x {version}\ntime a b" ) );
   }

   @Test
   void helpPrintsEveryCommandOrOne() throws Exception
   {
      ByteArrayOutputStream all = new ByteArrayOutputStream(), time = new ByteArrayOutputStream();
      new XmlMvDoc().printHelp( new PrintStream( all, true ) );
      new XmlDocDefnWriter().printHelp( new PrintStream( time, true ) );
      all.write( time.toByteArray() );
      new XmlDiff( null ).printHelp( new PrintStream( all, true ) );
      assertEquals( all.toString(), run( "help" ) );
      assertEquals( time.toString(), run( "help time" ) );
   }

   @Test
   void unknownCommandIsReportedAndExitEnds() throws Exception
   {
      // The unknown command is reported, the blank line prints nothing and version runs. exit
      // still matches with spaces around it and stops the loop, so the last version never runs.
      assertEquals( "unknown command: nosuch" + NL + run( "version" ), run( "nosuch\n\nversion\n exit \nversion" ) );
   }

   @Test
   void reconnectShowsTheLoginWindowAndGoesOn() throws Exception
   {
      String[] out = new String[1];
      // The shell runs on its own thread because reconnect blocks while the login window is open.
      Thread shell = new Thread( () -> out[0] = assertDoesNotThrow( () -> run( "reconnect\nversion" ) ) );
      shell.start();
      LoginWindow login = null;
      // Polls for up to about ten seconds until a LoginWindow is showing.
      for ( int i = 0; i < 1000 && login == null; i++, Thread.sleep( 10 ) )
         for ( Window w : Window.getWindows() )
            if ( w instanceof LoginWindow && w.isShowing() )
               login = (LoginWindow) w;
      // The click goes through the Swing event thread. Cancelling must leave result at 2 and let
      // the shell go on to version.
      SwingUtilities.invokeLater( login.cancelButton::doClick );
      shell.join( 10000 );
      assertEquals( 2, login.result );
      assertEquals( run( "version" ), out[0] );
   }

   @Test
   void differencesCompareInALookup()
   {
      // Two new Difference objects must be equal for contains to find one, and a String must not
      // equal one.
      assertTrue( List.of( new XmlDiff.Difference() ).contains( new XmlDiff.Difference() ) );
      assertFalse( new XmlDiff.Difference().equals( "reconnect" ) );
   }
}

package app;

import arc.shell.Shell;

import java.io.PrintStream;

/**
 * One command of the shell.
 */
public interface ShellCommand
{
   void printHelp( PrintStream fout );

   /**
    * Returns the result text, or null or "" when there is none to show.
    */
   String execute( Shell shell, String command, String[] args, PrintStream fout );
}

package app;

import arc.exception.FailureInfo;
import arc.mf.client.ServerClient;

/**
 * Words a failure to log on for the login window. A fault of the program itself (an Error, or an
 * unchecked exception of the JDK) is FATAL.
 */
public class ErrorReporter implements ErrorHandler
{
   public ErrorReporter(LoginWindow window)
   {
      this.window = window;
   }

   @Override
   public FailureInfo handle(Throwable t)
   {
      String message = t.getMessage();

      if( t instanceof ServerClient.ExAuthenticationFailure )
      {
         message = "Logon failed for user '" + this.window.userField.getText() + "' in domain '"
            + this.window.domainField.getText() + "': check the password.";
      }
      else if( message == null )
      {
         message = t.getClass().getSimpleName();
      }

      FailureInfo failure = new FailureInfo(message);

      if( t instanceof Error || ( t instanceof RuntimeException && t.getClass().getName().startsWith("java.") ) )
      {
         failure.severity = FailureInfo.Severity.FATAL;
      }
      return failure;
   }

   private final LoginWindow window;
}

package app;

/**
 * Told of each change of the new password in the password change dialog.
 */
public interface ChangePasswordResponder
{
   void checkStrength(String password);
}

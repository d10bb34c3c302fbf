package app;

/**
 * Token credentials sent with every request instead of a session.
 */
public interface SessionToken
{
   String tokenType();

   String token();

   String app();
}

package app;

/**
 * Settings for sending mail.
 */
public class MailSettings
{
}

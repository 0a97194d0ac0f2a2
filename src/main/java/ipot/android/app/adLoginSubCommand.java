/*
 * Single-character sub-command codes for user login, PIN login, PIN logout and session login.
 */
package ipot.android.app;

final class adLoginSubCommand
{
 public static final char LOGIN_USER = 'C';
 public static final char LOGIN_PIN = 'F';
 public static final char LOGOUT_PIN = 'I';
 public static final char LOGIN_SESSION = 'H';
}

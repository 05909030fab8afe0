/*
 * Empty options type with no members, passed to the LoginTask constructor.
 */
package app.network;

public class LoginOptions {
}

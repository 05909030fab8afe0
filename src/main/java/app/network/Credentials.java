/*
 * Plain holder of an email and password, read by LoginTask when it builds the login request.
 */
package app.network;

public class Credentials implements app.network.CredentialsSource {
    public String email, password;
}

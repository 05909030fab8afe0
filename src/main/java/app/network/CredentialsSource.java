/*
 * Marker type for credentials; LoginTask casts its value to Credentials.
 */
package app.network;

public interface CredentialsSource {
}

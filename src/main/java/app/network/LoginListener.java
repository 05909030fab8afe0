/*
 * Marker type for login callbacks; LoginTask casts it to SignInProgressFragment.
 */
package app.network;

public interface LoginListener {
}

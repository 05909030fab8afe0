/*
 * Holds the outcome of a badge URL request: a success flag with a URI, or a failure with a
 * message.
 */
package app.network;

import android.net.Uri;

public class BadgeResult {
    public boolean success;
    public Uri uri;
    public String errorMessage;

    /**
     * Failure results always carry a null URI.
     */
    public static BadgeResult failure(String message) {
        return new BadgeResult(false, null, message);
    }

    public BadgeResult(boolean success, Uri uri, String errorMessage) {
        this.success = success;
        this.uri = uri;
        this.errorMessage = errorMessage;
    }
}

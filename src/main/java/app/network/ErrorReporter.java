package app.network;

/**
 * Marker type for the receivers of a publication list result; ErrorHandler is the one kind.
 */
public interface ErrorReporter {
}

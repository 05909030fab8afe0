package app.download;

/**
 * Interface for error reporting by download objects.
 */
public interface ErrorCallback {
  /**
   * Receives a human-readable description of a download failure.
   */
  void onError(String errorMessage);
}

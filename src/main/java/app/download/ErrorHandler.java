package app.download;

import app.network.ErrorReporter;

/**
 * Holds the callback that receives download errors.
 */
public class ErrorHandler implements ErrorReporter {
  /**
   * Set once in the constructor; the placeholder argument there is not kept.
   */
  public ErrorCallback listener;
 
  public ErrorHandler(ErrorCallback listener, DownloadPlaceholder placeholder) {
    this.listener = listener;
  }
}

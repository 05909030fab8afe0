package app.deeplink;

import android.content.Intent;

/**
 * Turns a launch intent into the intent of the screen it leads to, and gets first look at
 * activity results.
 */
public interface IntentHandler {
  /** The intent of the screen the launch intent leads to, or null when it is no deep link. */
  Intent buildReaderIntent(Intent intent);

  /** Returns true when the result was handled. */
  boolean handleAppResult(int requestCode, int resultCode, Intent data);
}

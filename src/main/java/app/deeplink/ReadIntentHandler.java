package app.deeplink;

import android.content.Intent;
import android.net.Uri;

import app.book.Publication;
import app.content.PublicationFiles;

import java.util.List;

import uk.co.dalnotra.reader.ui.login.LoginActivity;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

/**
 * Builds the reader intent for a READ deep link.
 */
public class ReadIntentHandler extends BaseIntentHandler implements IntentHandler {
  public LoginActivity activity;

  public ReadIntentHandler(LoginActivity activity) {
    this.activity = activity;
  }

  /**
   * Returns null unless the action is uk.nimbl.READ, the path has a first segment, and the
   * publication loads. The first segment is the publication code; the optional second segment is
   * the chapter id.
   */
  public Intent buildReaderIntent(Intent intent) {
    if (!("uk.nimbl.READ".equals(intent.getAction()))) return null;

    Uri uri = intent.getData();
    List<String> segments = uri.getPathSegments();
    String publicationCode;

    try {
      publicationCode = segments.get(0);
    } catch (IndexOutOfBoundsException e) {
      return null;
    }

    Intent readerIntent = new Intent(activity, ReaderActivity.class);
    // CLEAR_TOP reuses a running reader activity instead of stacking another one on top of it.
    readerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    // Don't try to launch if the publication loaded as "error"
    if ("error".equals(Publication.load(new PublicationFiles(activity, publicationCode))
        .publicationCode)) {
      return null;
    }

    // Pass on the fs publication code as an extra
    readerIntent.putExtra("fs_publication_code",
        publicationCode);

    if (segments.size() >= 2) {
      readerIntent.putExtra("chapter_id",
          segments.get(1));
    }

    return readerIntent;
  }

  /** Nothing is started for a result through this handler, so no result is handled. */
  public boolean handleAppResult(int requestCode, int resultCode, Intent data) {
    return false;
  }
}

/*
 * Starts a publication download. It checks that external storage is mounted, clears any old zip
 * under the app's external files directory, and moves the database record's download status
 * forward. It then hands a SyncManager.DownloadTask to an executor, with the starter as its
 * callback. Setup failures reach the StartErrorListener as text, but a record in an unexpected
 * status is left alone without a report.
 */
package app.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import app.concurrency.ReaderUtils;
import app.data.publication.PublicationDao;
import app.network.SyncManager;

import java.io.File;

import uk.co.dalnotra.reader.core.BearApplication;

public class DownloadStarter implements SyncManager.DownloadCallback {
  public interface StartErrorListener {
    public void onError(String description);
  }

  public StartErrorListener callback;
  public String publicationCode;
  public boolean started = false;

  public DownloadStarter(String publicationCode, StartErrorListener callback) {
    this.publicationCode = publicationCode;
    this.callback = callback;
  }

  /**
   * Removes the DownloadManager entry with this id, using the application context rather than one
   * from a caller.
   */
  public static void cancelDownload(long downloadId) {
    Context ctxt = BearApplication.instance;
    DownloadManager dm = (DownloadManager) ctxt.getSystemService(Context.DOWNLOAD_SERVICE);
    dm.remove(downloadId);
  }

  /**
   * Start a new download for a publication.
   */
  public static void start(String code, StartErrorListener listener) {
    DownloadStarter starter = new DownloadStarter(code, listener);
    if (starter.started)
      throw new IllegalStateException();
    starter.started = true;

    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      starter.callback.onError("Can't write to external storage");
      return;
    }
    final Context ctxt = BearApplication.instance;

    // The target is <external files dir>/<code>.zip, so code ABC gives ABC.zip; an existing file
    // is deleted first so the download writes a new one.
    File zipFile = new File(ctxt.getExternalFilesDir(null), starter.publicationCode + ".zip");
    if (zipFile.exists()) {
      if (!zipFile.delete()) {
        String error = "Failed to remove existing " + zipFile;
        starter.callback.onError(error);
        return;
      }
    }

    PublicationDao.Publication record = PublicationDao.getByCode(code);

    if (null == record) {
      starter.callback.onError(new StringBuilder("Unable to find publication record for ").append(starter.publicationCode).toString());
      return;
    }

    // Only status 0 (moved to 4) and status 5 (moved to 8) go on to download; any other status
    // returns without calling onError and without saving.
    switch (record.downloadStatus) {
      case 0:
        record.downloadStatus = 4;
        break;
      case 5:
        record.downloadStatus = 8;
        break;
      default:
        return;

    }
    // The new status is stored before the task is queued, so it is already saved when the download
    // begins.
    PublicationDao.updatePublication(record);

    // Runs on the executor from ReaderUtils.getSingleThreadExecutor, with the starter passed as
    // the task's DownloadCallback.
    new SyncManager.DownloadTask(record.code, record.serverVersion,
        record.title, Uri.fromFile(zipFile),
        starter).executeOnExecutor(ReaderUtils.getSingleThreadExecutor());
  }
}

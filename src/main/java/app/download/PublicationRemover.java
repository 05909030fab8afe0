/*
 * Deletes a publication from the device. removePublication marks its record with download status 9
 * and starts a DeleteTask. On a background thread, that task can first sync the removal to the
 * server, then deletes the publication's files and recordings, its database record and its
 * preferences, and drops its cached data and cover. While files are deleted, progress goes to the
 * ProgressListeners registered under the publication's code in the static listeners map, which
 * addListener fills and DeleteTask reads.
 */
package app.download;

import android.content.Context;
import android.os.AsyncTask;

import app.book.Publication;
import app.book.SettingsChangeFlag;
import app.concurrency.ReaderUtils;
import app.content.CoverCache;
import app.content.PublicationFiles;
import app.data.publication.KeyListenerRegistry;
import app.data.publication.PublicationDao;
import app.data.publication.PublicationDeleteOp;
import app.network.SyncManager;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;

import uk.co.dalnotra.reader.core.BearApplication;

/**
 * Handler for removing Publication resources, database entries, etc.
 */
public class PublicationRemover {
  public static class DeleteTask extends AsyncTask<Void, Void, Void> {
    private DeleteTask(String publicationCode, boolean removeFromServer,
        boolean resetRecord) {
      this.publicationCode = publicationCode;
      this.removeFromServer = removeFromServer;
      this.resetRecord = resetRecord;
    }

    public String publicationCode;
    public boolean removeFromServer;
    public boolean resetRecord;

    /**
     * bytesDeleted sums deleted file sizes, lastReported is bytesDeleted at the last progress
     * report, and thresholdSize is the record's installedSize, left at 0 (which turns reporting
     * off) when unknown.
     */
    public long bytesDeleted, lastReported, thresholdSize;

    @Override
    public Void doInBackground(Void... params) {
      PublicationDao.Publication record = PublicationDao.getByCode(publicationCode);

      // The favourite flag is cleared with sync reason 203 only when resetRecord is set and a
      // record exists; a publication sync then runs before any local file is touched.
      if (removeFromServer) {
        if (resetRecord && record != null) {
          record.setFavourite(false);
          record.setFavouriteNeedsSyncReason(203);
          record.saveIfChanged();
        }

        Publication pub = Publication.load(new PublicationFiles(BearApplication.instance, publicationCode));
        AsyncTask<Void, Void, Boolean> syncTask = SyncManager.startPublicationSync(pub, false);
        if (null != syncTask) {
          try {
            // Blocks this background thread until the sync finishes; an interruption or failure is
            // only printed, and deletion carries on.
            syncTask.get();
          } catch (InterruptedException e) {
            e.printStackTrace();
          } catch (ExecutionException e) {
            e.printStackTrace();
          }
        }

      }

      if (record != null && record.installedSize != null) {
        thresholdSize = record.installedSize;
      }

      final Context ctxt = BearApplication.instance;

      // Remove resources first
      File publicationDir = new File(
          PublicationFiles.externalRoot(ctxt), publicationCode);
      // Uses the task's own deleteRecursively so these files count toward progress; recordings
      // below go through ReaderUtils and are not counted.
      deleteRecursively(publicationDir);

      File recordingsDir = new File(new File(ctxt.getExternalFilesDir(null),
          "var_"), "recordings");
      ReaderUtils.deleteRecursively(new File(recordingsDir, publicationCode));

      // Finally the publication record:
      if (PublicationDao.manager().runInTransaction(new PublicationDeleteOp(publicationCode)))
        KeyListenerRegistry.notifyKey(publicationCode);

      // Now any preferences that the publication created.
      ctxt.getSharedPreferences("pub." + publicationCode, Context.MODE_PRIVATE).edit().clear().apply();

      // Flush the caches
      Publication.cache.remove(publicationCode);
      // Drops the in-memory cover bitmap and state for this code so no stale cover is shown.
      CoverCache.bitmaps.remove(publicationCode);
      CoverCache.states.remove(publicationCode);

      File cover = CoverCache.coverFile(publicationCode);
      if (cover.exists())
        cover.delete();

      // Marks caches as needing a clear for code that reads SettingsChangeFlag.needsCacheClear.
      SettingsChangeFlag.needsCacheClear = true;
      ReaderUtils.startLoadTask(null);
      return null;
    }

    /**
     * Deletes depth-first: children go before their directory, so dir.delete() sees it empty. The
     * walk stops at the first child that can't be deleted and returns false, and only file lengths
     * are added to bytesDeleted.
     */
    public final boolean deleteRecursively(File dir) {
      if (dir.isDirectory()) {
        for (String child : dir.list()) {
          if (!deleteRecursively(new File(dir, child)))
            return false;
        }
      } else {
        bytesDeleted += dir.length();
        // Reports about every 1/1024 of the installed size: with thresholdSize 10,485,760, a
        // report fires once more than 10,240 bytes have gone since the last one.
        if (thresholdSize != 0
            && (bytesDeleted - lastReported) > (thresholdSize / 1024)) {
          final String code = publicationCode;
          // Looks the set up at report time, so listeners added during the delete are seen;
          // CopyOnWriteArraySet iteration walks a snapshot.
          Set<PublicationRemover.ProgressListener> set = listeners.get(code);
          if (null != set) {
            for (PublicationRemover.ProgressListener listener : set)
              listener.onProgress(code, bytesDeleted, thresholdSize);
          }
          lastReported = bytesDeleted;
        }
      }
      return dir.delete();
    }
  }

  /**
   * Marks the record with status 9 before deletion starts, then runs the delete task
   * asynchronously. Status 3 or 5 sets the server flag.
   */
  public static void removePublication(String code, boolean resetRecord) {
    boolean removeFromServer = false;
    PublicationDao.Publication pub = PublicationDao.getByCode(code);

    if (null != pub) {
      // Only status 3 or 5 leads to server removal; a missing record means no server removal and
      // no status change.
      removeFromServer = 3 == pub.downloadStatus
          || 5 == pub.downloadStatus;

      // Status 9 is saved before the task is queued, so the record shows deletion in progress
      // straight away.
      pub.setDownloadStatus(9);
      pub.saveIfChanged();
    }

    new DeleteTask(code, removeFromServer, resetRecord).execute();
  }

  public static interface ProgressListener {
    public void onProgress(String pubCode, long amount, long threshold);
  }

  /**
   * Keyed by publication code; the deleting thread walks a snapshot of each set.
   */
  public static Map<String, Set<ProgressListener>> listeners = new ConcurrentHashMap<String, Set<ProgressListener>>();

  /**
   * Creates a copy-on-write set for a code on first use, then adds the listener; adding the same
   * listener twice keeps one entry.
   */
  public static void addListener(String code, ProgressListener listener) {
    Set<ProgressListener> set = listeners.get(code);
    if (null == set) {
      set = new CopyOnWriteArraySet<ProgressListener>();
      listeners.put(code, set);
    }
    set.add(listener);
  }
}

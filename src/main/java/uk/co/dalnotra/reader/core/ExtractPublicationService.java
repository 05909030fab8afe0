/*
 * Unpacks publication archives that finish downloading through the system DownloadManager, then
 * updates the stored publication record to match. DownloadMonitor, in an activity, turns
 * completion broadcasts and downloads already recorded as in progress into service starts carrying
 * a download id. onStartCommand queues each id to a single background HandlerThread, so
 * extractions run one at a time. DownloadHandler checks the record's state against the
 * DownloadManager row and extracts through replaceFileWithZip. Each failure either reverts the
 * record or adjusts its state, and may show a toast. Progress goes to listeners registered per
 * publication code in a static map.
 */
package uk.co.dalnotra.reader.core;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import app.book.Publication;
import app.book.SettingsChangeFlag;
import app.book.ToastRunnable;
import app.concurrency.ReaderUtils;
import app.content.Hook;
import app.content.PublicationFiles;
import app.content.PublicationSizes;
import app.data.publication.PublicationDao;
import app.network.SyncManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.zip.ZipEntry;

import uk.nimbl.eesforschools.R;

/**
 * Service for unzipping publication files downloaded with DownloadManager
 * into the publication directory.
 */

public class ExtractPublicationService extends Service {
    /**
     * Keyed by publication code and shared statically across instances. Listeners are added from
     * callers and iterated on the worker thread, which walks a snapshot of each set, and nothing
     * here removes them.
     */
    public static final Map<String, Set<ProgressListener>> progressListeners = new ConcurrentHashMap<>();
    /**
     * Created in onCreate and used by onDestroy and onStartCommand; null until onCreate has run.
     */
    public Looper workerLooper;
    public DownloadHandler handler;

    /**
     * Closes the descriptor and logs an IOException without passing it on, so cleanup in the
     * handler's catch blocks cannot replace the original failure.
     */
    public static void closeQuietly(ParcelFileDescriptor pfd) {
        try {
            pfd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the worker thread with the compressed bytes processed so far and the archive's
     * file size, both for the same publication code.
     */
    public interface ProgressListener {
        void onProgress(String publicationCode, long progress, long max);
    }

    /**
     * Creates the code's listener set on first use and then adds to it. Adding the same listener
     * twice has no effect, because the set ignores duplicates.
     */
    public static void addProgressListener(String publicationCode, ProgressListener listener) {
        Set<ProgressListener> listeners = progressListeners.get(publicationCode);
        if (listeners == null) {
            listeners = new CopyOnWriteArraySet<>();
            progressListeners.put(publicationCode, listeners);
        }
        listeners.add(listener);
    }

    /**
     * Passed to the zip extraction as its Hook. It adds up each entry's compressed size and
     * reports through notifyProgressListeners at most about 1024 times per archive.
     */
    public class ExtractionProgressTracker implements Hook {
        public final String publicationKey;
        public final long totalSize;
        public long totalCompressed = 0;
        public long lastReported = 0;

        public ExtractionProgressTracker(String publicationKey, long totalSize) {
            this.publicationKey = publicationKey;
            this.totalSize = totalSize;
        }

        @Override
        public void onEntryExtracted(ZipEntry entry) {
            totalCompressed += entry.getCompressedSize();
            // Reports only once more than a 1/1024 share of the total has built up since the last
            // report. For a 2,048,000-byte file the step is 2000 bytes, so entries totalling 1500
            // and then 700 bytes trigger one report at 2200. Below 1024 bytes the step is 0, so
            // every entry with a positive size reports.
            if ((totalCompressed - lastReported) > (totalSize / 1024)) {
                notifyProgressListeners(publicationKey, totalCompressed, totalSize);
                lastReported = totalCompressed;
            }
        }
    }

    /**
     * Reads the listener set live on each call, so a listener added during an extraction starts
     * receiving its later reports.
     */
    private void notifyProgressListeners(String publicationKey, long progress, long max) {
        Set<ProgressListener> pls = progressListeners.get(publicationKey);
        if (pls != null) {
            for (ProgressListener pl : pls) pl.onProgress(publicationKey, progress, max);
        }
    }

    /**
     * Raised by replaceFileWithZip when the target directory ends up as it was before the call.
     * That covers a failed cleanup of a stale .old or .new, a failed move to .old, and a failed
     * rename of .new after the old directory was restored.
     */
    public class FileReplaceException extends IOException {
        FileReplaceException(String message) {
            super(message);
        }
    }

    /**
     * Raised only when .new could not take the target's place and the old directory could not be
     * moved back. The target path is then missing, with its content left under .old and .new.
     */
    public class RenameRollbackException extends IOException {
        RenameRollbackException(String message) {
            super(message);
        }
    }

    /**
     * Wraps any IOException from the zip extraction itself; the target directory has not been
     * touched yet when this is thrown.
     */
    public class ExtractionException extends IOException {
        ExtractionException(String message, IOException cause) {
            super(message, cause);
        }
    }

    @Override
    public void onCreate() {
        // A single background looper handles every message in order, so two downloads never
        // extract at the same time or race on the same directories.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        workerLooper = thread.getLooper();
        handler = new DownloadHandler(workerLooper);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The worker thread ends with the service; the next start creates a new one.
        workerLooper.quitSafely();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra gives 0, which is treated as "no download". Such a message is still
        // queued so that its stopSelf call is made.
        long downloadId = intent.getLongExtra("download_id", 0);
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        if (downloadId != 0) msg.obj = downloadId;
        // Not sticky: if the process is killed, pending ids are not redelivered. They are found
        // again by resumeQueuedDownloads, which queries the stored states.
        handler.sendMessage(msg);
        return START_NOT_STICKY;
    }

    /**
     * Start-only service; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on workerLooper. Each message holds a download id as a Long in obj and the start id in
     * arg1.
     */
    public final class DownloadHandler extends Handler {
        public DownloadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Object o = msg.obj;
            if (o instanceof Long) {
                long downloadId = (Long) o;
                ExtractPublicationService service = ExtractPublicationService.this;
                DownloadManager downloadManager = (DownloadManager) service.getSystemService(Context.DOWNLOAD_SERVICE);
                PublicationDao.Publication download = PublicationDao.getByDownloadId(downloadId);
                // The record must still point at this exact download id. Only records in states 1,
                // 2, 6 or 7 are processed further; any other state falls through to stopSelf with
                // no change.
                if (download != null && download.downloadId == downloadId) {
                    int currentState = download.downloadStatus;
                    if (currentState == 1 || currentState == 2 || currentState == 6 || currentState == 7) {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);
                        Cursor c = downloadManager.query(query);
                        if (c != null) {
                            try {
                                if (c.moveToFirst()) {
                                    boolean justDownloaded = false;
                                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                    // A failed download reverts the record and shows the
                                    // DownloadManager reason code as text, using the record's own
                                    // code and server version.
                                    if (status == DownloadManager.STATUS_FAILED) {
                                        service.revertDownloadState(download);
                                        int reasonColumn = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                                        service.showErrorMessage(service.getString(R.string.error_downloading),
                                                ReaderUtils.describeErrorCode(c.getInt(reasonColumn)),
                                                download.code, download.serverVersion);
                                    } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                        int state = download.downloadStatus;
                                        // State 1 becomes 2 and 6 becomes 7 before extraction
                                        // starts, and only then is justDownloaded set. A repeat
                                        // message for a record already at 2 or 7 still extracts
                                        // but reports no unpacking error.
                                        switch (state) {
                                            case 1:
                                                download.downloadStatus = 2;
                                                PublicationDao.updatePublication(download);
                                                justDownloaded = true;
                                                break;
                                            case 6:
                                                download.downloadStatus = 7;
                                                PublicationDao.updatePublication(download);
                                                justDownloaded = true;
                                                break;
                                        }
                                        String fileName = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                        String description = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                                        // The description is split at its last underscore into
                                        // code and version, so "abc_def_12" yields code "abc_def"
                                        // and version 12. These parsed values, not the record's,
                                        // name the directory and fill the error message.
                                        int pos = description.lastIndexOf("_");
                                        String publicationCode = description.substring(0, pos);
                                        int version = Integer.parseInt(description.substring(pos + 1));
                                        String errorTitle = null;
                                        String errorDetail = null;
                                        ParcelFileDescriptor file = null;
                                        try {
                                            // If the file is no longer there, the record is
                                            // reverted and the error names the local URI, and no
                                            // extraction is tried.
                                            file = downloadManager.openDownloadedFile(downloadId);
                                        } catch (FileNotFoundException e) {
                                            service.revertDownloadState(download);
                                            errorTitle = service.getString(R.string.error_zip_file_missing);
                                            errorDetail = fileName;
                                        }
                                        if (file != null) {
                                            File rootDir = PublicationFiles.externalRoot(service);
                                            File publicationDir = new File(rootDir, publicationCode);
                                            try {
                                                FileDescriptor fd = file.getFileDescriptor();
                                                // The downloaded file's stat size serves as the
                                                // progress total that the summed compressed entry
                                                // sizes are measured against.
                                                replaceFileWithZip(fd, publicationDir, new ExtractionProgressTracker(download.code, file.getStatSize()));
                                                closeQuietly(file);
                                                // Runs only after a complete replacement. Dropping
                                                // the cached Publication before Publication.load
                                                // makes the load read the newly extracted files.
                                                downloadManager.remove(downloadId);
                                                Publication.cache.remove(download.code);
                                                SettingsChangeFlag.needsCacheClear = true;
                                                Publication publication = Publication.load(new PublicationFiles(service, download.code));
                                                PublicationDao.Publication publicationRecord = PublicationDao.getByCode(download.code);
                                                if (publicationRecord != null) {
                                                    // A version at or above the server version is marked
                                                    // 3, an older one 5, the same split
                                                    // revertDownloadState uses for states 6 and 7.
                                                    if (version >= publicationRecord.serverVersion) {
                                                        publicationRecord.downloadStatus = 3;
                                                    } else {
                                                        publicationRecord.downloadStatus = 5;
                                                    }
                                                    publicationRecord.version = version;
                                                    publicationRecord.installedSize = null;
                                                    // When the loaded publication reports the code
                                                    // "error", only the new status and version are
                                                    // saved. Sync counters, favourite marking and sync
                                                    // start are skipped. A size refresh still follows in
                                                    // both branches.
                                                    if ("error".equals(publication.publicationCode)) {
                                                        PublicationDao.updatePublication(publicationRecord);
                                                    } else {
                                                        publicationRecord.progressSyncNum = 0;
                                                        publicationRecord.selfEvaluationSyncNum = 0;
                                                        publicationRecord.performanceSyncNum = 0;
                                                        publicationRecord.setFavourite(true);
                                                        publicationRecord.setFavouriteNeedsSyncReason(203);
                                                        PublicationDao.updatePublication(publicationRecord);
                                                        SyncManager.startPublicationSync(publication, true);
                                                    }
                                                    PublicationSizes.startSizeRefresh(publicationRecord.code);
                                                }
                                            } catch (ExtractionException e) {
                                                closeQuietly(file);
                                                downloadManager.remove(downloadId);
                                                service.revertDownloadState(download);
                                                errorTitle = service.getString(R.string.error_unzipping);
                                                errorDetail = e.getMessage();
                                            } catch (FileReplaceException e) {
                                                closeQuietly(file);
                                                if (download.downloadStatus == 7) {
                                                    downloadManager.remove(downloadId);
                                                    download.downloadStatus = (download.version < download.serverVersion) ? 5 : 3;
                                                    PublicationDao.updatePublication(download);
                                                }
                                                if (justDownloaded) {
                                                    errorTitle = service.getString(R.string.error_unpacking);
                                                    errorDetail = e.getMessage();
                                                }
                                            } catch (RenameRollbackException e) {
                                                closeQuietly(file);
                                                if (download.downloadStatus == 7) {
                                                    download.downloadStatus = 2;
                                                    download.version = 0;
                                                    PublicationDao.updatePublication(download);
                                                }
                                                if (justDownloaded) {
                                                    errorTitle = service.getString(R.string.error_unpacking);
                                                    errorDetail = e.getMessage();
                                                }
                                            }
                                        }
                                        if (errorTitle != null) {
                                            service.showErrorMessage(errorTitle, errorDetail, publicationCode, version);
                                        }
                                    }
                                }
                            } finally {
                                c.close();
                            }
                        }
                    }
                }
            }
            // Runs for every message, processed or skipped. stopSelf with a start id stops the
            // service only when that id is the latest start, so a later queued download keeps it
            // alive.
            stopSelf(msg.arg1);
        }
    }

    /**
     * Owned by an activity. Its receiver and resumeQueuedDownloads both start the service with a
     * download id, so the service does not need the activity to stay alive while extracting.
     */
    public static class DownloadMonitor {
        public Activity activity;
        public BroadcastReceiver completionReceiver;

        public DownloadMonitor(Activity activity) {
            this.activity = activity;
            completionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts without a download id give 0 and are ignored.
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    if (downloadId != 0) {
                        Intent service = new Intent(DownloadMonitor.this.activity, ExtractPublicationService.class);
                        service.putExtra("download_id", downloadId);
                        DownloadMonitor.this.activity.startService(service);
                    }
                }
            };
        }

        public void resumeQueuedDownloads() {
            // The receiver is registered before the query, so a download that completes while the
            // query runs still starts the service. Records already past states 1, 2, 6 and 7 are
            // skipped by the handler, so a second start for them does nothing.
            activity.registerReceiver(completionReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
            ArrayList<Long> activeDownloads = new ArrayList<>();
            // Uses the same four states that DownloadHandler accepts, so every download it could
            // still process gets queued again.
            Cursor downloads = PublicationDao.manager().rawQuery("SELECT " + PublicationDao.PublicationColumn.DOWNLOAD_ID
                    + " FROM publications WHERE " + PublicationDao.PublicationColumn.DOWNLOAD_STATUS + " IN ( "
                    + 1 + ", " + 2 + ", " + 6 + ", " + 7 + ")", new String[0]);
            try {
                while (downloads.moveToNext()) {
                    // Rows with a null download id are skipped rather than read as 0.
                    if (!downloads.isNull(0)) activeDownloads.add(downloads.getLong(0));
                }
            } catch (Throwable t) {
                // On any failure while reading, the cursor is closed, any error from closing is
                // ignored, and the original throwable is rethrown. The normal path closes it after
                // the loop.
                if (downloads != null) try {
                    downloads.close();
                } catch (Throwable ignored) {
                }
                throw t;
            }
            downloads.close();
            for (long downloadId : activeDownloads) {
                Intent intent = new Intent(activity, ExtractPublicationService.class);
                intent.putExtra("download_id", downloadId);
                activity.startService(intent);
            }
        }
    }

    /**
     * Builds sibling paths by adding suffixes: a target of root/ABC uses root/ABC.new for
     * extraction and root/ABC.old for the previous content. The swap is two renames: the target
     * goes to .old, then .new goes to the target. The exception type tells the caller what state
     * the target is left in.
     */
    public final void replaceFileWithZip(FileDescriptor zippedFd, File targetDir, Hook hook) throws ExtractionException, RenameRollbackException, FileReplaceException {
        try {
            String targetSubDir = targetDir.getPath();
            String newSubDir = targetSubDir + ".new";
            String oldSubDir = targetSubDir + ".old";

            File oldDir = new File(oldSubDir);
            // Leftovers from an earlier interrupted run are removed first, so the renames below
            // never land on an existing path.
            if (oldDir.exists() && !ReaderUtils.deleteRecursively(oldDir)) {
                throw new FileReplaceException("removing existing .old failed");
            }

            File newDir = new File(newSubDir);

            if (newDir.exists() && !ReaderUtils.deleteRecursively(newDir)) {
                throw new FileReplaceException("removing existing .new failed");
            }

            try {
                // The hook receives each extracted entry, which drives progress reporting while
                // .new is filled.
                ReaderUtils.extractZipFile(zippedFd, newDir, hook);
            } catch (IOException e) {
                throw new ExtractionException("extracting zip file failed", e);
            }

            //we now have newDir containing the unzipped content. move the existing dir to .old and rename

            boolean fileExists = targetDir.exists();
            if (fileExists) {
                if (!targetDir.renameTo(oldDir)) {
                    throw new FileReplaceException("rename to .old failed");
                }
            }

            if (!newDir.renameTo(new File(targetSubDir))) {
                // When no target existed there was nothing moved to .old, so the failed rename
                // counts as rolled back and is reported as a FileReplaceException.
                boolean rolledBackOldRename = !fileExists || oldDir.renameTo(targetDir);

                if (rolledBackOldRename) {
                    throw new FileReplaceException("rename of .new failed");
                } else {
                    throw new RenameRollbackException("rename of .new failed; rename back of .old failed");
                }
            }

            ReaderUtils.deleteRecursively(oldDir); //result is not checked
        } catch (IOException e) {
            e.toString();
            throw e;
        }
    }

    /**
     * States 1 and 2 with purchase status 17 delete the whole record. Otherwise they reset to 0.
     * States 6 and 7 return to 5 when the stored version is older than the server version and to 3
     * when it is not. Any other state is left alone, without a write.
     */
    public final void revertDownloadState(PublicationDao.Publication publication) {
        int newState;
        switch (publication.downloadStatus) {
            case 1:
            case 2:
                if (publication.purchaseStatus == 17) {
                    PublicationDao.deletePublication(publication.code);
                    return;
                } else {
                    newState = 0;
                }
                break;
            case 6:
            case 7:
                newState = (publication.version < publication.serverVersion) ? 5 : 3;
                break;
            default:
                return;
        }
        publication.downloadStatus = newState;
        PublicationDao.updatePublication(publication);
    }

    /**
     * A version of -1 leaves out the version line, and a null code leaves out the code line. The
     * toast is posted to the main looper because callers run on the worker thread.
     */
    public final void showErrorMessage(final String errorTitle, final String errorDetail, final String publicationCode, final int version) {
        StringBuilder message = new StringBuilder();
        message.append(errorTitle).append("\n\n").append(errorDetail);
        if (publicationCode != null) message.append("\npublication code: ").append(publicationCode);
        if (version != -1) message.append("\nversion: ").append(version);
        new Handler(Looper.getMainLooper()).post(new ToastRunnable(this, this, message.toString()));
    }
}

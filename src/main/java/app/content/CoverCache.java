/*
 * Keeps publication cover bitmaps in memory and in a "_covers" directory on external storage, and
 * tells listeners when one arrives. ensureLoaded drives a per-code state machine in states: an
 * unrequested cover is first read from disk by LocalLoadTask, a missing or unreadable file leads
 * to a DownloadTask, and a loaded cover is fetched again when its database record shows a newer
 * version. Both task kinds share one lazily created four-thread executor. A failed connection sets
 * fetchDisabled, after which every fetch is marked failed without using the network.
 */
package app.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Pair;

import app.data.publication.PublicationDao;
import app.network.DownloadResult;
import app.network.NetworkClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import uk.co.dalnotra.reader.core.BearApplication;

public class CoverCache {
    public interface CoverListener {
        void onCoverChanged(String pub);
    }

    public enum CoverState {
        UNREQUESTED,
        LOADING_LOCAL,
        LOADED_LOCAL,
        ASSET_MISSING,
        DOWNLOAD_STARTED,
        DOWNLOAD_COMPLETED,
        DOWNLOAD_FAILED,
        UPDATE_STARTED,
        UPDATE_FAILED
    }

    /**
     * All keyed by publication code. Nothing in this class removes an entry from states, so a
     * cover that failed or is in progress is not requested again by ensureLoaded.
     */
    public static final Set<CoverListener> listeners = new HashSet<>();
    public static final Map<String, Bitmap> bitmaps = new HashMap<>();
    public static final Map<String, CoverState> states = new HashMap<>();
    public static File cacheDir = null;
    /**
     * Set to true by DownloadTask when a connection cannot be opened; nothing here sets it back to
     * false.
     */
    public static boolean fetchDisabled = false;
    public static Executor executor = null;

    /**
     * Returns the directory in which covers are cached.
     */
    public static File cacheDirectory() {
        if (cacheDir == null) {
            Context context = BearApplication.instance;
            cacheDir = new File(context.getExternalFilesDir(null), "_covers");
        }
        return cacheDir;
    }

    public static File coverFile(String pub) {
        return new File(cacheDirectory(), pub + ".png");
    }

    /**
     * Moves top-level .png files into the cover directory. Nothing is moved when storage is
     * unavailable and list() returns null.
     */
    public static void migrateLegacyCovers(Context context) {
        File externalRoot = context.getExternalFilesDir(null);
        File cacheDir = cacheDirectory();
        cacheDir.mkdirs();

        String[] listing = externalRoot.list();
        if (listing == null) return;
        for (String entry : listing) {
            if (entry.endsWith(".png")) {
                File file = new File(externalRoot, entry);
                if (file.isFile()) {
                    file.renameTo(new File(cacheDir, entry));
                }
            }
        }
    }

    /**
     * Returns whatever bitmap is in memory now, possibly null, and then starts a load or a
     * staleness check; a bitmap that arrives later reaches callers through the listeners.
     */
    public static Bitmap getCachedBitmap(String pub) {
        Bitmap bmap = bitmaps.get(pub);
        ensureLoaded(pub);
        return bmap;
    }

    public static void ensureLoaded(String pub) {
        // Only UNREQUESTED starts a load, and a loaded cover gets a staleness check; any other
        // state (loading, downloading or failed) is left alone, so no duplicate task starts.
        switch (states.getOrDefault(pub, CoverState.UNREQUESTED)) {
            case UNREQUESTED:
                // The state is set before the task is queued, so a second call during the load
                // falls into the no-op branch.
                states.put(pub, CoverState.LOADING_LOCAL);
                LocalLoadTask task = new LocalLoadTask(pub);
                if (executor == null) executor = Executors.newFixedThreadPool(4);
                task.executeOnExecutor(executor);
                break;
            case LOADED_LOCAL:
            case DOWNLOAD_COMPLETED:
                refreshIfStale(pub);
                break;
        }
    }

    public static void refreshIfStale(String code) {
        if (fetchDisabled) {
            return;
        }

        PublicationDao.Publication pub = PublicationDao.getByCode(code);
        if (pub == null) {
            return;
        }

        // A record whose serverVersion is behind its active version is skipped; otherwise a fetch
        // starts only when the active version is newer than localCoverVersion. E.g. active 3,
        // server 3, local 2 fetches; active 3, local 3 returns; active 4, server 3 returns.
        int lastSeenVersion = pub.getActiveVersion();
        if (pub.serverVersion < lastSeenVersion) {
            return;
        }

        if (lastSeenVersion <= pub.localCoverVersion) {
            // Cached version is up to date.
            return;
        }

        startFetch(code, true);
    }

    public static void startFetch(String code, boolean stale) {
        if (fetchDisabled) {
            // With fetching disabled the state goes straight to the failed value DownloadTask
            // would have recorded.
            states.put(code, stale ? CoverState.UPDATE_FAILED : CoverState.DOWNLOAD_FAILED);
            return;
        }

        // DownloadTask.onPostExecute reads this STARTED state to tell a failed update from a
        // failed first download.
        states.put(code, stale ? CoverState.UPDATE_STARTED : CoverState.DOWNLOAD_STARTED);
        DownloadTask task = new DownloadTask(code);
        if (executor == null) {
            executor = Executors.newFixedThreadPool(4);
        }
        task.executeOnExecutor(executor);
    }

    public static abstract class CoverTask extends AsyncTask<Void, Void, Bitmap> {
        public String code;

        public CoverTask(String code) {
            this.code = code;
        }

        /**
         * Called from onPostExecute, so on the main thread; the bitmap is stored before the
         * listeners are told, so each one can read it with getCachedBitmap.
         */
        public void deliver(Bitmap bmap) {
            bitmaps.put(code, bmap);
            for (CoverListener listener : listeners) {
                listener.onCoverChanged(code);
            }
        }
    }

    public static class LocalLoadTask extends CoverTask {
        public LocalLoadTask(String code) {
            super(code);
        }

        @Override
        public Bitmap doInBackground(Void... vs) {
            InputStream instream;
            Bitmap bitmap = null;
            // A missing file, a read error or a file that cannot be decoded all leave bitmap null,
            // and onPostExecute treats each of them as not cached.
            try {
                File file = coverFile(code);
                instream = new FileInputStream(file);
                try {
                    bitmap = BitmapFactory.decodeStream(instream);
                } finally {
                    instream.close();
                }
            } catch (FileNotFoundException ex) {
            } catch (IOException e) {
            }
            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            if (bitmap == null) {
                // Image isn't cached locally, so fetch it.
                startFetch(code, false);
            } else {
                // The state is set before refreshIfStale, so a stale cover moves on to
                // UPDATE_STARTED while the old bitmap is still delivered and shown.
                states.put(code, CoverState.LOADED_LOCAL);
                // Fetch it if it's stale
                refreshIfStale(code);

                deliver(bitmap);
            }
        }
    }

    public static class DownloadTask extends CoverTask {
        public DownloadTask(String code) {
            super(code);
        }

        @Override
        public Bitmap doInBackground(Void... vs) {
            DownloadResult result;
            Bitmap bitmap = null;

            HttpURLConnection conn = null;

            try {
                conn = NetworkClient.openConnection("download-publication-icon", code);
            } catch (IOException e) {
                // Network isn't available; stop trying to download again.
                fetchDisabled = true;
                return null;
            }

            try {
                int status = conn.getResponseCode();
                // Any non-200 response ends the task with null, which onPostExecute turns into a
                // failed state.
                if (status != HttpURLConnection.HTTP_OK) {
                    NetworkClient.HttpResponse response = new NetworkClient.HttpResponse(conn);
                    conn.disconnect();

                    result = DownloadResult.HTTP_ERROR;
                    if ("NOTFOUND".equals(response.firstLine)) {
                        result = DownloadResult.FENMEZO_NO_IMAGE;
                    }

                    return null;
                }

                InputStream instream = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(instream);
                instream.close();
                conn.disconnect();
                // A decode failure gives a null bitmap and IMAGE_ERROR, so nothing is saved or
                // recorded.
                result = bitmap == null ? DownloadResult.IMAGE_ERROR : DownloadResult.OK;
            } catch (IOException ex) {
                result = DownloadResult.HTTP_ERROR;
                conn.disconnect();
                bitmap = null;
            }

            // Try to save the downloaded bitmap
            if (bitmap != null) {
                cacheDirectory().mkdirs();

                // The cover is written as PNG into the same file LocalLoadTask reads, replacing
                // any older copy; the quality argument has no effect for PNG.
                File file = coverFile(code);
                try (FileOutputStream outstream = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstream);
                } catch (IOException e) {
                    // A write failure keeps the bitmap for display but stops the version from
                    // being recorded, so the next staleness check fetches it again.
                    result = DownloadResult.LOCAL_FILE_ERROR;
                }
            }

            // If we downloaded it successfully, mark in the information db that we have the
            // current version filed.
            if (result == DownloadResult.OK) {
                // localCoverVersion takes serverVersion, and refreshIfStale later compares it with
                // the active version.
                PublicationDao.Publication pub = PublicationDao.getByCode(code);
                if (pub != null) {
                    int us = pub.serverVersion;
                    if (pub.localCoverVersion != us) {
                        pub.localCoverVersion = us;
                        pub.changed = true;
                    }
                    pub.saveIfChanged();
                }
            }

            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            if (bitmap == null) {
                // DOWNLOAD_FAILED if it was a download request;
                // UPDATE_FAILED if it was an update request.
                if (states.get(code) == CoverState.UPDATE_STARTED) {
                    states.put(code, CoverState.UPDATE_FAILED);
                } else {
                    states.put(code, CoverState.DOWNLOAD_FAILED);
                }
            } else {
                // An update also ends in DOWNLOAD_COMPLETED, so later ensureLoaded calls run the
                // staleness check again.
                states.put(code, CoverState.DOWNLOAD_COMPLETED);
                deliver(bitmap);
            }
        }
    }
}

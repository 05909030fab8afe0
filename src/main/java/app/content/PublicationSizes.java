/*
 * Measures a publication's directory in a background task and stores the size on its database
 * record, or null when the directory is absent. startSizeRefresh puts the code in inFlight before
 * the task starts, and the task removes it only after saving, so a second request for the same
 * code while one runs is dropped.
 */
package app.content;

import android.content.Context;
import android.os.AsyncTask;

import app.concurrency.ReaderUtils;
import app.data.publication.PublicationDao;
import uk.co.dalnotra.reader.core.BearApplication;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PublicationSizes {

    // Publications whose size refresh is currently running.
    public static Set<String> inFlight =
            Collections.synchronizedSet(new HashSet<String>());

    /**
     * The sizes of publications are kept in a cache in the DB, for speed of reference.
     * Start an async task to refresh the size.
     */
    public static void startSizeRefresh(String code) {
        if (inFlight.contains(code)) {
            return;
        }
        inFlight.add(code);

        AsyncTask task = new SizeTask(code);
        task.execute();
    }

    public static class SizeTask extends AsyncTask {
        public String publication;
        public SizeTask(String code) {
            publication = code;
        }
        @Override
        public Object doInBackground(Object... args) {
            Long result;
            Context context = BearApplication.instance;
            File root = PublicationFiles.externalRoot(context);
            File dir = new File(root, publication);
            if (!dir.isDirectory()) {
                result = null;
            } else {
                result = Long.valueOf(ReaderUtils.directorySize(dir));
            }

            return result;
        }

        @Override
        public void onPostExecute(Object result) {
            Long size = (Long) result;
            PublicationDao.Publication pub = PublicationDao.getByCode(publication);
            // The record changes only when the values differ: two nulls or equal sizes leave it
            // untouched. E.g. 5000 stored and 5200 measured becomes 5200, and a directory that has
            // vanished sets it back to null.
            if (size != null || pub.installedSize != null) {
                if (size == null || pub.installedSize == null || !pub.installedSize.equals(size)) {
                    pub.installedSize = size;
                    pub.changed = true;
                }
            }
            pub.saveIfChanged();

            inFlight.remove(publication);
        }
    }
}

/*
 * Calls SyncManager.syncProgress in the background for each stored publication whose download
 * status is 3 or 5. Each one is first loaded from its files and then passed on with the force flag
 * and token. The result reports whether every call succeeded.
 */
package app.network;

import android.os.AsyncTask;

import app.book.Publication;
import app.content.PublicationFiles;
import app.data.publication.PublicationDao;

import java.util.Map;

import uk.co.dalnotra.reader.core.BearApplication;

public class SyncAllTask extends AsyncTask<Void, Void, Boolean> {
    public boolean force;
    public String token;

    public SyncAllTask(boolean force, String token, ExtraArgs extra) {
        this.force = force;
        this.token = token;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        Map<String, PublicationDao.Publication> pubMap = PublicationDao.getAllPublications();
        BearApplication app = BearApplication.instance;
        boolean allSuccessful = true;
        for (PublicationDao.Publication item : pubMap.values()) {
            if (item.downloadStatus == 3 || item.downloadStatus == 5) {
                PublicationFiles files = new PublicationFiles(app, item.code);
                Publication p = Publication.load(files);
                // A publication whose files load with the error code is skipped and does not count
                // as a failure.
                if (p.publicationCode.equals("error")) {
                    continue;
                }
                // A failure is recorded but the loop goes on; with nothing to sync the result is
                // true.
                if (!SyncManager.syncProgress(p, force, token)) {
                    allSuccessful = false;
                }
            }
        }
        return allSuccessful;
    }
}

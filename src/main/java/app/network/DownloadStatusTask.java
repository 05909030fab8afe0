package app.network;

import android.os.AsyncTask;

import app.book.Publication;
import app.content.PublicationFiles;
import app.data.publication.PublicationDao;

import java.util.Map;

import uk.co.dalnotra.reader.core.BearApplication;

/**
 * Syncs progress for every publication whose download status is 3 or 5, returning false if any
 * sync fails.
 */
public class DownloadStatusTask extends AsyncTask<Void, Void, Boolean> {
    public boolean force;
    public String key;

    public DownloadStatusTask(boolean force, String key, ExtraArgs extra) {
        this.force = force;
        this.key = key;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        boolean force = this.force;
        String key = this.key;
        Map<String, PublicationDao.Publication> pubMap = PublicationDao.getAllPublications();
        BearApplication app = BearApplication.instance;
        boolean allSuccessful = true;
        for (PublicationDao.Publication item : pubMap.values()) {
            if (item.downloadStatus == 3 || item.downloadStatus == 5) {
                PublicationFiles files = new PublicationFiles(app, item.code);
                Publication p = Publication.load(files);
                // Publications that fail to load are skipped and do not count as failures.
                if (p.publicationCode.equals("error")) {
                    continue;
                }
                if (!SyncManager.syncProgress(p, force, key)) {
                    allSuccessful = false;
                }
            }
        }
        return allSuccessful;
    }
}

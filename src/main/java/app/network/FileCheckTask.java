package app.network;

import android.os.AsyncTask;

import app.book.Publication;

/**
 * Syncs progress for one publication, returning whether the sync succeeded.
 */
public class FileCheckTask extends AsyncTask<Void, Void, Boolean> {
    public boolean force;
    public String key;
    public Publication publication;

    public FileCheckTask(Publication publication, boolean force, String key, ExtraArgs extra) {
        this.publication = publication;
        this.force = force;
        this.key = key;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        Publication p = publication;
        boolean force = this.force;
        String key = this.key;
        boolean result = SyncManager.syncProgress(p, force, key);
        return result;
    }
}

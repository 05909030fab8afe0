/*
 * Runs a progress sync for one publication off the main thread. The constructor stores the
 * publication, the force flag and the token, and doInBackground passes them to
 * SyncManager.syncProgress, whose Boolean becomes the task's result.
 */
package app.network;

import android.os.AsyncTask;

import app.book.Publication;

public class PublicationSyncTask extends AsyncTask<Void, Void, Boolean> {
    public boolean force;
    public String token;
    public Publication publication;

    public PublicationSyncTask(Publication publication, boolean force, String token, ExtraArgs extra) {
        this.publication = publication;
        this.force = force;
        this.token = token;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        return SyncManager.syncProgress(publication, force, token);
    }
}

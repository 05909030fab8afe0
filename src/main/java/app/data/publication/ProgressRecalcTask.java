/*
 * Runs ProgressTable.recalculateProgress for one publication on an AsyncTask background thread;
 * the returned Boolean is always true and reports nothing.
 */
package app.data.publication;

import android.os.AsyncTask;

import app.book.Publication;

public class ProgressRecalcTask extends AsyncTask<Void, Void, Boolean> {
    public final Publication publication;

    public ProgressRecalcTask(Publication publication) {
        this.publication = publication;
    }

    @Override
    public Boolean doInBackground(Void... nothing) {
        ProgressTable.recalculateProgress(publication);
        return true;
    }
}

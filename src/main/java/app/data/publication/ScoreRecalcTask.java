/*
 * Runs PerformanceTable.recalculateScores for one publication on an AsyncTask background thread;
 * the returned Boolean is always true and reports nothing.
 */
package app.data.publication;

import android.os.AsyncTask;

import app.book.Publication;

public class ScoreRecalcTask extends AsyncTask<Void, Void, Boolean> {

    public final Publication publication;

    public ScoreRecalcTask(Publication publication) {
        this.publication = publication;
    }

    @Override
    public Boolean doInBackground(Void... nothing) {
        PerformanceTable.recalculateScores(publication);
        return true;
    }
}

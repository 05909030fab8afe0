/*
 * Applies a maximum and a progress value, both captured at construction, to a ProgressBar when
 * run; the activity argument is not stored.
 */
package app.library.courses;

import android.widget.ProgressBar;

import uk.co.dalnotra.reader.ui.library.PublicationDetailsActivity;

public class ProgressUpdater implements Runnable {

    public final ProgressBar progressBar;
    public final int max;
    public final int progress;

    public ProgressUpdater(PublicationDetailsActivity activity, ProgressBar bar, int max, int progress) {
        this.progressBar = bar;
        this.max = max;
        this.progress = progress;
    }

    @Override
    public void run() {
        // The maximum is set first so that setProgress clamps against the new range rather than
        // the old one.
        this.progressBar.setMax(this.max);
        this.progressBar.setProgress(this.progress);
    }
}

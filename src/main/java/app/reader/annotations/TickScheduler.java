/*
 * Holds the publication, handler and runnable that a Ticker uses to post its repeating sync.
 */
package app.reader.annotations;

import android.os.Handler;

import app.book.Publication;

public class TickScheduler {
    public Publication publication;
    public Runnable tickRunnable;
    public Handler handler;
    public TickScheduler(Publication pub) {
        publication = pub;
    }
}

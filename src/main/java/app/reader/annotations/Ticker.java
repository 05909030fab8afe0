/*
 * Runs a publication sync every five minutes on the owner's handler, which must be set first; the
 * first run and every twelfth after it, hourly, ask for updates.
 */
package app.reader.annotations;

import app.network.SyncManager;

public class Ticker implements Runnable {
    public int count;
    public final TickScheduler owner;
    public Ticker(TickScheduler owner) {
        this.owner = owner;
        count = 0;
    }
    @Override
    public void run() {
        boolean doUpdates;
        if (count== 0) {
            count = 12 - 1;
            doUpdates = true;
        } else {
            count--;
            doUpdates = false;
        }
        SyncManager.startPublicationSync(owner.publication, doUpdates);
        owner.handler.postDelayed(this, 1000 * 60 * 5);
    }
}

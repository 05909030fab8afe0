package app.data.publication;

import androidx.loader.content.AsyncTaskLoader;

import uk.co.dalnotra.reader.core.BearApplication;

/**
 * A loader that caches its last result and sits in its manager runner's pending set from start
 * until reset.
 */
public abstract class TrackedLoader<D> extends AsyncTaskLoader<D> {

    public PendingRunner registry;

    /**
     * The last delivered result. Null means nothing has loaded yet, which forces a load on start.
     */
    public D value;

    public TrackedLoader(DatabaseManager m) {
        super(BearApplication.instance);
        // Shares the manager's pending runner, which this object joins and leaves through its
        // pending set.
        this.registry = m.dispatcher;
    }

    @Override
    public void deliverResult(D value) {
        if (!isReset()) {
            // The value is cached even when not passed on, so onStartLoading() can pass it on later.
            this.value = value;
            if (isStarted()) {
                super.deliverResult(value);
            }
        }
    }

    @Override
    public void onReset() {
        // Leaving the pending set and dropping the cached value happen together; the value is
        // rebuilt on the next onStartLoading().
        registry.pending.remove(this);
        value = null;
    }


    @Override
    public void onStartLoading() {
        if (value != null && !isReset()) {
            this.deliverResult(value);
        }
        // Joins the pending set after any cached value is passed on.
        registry.pending.add(this);
        // A change flagged while stopped is consumed here and forces a fresh load, even when a
        // cached value was just passed on.
        boolean dispatched = takeContentChanged();
        if (dispatched || value == null) {
            forceLoad();
        }
    }
}

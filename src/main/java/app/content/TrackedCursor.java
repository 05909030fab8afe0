package app.content;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import app.data.publication.PendingRunner;

/**
 * Cursor loader that keeps itself in registry.pending while it is started.
 */
public class TrackedCursor extends SQLiteCursorLoader {
    public PendingRunner registry = null;

    /**
     * Creates a cursor loader that registers itself with the registry while started.
     *
     * @param context the context in which the cursor is being populated
     * @param registry the registry of started loaders
     * @param helper the database helper to query
     * @param sql the SQL query
     * @param args the query arguments
     */
    public TrackedCursor(Context context, PendingRunner registry, SQLiteOpenHelper helper, String sql, String[] args) {
        super(context, helper, sql, args);
        this.registry = registry;
    }

    @Override
    public void onReset() {
        onStopLoading();
        Cursor cursor = lastCursor;
        if (cursor != null && !cursor.isClosed()) {
            lastCursor.close();
        }

        // Drop the cursor so it won't be reused
        lastCursor = null;

        registry.pending.remove(this);
    }

    @Override
    public void onStartLoading() {
        Cursor cursor = lastCursor;
        if (cursor != null) {
            deliverResult(cursor);
        }
        // Take the content-changed flag
        // The flag is cleared before the reload so that a change arriving during the reload is
        // kept.
        boolean changed = takeContentChanged();
        if (changed || lastCursor == null) {
            forceLoad();
        }

        registry.pending.add(this);
    }
}

package app.content;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import app.data.publication.PendingRunner;

import b.b.a.a.a_2;

/**
 * Cursor loader that keeps itself in registry.pending while it is started.
 */
public class TrackedCursor extends a_2 {
    public PendingRunner registry = null;

    /**
     * Creates a cursor loader that registers itself with the registry while started.
     *
     * @param context the context in which the cursor is being populated
     * @param registry the registry of started loaders
     * @param query the database helper to query
     * @param str the SQL query
     * @param args the query arguments
     */
    public TrackedCursor(Context context, PendingRunner registry, SQLiteOpenHelper query, String str, String[] args) {
        super(context, query, str, args);
        this.registry = registry;
    }

    @Override
    public void e() {
        c();
        Cursor cursor = l;
        if (cursor != null && !cursor.isClosed()) {
            l.close();
        }

        // Drop the cursor so it won't be reused
        l = null;

        registry.pending.remove(this);
    }

    @Override
    public void f() {
        Cursor cursor = l;
        if (cursor != null) {
            l(cursor);
        }
        // Take the content-changed flag
        boolean changed = f;
        // The flag is cleared before the reload so that a change arriving during the reload is
        // kept.
        f = false;
        g_3 |= changed;
        if (changed || l == null) {
            d();
        }

        registry.pending.add(this);
    }
}

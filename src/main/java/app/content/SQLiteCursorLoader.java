package app.content;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loader that runs one SQL query on a database helper in the background and keeps the last cursor.
 */
public class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {
    public SQLiteOpenHelper helper;
    public String sql;
    public String[] args;
    public Cursor lastCursor = null;

    public SQLiteCursorLoader(Context context, SQLiteOpenHelper helper, String sql, String[] args) {
        super(context);
        this.helper = helper;
        this.sql = sql;
        this.args = args;
    }

    @Override
    public Cursor loadInBackground() {
        // Runs on the loader's worker thread; args fill the ? placeholders in sql in order.
        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, args);
        if (cursor != null) {
            // Fills the cursor window here, off the main thread.
            cursor.getCount();
        }
        return cursor;
    }

    /** Passes the new cursor on and closes the one it replaces. */
    @Override
    public void deliverResult(Cursor cursor) {
        // After a reset no one will own a new cursor, so it is closed rather than kept.
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        // Kept even while stopped, so this is the cursor closed on the next delivery.
        Cursor oldCursor = lastCursor;
        lastCursor = cursor;
        if (isStarted()) {
            super.deliverResult(cursor);
        }
        // The old cursor closes only after the new one is passed on, so the consumer has already
        // switched. The same cursor delivered twice is never closed here.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStopLoading() {
        // A cancelled load's cursor comes back through onCanceled, which closes it.
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}

/*
 * Wraps access to the shared AppDatabase singleton: background and synchronous inserts and
 * updates, raw queries, and steps run through AppDatabase.runStep. Write paths call notifyChanged,
 * which posts the dispatcher's flushTask to its handler. The async paths call it unconditionally
 * and the others only on success. createQuery hands the same dispatcher to every TrackedCursor it
 * builds.
 */
package app.data.publication;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import app.content.SQLiteCursorLoader;
import app.content.TrackedCursor;

import uk.co.dalnotra.reader.core.BearApplication;

public class DatabaseManager {
  /**
   * Created once per manager; it is passed to each TrackedCursor from createQuery and is the
   * target that notifyChanged posts to.
   */
  public PendingRunner dispatcher = null;
  /**
   * Has no methods of its own; TagLabelLoader casts any instance it receives to
   * TagStore.TagListRequest.
   */
  public interface TagListCallback {}

  public DatabaseManager() {
    dispatcher = new PendingRunner();
  }

  public SQLiteCursorLoader createQuery(String sql, String[] selectionArgs) {
    return new TrackedCursor(BearApplication.instance, dispatcher, AppDatabase.getInstance(), sql, selectionArgs);
  }

  public void notifyChanged() {
    dispatcher.handler.post(dispatcher.flushTask);
  }

  /**
   * Returns runStep's result unchanged; only a true result posts a change notification, so a step
   * returning false notifies no one.
   */
  public boolean runInTransaction(AppDatabase.DatabaseStep step) {
    boolean code = AppDatabase.getInstance().runStep(step);
    if (code) {
      notifyChanged();
    }
    return code;
  }

  /**
   * Returns at once and runs the insert on an AsyncTask worker; notifyChanged follows even when
   * insert reports -1, since its result is ignored.
   */
  public void insertAsync(final String table, final ContentValues values) {
    AsyncTask<String, Void, Void> t = new AsyncTask<String, Void, Void>() {
      @Override protected Void doInBackground(String... params) {
        AppDatabase.getInstance().getWritableDatabase().insert(table, null, values);
        notifyChanged();
        return null;
      }
    };
    t.execute();
  }

  public final long insertWithConflict(String table, ContentValues values, int conflictAlgorithm) {
    SQLiteDatabase db = AppDatabase.getInstance().getWritableDatabase();
    long code = -1;
    try {
      // An SQLException is logged, leaving -1; an insert that was skipped under CONFLICT_IGNORE
      // also returns -1.
      code = db.insertWithOnConflict(table, null, values, conflictAlgorithm);
    } catch (SQLException e) {
      String msg = "Error inserting " + values;
      Log.e("DatabaseManager", msg, e);
    }
    if (code != -1) {
      notifyChanged();
    }
    return code;
  }

  /**
   * Runs on the calling thread against the writable database; the caller owns the returned cursor
   * and must close it.
   */
  public Cursor rawQuery(String sql, String[] selectionArgs) {
    return AppDatabase.getInstance().getWritableDatabase().rawQuery(sql, selectionArgs);
  }

  /**
   * Works like insertAsync: a background update, then an unconditional notifyChanged.
   */
  public void updateAsync(final String table, final ContentValues values, final String whereClause, final String[] whereArgs) {
    AsyncTask<String, Void, Void> t = new AsyncTask<String, Void, Void>() {
      @Override protected Void doInBackground(String... params) {
        AppDatabase.getInstance().getWritableDatabase().update(table, values, whereClause, whereArgs);
        notifyChanged();
        return null;
      }
    };
    t.execute();
  }
}

/*
 * Opens one shared helper over info.db, building every table from CREATE_TABLES when the file is
 * new, and offers runStep to run a unit of work in one transaction. The static instance is built
 * from BearApplication.instance on first use, so the application object must exist before any
 * store touches the database. Two per-publication, one-time conversions sit on top of it.
 * savePublication moves legacy quiz scores and records data version 3. saveContents copies stored
 * texts out of the "reader" preferences into stored_texts and marks the publication record
 * converted.
 */
package app.data.publication;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.book.Publication;

import uk.co.dalnotra.reader.core.BearApplication;

/**
 * The SQLite database behind every store, in the file info.db.
 */
public class AppDatabase extends SQLiteOpenHelper {

  /** A unit of work that runs inside one transaction; it returns true when the work succeeded. */
  public interface DatabaseStep {
    /**
     * The returned flag decides the outcome: false rolls back every write the step already made,
     * while true lets runStep commit them.
     */
    boolean apply(SQLiteDatabase db);
  }

  public static final String DATABASE_NAME = "info.db";
  /**
   * SQLiteOpenHelper compares this number with the version saved in the file: a new file gets
   * onCreate, and an older file gets onUpgrade on its next open.
   */
  public static final int DATABASE_VERSION = 17;

  /** Every table the stores read and write; performance_v16 holds legacy rows for PerformanceMigration. */
  public static final String[] CREATE_TABLES = {
      "CREATE TABLE publications (_id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT NOT NULL UNIQUE, title TEXT, subtitle TEXT, description TEXT, version INTEGER NOT NULL DEFAULT 0, server_version INTEGER NOT NULL DEFAULT 0, download_id INTEGER NOT NULL DEFAULT -1, download_status INTEGER NOT NULL DEFAULT 0, progress_metric INTEGER NOT NULL DEFAULT -1, performance_metric INTEGER NOT NULL DEFAULT -1, purchase_id TEXT, price TEXT, purchase_status INTEGER NOT NULL DEFAULT 10, long_description TEXT, progress_sync_num INTEGER NOT NULL DEFAULT 0, performance_sync_num INTEGER NOT NULL DEFAULT 0, self_evaluation_sync_num INTEGER NOT NULL DEFAULT 0, sort_title TEXT, text_sync_num INTEGER NOT NULL DEFAULT 0, has_converted_stored_text INTEGER NOT NULL DEFAULT 0, note_sync_num INTEGER NOT NULL DEFAULT 0, status_message TEXT, completeness INTEGER NOT NULL DEFAULT 101, is_favourite INTEGER NOT NULL DEFAULT 0, favourite_needs_sync_reason INTEGER NOT NULL DEFAULT 201, main_test_score INTEGER, download_size INTEGER, installed_size INTEGER, server_last_active INTEGER, local_last_active INTEGER, completed_timestamp INTEGER, tags TEXT, local_cover_version INTEGER NOT NULL DEFAULT 0, cpd_points INTEGER, reset_count INTEGER NOT NULL DEFAULT 0)",
      "CREATE TABLE publication_data_version (publication_code TEXT PRIMARY KEY, data_version INTEGER NOT NULL)",
      "CREATE TABLE publication_tag_labels (_id INTEGER PRIMARY KEY AUTOINCREMENT, tag_code TEXT NOT NULL, tag_label TEXT NOT NULL, tag_order INTEGER NOT NULL)",
      "CREATE TABLE progress (_id INTEGER PRIMARY KEY AUTOINCREMENT, publication_code TEXT NOT NULL, chapter_id TEXT, page_id TEXT, task_id TEXT, is_completed INTEGER NOT NULL DEFAULT 1, is_uploaded INTEGER NOT NULL DEFAULT 0, created INTEGER NOT NULL DEFAULT (CAST(strftime('%s','now') AS INTEGER)), UNIQUE(publication_code, task_id))",
      "CREATE TABLE performance (_id INTEGER PRIMARY KEY AUTOINCREMENT, publication_code TEXT NOT NULL, quiz_id TEXT NOT NULL, score INTEGER NOT NULL DEFAULT 0, max_score INTEGER NOT NULL DEFAULT 0, unsynced_attempts INTEGER NOT NULL DEFAULT 0, updated INTEGER, score_needs_sync INTEGER NOT NULL DEFAULT 0, UNIQUE(publication_code, quiz_id))",
      "CREATE TABLE self_evaluation (_id INTEGER PRIMARY KEY AUTOINCREMENT, publication_code TEXT NOT NULL, chapter_id TEXT NOT NULL, statement_number INTEGER NOT NULL, rating INTEGER NOT NULL, is_uploaded INTEGER NOT NULL DEFAULT 0, created INTEGER NOT NULL DEFAULT (CAST(strftime('%s','now') AS INTEGER)), updated INTEGER, UNIQUE(publication_code, chapter_id, statement_number))",
      "CREATE TABLE stored_texts (_id INTEGER PRIMARY KEY AUTOINCREMENT, publication_code TEXT NOT NULL, key TEXT NOT NULL, value TEXT, updated INTEGER, needs_sync INTEGER NOT NULL DEFAULT 0, UNIQUE(publication_code, key))",
      "CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, publication_code TEXT NOT NULL, page_id TEXT NOT NULL, note TEXT, created INTEGER NOT NULL DEFAULT (CAST(strftime('%s','now') AS INTEGER)), updated INTEGER, needs_sync INTEGER NOT NULL DEFAULT 0, server_id INTEGER, UNIQUE(publication_code, server_id))",
      "CREATE TABLE pagemarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, publication_code TEXT NOT NULL, page_id TEXT NOT NULL, mark INTEGER NOT NULL, created INTEGER NOT NULL DEFAULT (CAST(strftime('%s','now') AS INTEGER)))",
      "CREATE TABLE performance_v16 (_id INTEGER PRIMARY KEY AUTOINCREMENT, publication_code TEXT, chapter_id TEXT, score INTEGER, max_score INTEGER, is_uploaded INTEGER, created INTEGER)",
  };

  public static AppDatabase instance = null;

  /**
   * Synchronized so that two threads cannot build two helpers over the same file on first use.
   */
  public static synchronized AppDatabase getInstance() {
    if (instance == null) {
      instance = new AppDatabase(BearApplication.instance);
    }
    return instance;
  }

  public AppDatabase(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // SQLiteOpenHelper calls onCreate inside its own transaction, so a statement that fails leaves
    // no half-built schema behind.
    for (String sql : CREATE_TABLES) {
      db.execSQL(sql);
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  /** Runs the step in one transaction, which is committed only when the step succeeds. */
  public boolean runStep(DatabaseStep step) {
    // Opening for writing may create the file, which runs onCreate before the transaction begins.
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      // If the step throws, setTransactionSuccessful is skipped, so endTransaction in the finally
      // block rolls back and the exception still reaches the caller.
      boolean ok = step.apply(db);
      if (ok) {
        db.setTransactionSuccessful();
      }
      return ok;
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Brings the publication's stored data up to data version 3: a publication below it (or with no
   * version row) has its legacy quiz scores moved by PerformanceMigration first.
   */
  public static void savePublication(final Publication publication) {
    PerformanceTable.getHelper().runInTransaction(new DatabaseStep() {
      @Override public boolean apply(SQLiteDatabase db) {
        // Zero stands for a missing version row, so a publication never seen before is migrated
        // like one at an old version.
        int dataVersion = 0;
        Cursor cursor = db.rawQuery("SELECT data_version FROM publication_data_version WHERE publication_code = ?",
            new String[]{publication.publicationCode});
        try {
          if (cursor.moveToFirst()) {
            dataVersion = cursor.getInt(0);
          }
        } finally {
          cursor.close();
        }
        // A missing row gives 0, so the scores are migrated; a row holding 3 skips the whole
        // block, so later calls change nothing.
        if (dataVersion < 3) {
          new PerformanceMigration(publication).apply(db);
          ContentValues cv = new ContentValues();
          cv.put("publication_code", publication.publicationCode);
          cv.put("data_version", 3);
          db.insertWithOnConflict("publication_data_version", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
          // The same version is copied onto the publication record, using the db handle of the
          // open transaction.
          PublicationDao.updateDataVersion(db, publication.publicationCode, 3);
        }
        // Always true, so the transaction commits unless the migration throws.
        return true;
      }
    });
  }

  /**
   * Converts the publication's stored texts once: the values kept under their historic keys in the
   * "reader" preferences are copied into stored_texts, and the record is marked converted.
   */
  public static void saveContents(Publication publication) {
    PublicationDao.Publication record = PublicationDao.getByCode(publication.publicationCode);
    // The converted flag makes this a one-time copy; an unknown publication has no record to mark
    // and is left alone.
    if (record == null || record.hasConvertedStoredText) {
      return;
    }
    if (publication.storedTexts != null) {
      SharedPreferences prefs = BearApplication.instance.getSharedPreferences("reader", Context.MODE_PRIVATE);
      for (Publication.StoredText storedText : publication.storedTexts) {
        // A text with no historic key never had a preferences entry, so there is nothing to copy
        // for it.
        if (storedText.historicPolarKey == null) {
          continue;
        }
        // The preferences key joins the publication code and the historic key with a colon, so
        // code "abc" and key "q1" read "abc:q1".
        String value = prefs.getString(publication.publicationCode + ":" + storedText.historicPolarKey, null);
        if (value == null) {
          continue;
        }
        ContentValues values = new ContentValues();
        values.put("publication_code", publication.publicationCode);
        values.put("key", storedText.key);
        values.put("value", value);
        // Texts that sync get needs_sync 1, so their copied value is uploaded later; the other
        // texts stay local.
        values.put("needs_sync", storedText.synced ? 1 : 0);
        // Stored in seconds since the epoch, as the notes rows are.
        values.put("updated", (int) (System.currentTimeMillis() / 1000));
        // Ignoring conflicts keeps any row already held under the same publication_code and key,
        // so a newer value is not replaced by the old preference.
        StoredTextStore.getHelper().insertWithConflict("stored_texts", values, SQLiteDatabase.CONFLICT_IGNORE);
      }
    }
    // Set even when nothing was copied, so the preferences are not scanned again. If the run stops
    // before the record is saved, the next call repeats the copy, and rows already copied are
    // skipped.
    record.hasConvertedStoredText = true;
    PublicationDao.updatePublication(record);
  }
}

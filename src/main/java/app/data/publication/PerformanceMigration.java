/*
 * Moves one publication's rows from the old performance_v16 table into performance, as an
 * AppDatabase step. For each chapter with a category, the latest old row becomes one new row. The
 * publication's old rows are then deleted, and the old table is dropped once no rows remain. It
 * returns true in every case.
 */
package app.data.publication;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import app.book.Book;
import app.book.Publication;

public class PerformanceMigration implements AppDatabase.DatabaseStep {
  public final Publication publication;

  public PerformanceMigration(Publication publication) {
    this.publication = publication;
  }

  @Override
  public boolean apply(SQLiteDatabase db) {
    // If our table was deleted, no need to run the import
    final String TABLES_NAME = "sqlite_master";

    // A table row in sqlite_master with this name means the old table still exists.
    Cursor cursor = db.query(TABLES_NAME, null, "type='table' AND name='performance_v16'", null, null, null, null, null);
    boolean performanceTableExists = false;
    try {
      if (cursor.moveToFirst()) {
        performanceTableExists = true;
      }
    } finally {
      if (cursor != null) cursor.close();
    }

    if (performanceTableExists) {

      // Example for one chapter: old rows with is_uploaded 1, 0, 0 give unsynced_attempts 2, and
      // the last row (max _id) supplies score, max_score, created as updated, and score_needs_sync
      // 1 - 0 = 1. A chapter with no old rows gives a NULL last_record, so the join inserts
      // nothing.
      SQLiteStatement insert = db.compileStatement("INSERT INTO performance (publication_code, quiz_id, score, max_score, unsynced_attempts, updated, score_needs_sync) SELECT publication_code, ?, score, max_score, unsynced_attempts, created, 1 - performance_scores.is_uploaded FROM (SELECT sum(1 - is_uploaded) AS unsynced_attempts, max(_id) AS last_record FROM performance_v16 WHERE publication_code = ? AND chapter_id = ?) performance_lr INNER JOIN performance_v16 AS performance_scores ON (performance_lr.last_record = performance_scores._id);");

      for (Book chapter : publication.getChapters()) {
        if (chapter.category != null) {
          insert.bindString(1, chapter.category);
          insert.bindString(2, publication.publicationCode);
          insert.bindString(3, chapter.code);
          insert.executeInsert();
        }
      }


      db.delete("performance_v16", "publication_code = ?", new String[]{publication.publicationCode});

      // If everything imported, the old table is now empty so we can finally get rid of it!
      SQLiteStatement countStmt = db.compileStatement("SELECT COUNT(*) FROM performance_v16");
      if (countStmt.simpleQueryForLong() == 0) {
        db.execSQL("DROP TABLE performance_v16");
      }
    }
    return true;
  }
}

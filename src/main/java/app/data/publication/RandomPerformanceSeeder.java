/*
 * Fills the performance table with random scores for a publication's assessment or tracked
 * quizzes, found in each chapter's blobs, skipping about a quarter of them at random. One compiled
 * INSERT OR REPLACE statement is rebound and executed for each quiz, then closed once after the
 * loops.
 */
package app.data.publication;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.Random;

import app.book.Book;
import app.book.Publication;

public class RandomPerformanceSeeder implements AppDatabase.DatabaseStep {
    public final Publication publication;

    public RandomPerformanceSeeder(Publication publication) {
        this.publication = publication;
    }

    @Override
    public boolean apply(SQLiteDatabase db) {
        Random rand = new Random();
        // The unsynced count is computed in SQL: the existing row's unsynced_attempts plus 1, or 1
        // through COALESCE when no row exists. score_needs_sync is not in the column list, so a
        // replacing insert leaves it to the column default.
        SQLiteStatement statement = db.compileStatement(
                "INSERT OR REPLACE INTO " + PerformanceTable.PERFORMANCE_TABLE + " (" +
                        PerformanceTable.PerformanceColumn.PUBLICATION_CODE + ", " +
                        PerformanceTable.PerformanceColumn.QUIZ_ID + ", " +
                        PerformanceTable.PerformanceColumn.SCORE + ", " +
                        PerformanceTable.PerformanceColumn.MAX_SCORE + ", " +
                        PerformanceTable.PerformanceColumn.UNSYNCED_ATTEMPTS + ", " +
                        PerformanceTable.PerformanceColumn.UPDATED + ") VALUES (?, ?, ?, ?, " +
                        "COALESCE((SELECT " +
                        PerformanceTable.PerformanceColumn.UNSYNCED_ATTEMPTS +
                        " + 1 FROM " +
                        PerformanceTable.PERFORMANCE_TABLE +
                        " WHERE " +
                        PerformanceTable.PerformanceColumn.PUBLICATION_CODE + " = ? AND " +
                        PerformanceTable.PerformanceColumn.QUIZ_ID + " = ?), 1), ?) "
        );
        for (Book chapter : publication.getChapters()) {
            for (Book.Blob blob : chapter.blobs) {
                if (blob.flags != null && (blob.flags.isAssessment || blob.flags.isTracked)) {
                    // skip about a quarter of the quizzes
                    if (rand.nextInt(4) == 0)
                        continue;

                    statement.bindString(1, publication.publicationCode);
                    statement.bindString(2, blob.flags.name);
                    // Scores run from 0 to 100 inclusive out of a fixed maximum of 100. Parameters
                    // 5 and 6 repeat the keys for the subquery.
                    statement.bindLong(3, rand.nextInt(101));
                    statement.bindLong(4, 100);
                    statement.bindString(5, publication.publicationCode);
                    statement.bindString(6, blob.flags.name);
                    // updated is written in seconds, the same unit PerformanceUpsert uses.
                    statement.bindLong(7, System.currentTimeMillis() / 1000L);
                    statement.executeInsert();

                }
            }
        }
        statement.close();
        return true;
    }
}

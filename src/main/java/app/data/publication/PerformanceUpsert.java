/*
 * Records one finished quiz attempt in the performance table as a single database step. It makes
 * sure a row exists for the publication and quiz, adds one to that row's unsynced_attempts, and
 * replaces the stored score only when the new ratio is strictly higher. That replacement also
 * stamps updated and sets score_needs_sync. These are the counter and flag that PerformanceSyncOp
 * later lowers and clears after an upload.
 */
package app.data.publication;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class PerformanceUpsert implements AppDatabase.DatabaseStep {
    public final String quizId;
    public final String publicationCode;
    public final int score;
    public final int maxScore;

    public PerformanceUpsert(String publicationCode, String quizId, int score,
                      int maxScore) {
        this.publicationCode = publicationCode;
        this.quizId = quizId;
        this.score = score;
        this.maxScore = maxScore;
    }

    @Override
    public boolean apply(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("publication_code", publicationCode);
        values.put("quiz_id", quizId);
        values.put("score", 0);
        values.put("max_score", 0);
        values.put("unsynced_attempts", 0);
        values.put("score_needs_sync", 0);
        // When the insert conflicts with an existing row, CONFLICT_IGNORE leaves that row as it
        // is, so these zeros only seed a missing row. A seeded max_score of 0 makes the first real
        // score pass the last update's check.
        db.insertWithOnConflict(PerformanceTable.PERFORMANCE_TABLE, null, values,
                SQLiteDatabase.CONFLICT_IGNORE);

        //increment unsynced count
        db.execSQL("UPDATE " + PerformanceTable.PERFORMANCE_TABLE + " SET " +
                        PerformanceTable.PerformanceColumn.UNSYNCED_ATTEMPTS + " = " +
                        PerformanceTable.PerformanceColumn.UNSYNCED_ATTEMPTS + " + 1 WHERE " +
                        PerformanceTable.PerformanceColumn.PUBLICATION_CODE + " = ? AND " +
                        PerformanceTable.PerformanceColumn.QUIZ_ID + " = ?",
                new Object[]{publicationCode, quizId});

        //if new score is higher, update the score and sync required flag
        db.execSQL("UPDATE " + PerformanceTable.PERFORMANCE_TABLE + " SET " +
                        PerformanceTable.PerformanceColumn.SCORE + " = ?, " +
                        PerformanceTable.PerformanceColumn.MAX_SCORE + " = ?, " +
                        PerformanceTable.PerformanceColumn.UPDATED + " = ?, " +
                        PerformanceTable.PerformanceColumn.SCORE_NEEDS_SYNC + " = 1 WHERE " +
                        PerformanceTable.PerformanceColumn.PUBLICATION_CODE + " = ? AND " +
                        PerformanceTable.PerformanceColumn.QUIZ_ID + " = ? AND " +
                        "(" +
                        PerformanceTable.PerformanceColumn.MAX_SCORE + " = 0 OR " +
                        "CAST(" + PerformanceTable.PerformanceColumn.SCORE + " AS DOUBLE) / " +
                        "CAST(" + PerformanceTable.PerformanceColumn.MAX_SCORE + " AS DOUBLE) < " +
                        "CAST(? AS DOUBLE) / CAST(? AS DOUBLE))",
                new Object[]{score, maxScore,
                        (int) (System.currentTimeMillis() / 1000),
                        publicationCode, quizId, score, maxScore});
        // Example: stored 6/10 (0.6) and new 7/10 (0.7) replaces the score and sets updated to the
        // current time in seconds. A new 3/5 (0.6) is not strictly higher, so only the attempt
        // count changed.
        return true;
    }
}

/*
 * Applies the result of a performance upload to the local performance table as one database step.
 * First it subtracts the uploaded attempt counts from each row's unsynced_attempts, and it clears
 * score_needs_sync for rows whose score is still the one that was sent. Then it sums whatever is
 * still pending for the publication. That sum decides two things: whether the new sync number is
 * stored on the publications row, and whether remote scores may overwrite local rows. A
 * JSONException while reading the remote scores makes apply return false.
 */
package app.data.publication;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.book.Publication;

public class PerformanceSyncOp implements AppDatabase.DatabaseStep {
    /**
     * A value of -1 means there is no sync number to store, and the publications row is then never
     * updated.
     */
    public final int syncNumber;
    public final List<PerformanceTable.Attempt> pendingAttempts;
    public final Publication publication;
    public final JSONArray remoteScores;

    public PerformanceSyncOp(List<PerformanceTable.Attempt> pendingAttempts,
                             Publication publication, JSONArray remoteScores, int syncNumber) {
        this.pendingAttempts = pendingAttempts;
        this.publication = publication;
        this.remoteScores = remoteScores;
        this.syncNumber = syncNumber;
    }

    @Override
    public boolean apply(SQLiteDatabase db) {
        String statementFormat = "UPDATE %s SET %s = ? WHERE %s = ?";
        SQLiteStatement publicationsStatement;
        String statementText;

        // MAX(0, ...) keeps the counter from going below zero when more attempts are reported as
        // sent than the row still holds: 3 unsynced minus 5 sent leaves 0, not -2.
        statementText = String.format(
                "UPDATE %s SET %s = MAX(0, %s - ?) WHERE %s = ? AND %s = ?",
                "performance",
                "unsynced_attempts", "unsynced_attempts",
                "publication_code", "quiz_id");
        SQLiteStatement countSubtract = db.compileStatement(statementText);

        // All five bound values must equal the row's current values. A later upsert rewrites
        // score, max_score and updated together, so a row changed after the upload no longer
        // matches and keeps score_needs_sync at 1.
        statementText = String.format(
                "UPDATE %s SET %s = 0 WHERE %s = ? AND %s = ? AND %s = ? AND %s = ? AND %s = ?",
                "performance", "score_needs_sync",
                "publication_code", "quiz_id", "score",
                "max_score", "updated");
        SQLiteStatement scoreSyncRequired = db.compileStatement(statementText);

        // A null list skips the subtraction and the flag clearing, but the pending check and the
        // remote merge below still run.
        if (pendingAttempts != null) {

            for (PerformanceTable.Attempt attempt : pendingAttempts) {
                countSubtract.bindLong(1, attempt.unsyncedCount);
                countSubtract.bindString(2, attempt.publicationCode);
                countSubtract.bindString(3, attempt.quizCode);
                countSubtract.executeUpdateDelete();

                // only clear the flag if the score was not changed since it was sent
                if (attempt.scoreSyncRequired) {
                    scoreSyncRequired.bindString(1, attempt.publicationCode);
                    scoreSyncRequired.bindString(2, attempt.quizCode);
                    scoreSyncRequired.bindLong(3, attempt.score);
                    scoreSyncRequired.bindLong(4, attempt.maxScore);
                    // The updated value is bound as a long, so it must not be null when
                    // scoreSyncRequired is set.
                    scoreSyncRequired.bindLong(5, attempt.updated);
                    scoreSyncRequired.executeUpdateDelete();
                }
            }
        }
        countSubtract.close();
        scoreSyncRequired.close();


        // Adds each row's unsynced_attempts and score_needs_sync (0 or 1) for this publication, so
        // any positive total means something local is still waiting to be uploaded.
        statementText = String.format(
                "SELECT sum(%s + %s) FROM %s WHERE %s = ?",
                "unsynced_attempts", "score_needs_sync",
                "performance", "publication_code");
        SQLiteStatement pendingUnsync = db.compileStatement(statementText);
        pendingUnsync.bindString(1, publication.publicationCode);
        boolean hasPendingChanges = pendingUnsync.simpleQueryForLong() > 0;
        pendingUnsync.close();
        boolean hasRemoteScores = remoteScores != null;


        // The sync number is stored unless local changes remain and remote scores also arrived.
        // Pending 0 with remote scores stores it, and pending 2 without remote scores stores it
        // too, but pending 2 with remote scores keeps the old number.
        if ((!hasPendingChanges || !hasRemoteScores) && syncNumber != -1) {

            statementText = String.format(statementFormat,
                    "publications",
                    "performance_sync_num",
                    "code");
            publicationsStatement = db.compileStatement(statementText);
            publicationsStatement.bindLong(1, syncNumber);
            publicationsStatement.bindString(2, publication.publicationCode);
            publicationsStatement.execute();
            publicationsStatement.close();
        }

        // remote scores are only taken over when nothing local is waiting to be sent
        if (hasRemoteScores && !hasPendingChanges) {
            try {
                for (int i = 0; i < remoteScores.length(); i++) {
                    JSONObject item = remoteScores.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put(PerformanceTable.PerformanceColumn.PUBLICATION_CODE.toString(),
                            publication.publicationCode);
                    values.put(PerformanceTable.PerformanceColumn.QUIZ_ID.toString(),
                            item.getString(PerformanceTable.PerformanceColumn.QUIZ_ID.toString()));
                    values.put(PerformanceTable.PerformanceColumn.SCORE.toString(),
                            item.getString(PerformanceTable.PerformanceColumn.SCORE.toString()));
                    values.put(PerformanceTable.PerformanceColumn.MAX_SCORE.toString(),
                            item.getString(PerformanceTable.PerformanceColumn.MAX_SCORE.toString()));
                    values.put(PerformanceTable.PerformanceColumn.UNSYNCED_ATTEMPTS.toString(), 0);
                    values.put(PerformanceTable.PerformanceColumn.SCORE_NEEDS_SYNC.toString(), 0);
                    // The values carry no updated column and hold score and max_score as the JSON
                    // strings. When a conflicting row is replaced, its old updated value is
                    // therefore not carried over.
                    db.insertWithOnConflict(PerformanceTable.PERFORMANCE_TABLE,
                            null,
                            values,
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
            } catch (JSONException e) {
                // A missing key or a non-object entry stops the merge. Entries before it have
                // already been inserted by this method, and the false result reports the failure
                // to the caller.
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }
}

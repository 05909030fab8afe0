/*
 * Describes the performance table and reads from it. The column array and enum supply the SQL
 * names, selectColumns builds the SELECT, and findLatest and readAttempt turn rows into Summary
 * and Attempt objects. recalculateScores takes the newest row of each chapter's quiz as a
 * percentage. It writes the rounded mean, and the main quiz's rounded percentage, back to the
 * publication's PublicationDao record, which is saved only if flagged as changed. Reads go through
 * one DatabaseManager kept in a static field and created on first use.
 */
package app.data.publication;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.book.Book;
import app.book.Publication;

public class PerformanceTable {
    static final String PERFORMANCE_TABLE = "performance";
    /**
     * This order is the column order of the SELECT built by selectColumns. readAttempt and Summary
     * read by position (0 _id, 3 score, 4 max_score, 6 updated, 7 score_needs_sync), so reordering
     * this array changes what they read.
     */
    public static final String[] columns = {
            "_id",
            "publication_code",
            "quiz_id",
            "score",
            "max_score",
            "unsynced_attempts",
            "updated",
            "score_needs_sync",
    };

    public static DatabaseManager helper;

    /**
     * Created on the first call and reused by every later one.
     */
    public static DatabaseManager getHelper() {
        if (helper == null)
            helper = new DatabaseManager();
        return helper;
    }

    public static void deleteByPublication(SQLiteDatabase db, String publicationCode) {
        String whereClause = String.format("%s = ?", PerformanceColumn.PUBLICATION_CODE);
        String[] whereArgs = {publicationCode};
        db.delete(PERFORMANCE_TABLE, whereClause, whereArgs);
    }

    public static String selectColumns() {
        StringBuilder builder = new StringBuilder();
        for (String ref : columns)
            builder.append(ref).append(",");
        // The loop leaves a trailing comma and the regex strips it: "_id,...,score_needs_sync,"
        // becomes "_id,...,score_needs_sync".
        String cols = builder.toString().replaceAll(",$", "");
        return String.format("SELECT %s FROM %s", cols, PERFORMANCE_TABLE);
    }

    public enum PerformanceColumn {
        ID("_id"),
        PUBLICATION_CODE("publication_code"),
        QUIZ_ID("quiz_id"),
        SCORE("score"),
        MAX_SCORE("max_score"),
        UNSYNCED_ATTEMPTS("unsynced_attempts"),
        UPDATED("updated"),
        SCORE_NEEDS_SYNC("score_needs_sync");

        public String label;

        PerformanceColumn(String label) {
            this.label = label;
        }

        public String toString() {
            return label;
        }
    }

    /**
     * Returns the row with the highest _id for this publication and quiz, or null when there is
     * none. Summary.count is the number of all matching rows, not only the newest one.
     */
    public static Summary findLatest(Publication publication,
                                     String quizCode) {
        String whereClause = String.format("%s = ? AND %s = ?",
                PerformanceColumn.PUBLICATION_CODE,
                PerformanceColumn.QUIZ_ID);
        String orderClause = " ORDER BY " + PerformanceColumn.ID + " DESC";
        String[] args = {publication.publicationCode, quizCode};
        String query = selectColumns() + " WHERE " + whereClause + orderClause;
        Cursor cursor = getHelper().rawQuery(query, args);
        try {
            if (cursor.moveToFirst())
                return new Summary(cursor);
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns null instead of throwing in several cases: the quiz flags are null, the quiz is
     * neither an assessment nor tracked, or a NullPointerException, IllegalStateException or
     * ItemNotFoundException occurs during the reads and lookup.
     */
    public static Attempt readAttempt(Publication publication, Cursor cursor) {
        try {
            long id = cursor.getLong(0);
            String publicationCode = cursor.getString(1);
            String quizId = cursor.getString(2);
            int score = cursor.getInt(3);
            int maxScore = cursor.getInt(4);
            int unsyncedCount = cursor.getInt(5);
            // updated can be NULL in the table, so it is read as a nullable Integer instead of
            // with getInt alone.
            Integer updated = cursor.isNull(6) ? null : cursor.getInt(6);
            boolean scoreSyncRequired = cursor.getInt(7) != 0;
            Book.FeatureFlags quiz = publication.getQuizBlob(quizId).flags;
            if (quiz == null)
                return null;
            if (!quiz.isAssessment && !quiz.isTracked)
                return null;
            return new Attempt(id, publicationCode, quizId, score, maxScore,
                    unsyncedCount, updated, quiz, scoreSyncRequired);
        } catch (NullPointerException | IllegalStateException | Publication.ItemNotFoundException ignored) {
        }
        return null;
    }

    /**
     * Chapters without a category are skipped. For every other chapter, the category is used as
     * the quiz id and only the newest row (highest _id, LIMIT 1) is read.
     */
    public static void recalculateScores(Publication publication) {
        int count = 0;
        Integer mainScore = null;
        float scoreSum = 0f;
        for (Book chapter : publication.getChapters()) {
            if (chapter.category == null)
                continue;
            String sql = selectColumns() + " WHERE " +
                    PerformanceColumn.PUBLICATION_CODE + " = ? AND " +
                    PerformanceColumn.QUIZ_ID + " = ? ORDER BY " +
                    PerformanceColumn.ID + " DESC LIMIT 1";
            String[] args = {
                    publication.publicationCode,
                    chapter.category,
            };
            Cursor cursor = PerformanceTable.getHelper()
                    .rawQuery(sql, args);
            try {
                while (cursor.moveToNext()) {
                    Attempt attempt = readAttempt(publication, cursor);
                    // A null attempt (an unscored or unknown quiz) is left out of the mean.
                    if (attempt == null)
                        continue;
                    count++;
                    // A maxScore of 0 would end up here; float division by 0 gives Infinity or NaN
                    // rather than throwing.
                    float chapterScore = 100f * attempt.score / attempt.maxScore;
                    // Only the main quiz's percentage, and only when it lies within 0..100,
                    // becomes mainScore, rounded half up: 87.5 + 0.5 = 88.0, cast to 88. mainScore
                    // stays null if the main quiz has no counted row.
                    if (chapter.category.equals(publication.mainQuizId) &&
                            chapterScore >= 0 &&
                            chapterScore <= 100)
                        mainScore = (int) (chapterScore + 0.5);
                    scoreSum += chapterScore;
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        if (count > 0) {
            // Mean of the chapter percentages rounded half up: 87.5 and 60 give 73.75, plus 0.5
            // and cast, 74. With count 0 nothing is written at all.
            int score = (int) (scoreSum / count + 0.5);
            PublicationDao.Publication publicationModel =
                    PublicationDao.getByCode(publication.publicationCode);
            if (publicationModel != null) {
                if (publicationModel.performanceMetric != score) {
                    publicationModel.performanceMetric = score;
                    publicationModel.changed = true;
                }
                // setMainTestScore receives null when the main quiz contributed no usable
                // percentage.
                publicationModel.setMainTestScore(mainScore);
                publicationModel.saveIfChanged();
            }
        }
    }


    static public class Summary {
        public int score;
        public int maxScore;
        public int count;

        public Summary(Cursor cursor) {
            // Expects the cursor to be positioned on a row already, as findLatest ensures with
            // moveToFirst.
            count = cursor.getCount();
            score = cursor.getInt(3);
            maxScore = cursor.getInt(4);
        }
    }

    public static class Attempt {
        public long id;
        public String publicationCode;
        public String quizCode;
        public int score;
        public int maxScore;
        public int unsyncedCount;
        /**
         * Null when the row's updated column is NULL. PerformanceSyncOp binds it as a long when
         * scoreSyncRequired is set.
         */
        public Integer updated;
        public Book.FeatureFlags quiz;
        public boolean scoreSyncRequired;

        public Attempt(long id, String publicationCode, String quizCode,
                       int score, int maxScore, int unsyncedCount,
                       Integer updated, Book.FeatureFlags quiz, boolean scoreSyncRequired) {
            this.id = id;
            this.publicationCode = publicationCode;
            this.quizCode = quizCode;
            this.score = score;
            this.maxScore = maxScore;
            this.unsyncedCount = unsyncedCount;
            this.updated = updated;
            this.quiz = quiz;
            this.scoreSyncRequired = scoreSyncRequired;
        }
    }
}

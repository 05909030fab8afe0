/*
 * Describes the progress table and reads from it. The column array and enum supply the SQL names,
 * selectColumns builds the SELECT, readRecord turns a row into a Record tied to the publication's
 * task, and findByTask fetches one task's row. recalculateProgress counts completed rows against
 * the number of tasks in the publication. It writes the rounded percentage to the PublicationDao
 * record, flagging a change only when the value differs. Queries run through one DatabaseManager
 * created on first use.
 */
package app.data.publication;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.book.Book;
import app.book.Publication;

public class ProgressTable {
    static final String PROGRESS_TABLE = "progress";
    /**
     * readRecord reads by position in this order (0 _id, 1 publication_code, 3 page_id, 4 task_id,
     * 5 is_completed, 6 is_uploaded, 7 created), so reordering this array changes what it reads.
     */
    public static final String[] columns = {
            "_id",
            "publication_code",
            "chapter_id",
            "page_id",
            "task_id",
            "is_completed",
            "is_uploaded",
            "created"
    };

    public static DatabaseManager helper;

    public static DatabaseManager getHelper() {
        if (helper == null)
            helper = new DatabaseManager();
        return helper;
    }

    public static void deleteByPublication(SQLiteDatabase db, String publicationCode) {
        String whereClause = String.format("%s = ?", ProgressColumn.PUBLICATION_CODE);
        String[] whereArgs = {publicationCode};
        db.delete(PROGRESS_TABLE, whereClause, whereArgs);
    }

    public static String selectColumns() {
        StringBuilder builder = new StringBuilder();
        for (String ref : columns)
            builder.append(ref).append(",");
        String cols = builder.toString().replaceAll(",$", "");
        return String.format("SELECT %s FROM %s", cols, PROGRESS_TABLE);
    }

    public static void recalculateProgress(Publication publication) {
        int total = publication.tasksById.size();
        // A publication with no tasks leaves the stored metric untouched, which also keeps the
        // division below from using zero.
        if (total <= 0)
            return;

        String whereClause = String.format("%s WHERE %s = ?",
                selectColumns(), ProgressColumn.PUBLICATION_CODE);
        String[] whereArgs = {publication.publicationCode};
        Cursor cursor = getHelper().rawQuery(whereClause, whereArgs);

        int count = 0;
        try {
            while (cursor.moveToNext()) {
                // Rows whose task cannot be resolved give null and are not counted, and neither are
                // rows of tasks that are not completed.
                Record progress = readRecord(publication, cursor);
                if (progress != null && progress.completed)
                    count++;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // Rounded half up: 3 completed of 8 tasks gives 37.5 + 0.5 = 38.
        int progress = (int) (count * 100f / total + 0.5);

        PublicationDao.Publication publicationModel = PublicationDao.getByCode(publication.publicationCode);
        if (publicationModel != null) {
            if (publicationModel.progressMetric != progress) {
                publicationModel.progressMetric = progress;
                publicationModel.changed = true;
            }
            publicationModel.saveIfChanged();
        }
    }

    /**
     * Returns null when no row matches. It also returns null when readRecord cannot resolve the
     * matching row's task or page.
     */
    public static Record findByTask(Publication publication, String taskId) {
        String whereClause = String.format("%s = ? AND %s = ?",
                ProgressColumn.PUBLICATION_CODE,
                ProgressColumn.TASK_ID);
        String[] whereArgs = {publication.publicationCode, taskId};
        String query = selectColumns() + " WHERE " + whereClause;
        Cursor cursor = getHelper().rawQuery(query, whereArgs);
        try {
            if (cursor.moveToFirst())
                return readRecord(publication, cursor);
            return null;
        } finally {
            cursor.close();
        }
    }

    public static Record readRecord(Publication publication, Cursor cursor) {
        try {
            int id = cursor.getInt(0);
            int created = cursor.getInt(7);
            String publicationCode = cursor.getString(1);
            String pageId = cursor.getString(3);
            // page_id may be NULL, and the page lookup runs only for non-null ids.
            Book.Item page = pageId != null ? publication.getPageById(pageId) : null;
            String taskId = cursor.getString(4);
            int isComplete = cursor.getInt(5);
            int isUploaded = cursor.getInt(6);
            // Any of the caught exceptions thrown by these lookups or cursor reads yields null
            // instead of a Record.
            Book.Task task = publication.getTask(taskId);
            return new Record(id, publicationCode, page, task, isComplete,isUploaded, created);
        } catch (NullPointerException | IllegalStateException | Publication.ItemNotFoundException ignored) {
        }
        return null;
    }

    public enum ProgressColumn {
        ID("_id"),
        PUBLICATION_CODE("publication_code"),
        CHAPTER_ID("chapter_id"),
        PAGE_ID("page_id"),
        TASK_ID("task_id"),
        IS_COMPLETED("is_completed"),
  IS_UPLOADED("is_uploaded"),CREATED("created");

        public String label;

        ProgressColumn(String label) {
            this.label = label;
        }

        public String toString() {
            return label;
        }
    }

    /**
     * Keeps only the id, the task and the completion flag; the codes, page, upload state and
     * creation time are accepted but not stored.
     */
    public static class Record {

        public int id;
        public boolean completed;
        public Book.Task task;

        public Record(int id,
                      String publicationCode,
                      Book.Item page, Book.Task task, int completed,int is_uploaded,
                      int created) {
            this.id = id;
            this.task = task;
            // Only the value 1 counts as completed; any other integer gives false.
            this.completed = completed == 1;
        }
    }
}

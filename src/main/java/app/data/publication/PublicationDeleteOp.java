/*
 * Removes the rows of one publication code from the publication, progress, performance,
 * self-evaluation, stored-text and notes tables in one database step, and returns true without
 * checking how many rows were removed.
 */
package app.data.publication;

import android.database.sqlite.SQLiteDatabase;

public class PublicationDeleteOp implements AppDatabase.DatabaseStep {
    public final String publication;

    public PublicationDeleteOp(String publication) {
        this.publication = publication;
    }

    @Override
    public boolean apply(SQLiteDatabase db) {
        // Used only by the notes delete at the end.
        String[] whereArgs = {
                publication
        };

        PublicationDao.deleteByCode(db, publication);
        ProgressTable.deleteByPublication(db, publication);
        PerformanceTable.deleteByPublication(db, publication);
        SelfEvaluationStore.deleteByPublication(db, publication);
        StoredTextStore.deleteByPublication(db, publication);

        String notesWhere = String.format("%s = ?",
                "publication_code");
        db.delete("notes", notesWhere, whereArgs);
        return true;
    }
}

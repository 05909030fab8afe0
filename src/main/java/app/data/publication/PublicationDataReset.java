/*
 * Resets one publication as a database step: apply removes its records through four store helpers
 * and the pagemarks table, blanks its note text while keeping the note rows, and resets metric,
 * score and last-active columns on its publications row. apply returns true no matter how many
 * rows the statements touch.
 */
package app.data.publication;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Resets the data stored for one publication.
 */

public class PublicationDataReset implements AppDatabase.DatabaseStep {

    /**
     * Matched against publication_code in notes and pagemarks, and against code in publications.
     */
    public final String publicationCode;

    public PublicationDataReset(String publicationCode) {
        super();
        this.publicationCode = publicationCode;
    }

    @Override
    public boolean apply(SQLiteDatabase db) {
        ProgressTable.deleteByPublication(db, publicationCode);
        PerformanceTable.deleteByPublication(db, publicationCode);
        SelfEvaluationStore.deleteByPublication(db, publicationCode);
        StoredTextStore.deleteByPublication(db, publicationCode);
        // Note rows are kept, only their text is cleared
        ContentValues notes = new ContentValues();
        notes.putNull("note");
        // The update time is whole seconds since the epoch, cast to int.
        notes.put("updated", (int) (System.currentTimeMillis() / 1000L));
        notes.put("needs_sync", Boolean.FALSE);
        db.update("notes", notes, String.format("%s = ?", "publication_code"), new String[]{publicationCode});
        db.delete("pagemarks", String.format("%s = ?", "publication_code"), new String[]{publicationCode});
        ContentValues publication = new ContentValues();
        publication.put("performance_metric", -1);
        publication.put("progress_metric", -1);
        publication.putNull("main_test_score");
        publication.putNull("local_last_active");
        db.update("publications", publication, String.format("%s = ?", "code"), new String[]{publicationCode});
        return true;
    }
}

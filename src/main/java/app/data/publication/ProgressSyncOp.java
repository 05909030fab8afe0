/*
 * Applies the result of a progress upload as one database step. It marks each sent progress row as
 * uploaded by its _id and stores the new progress sync number on the publications row unless it is
 * -1. It then inserts task completions received from the server as rows that are already uploaded.
 * A malformed remote entry makes apply return false, after the earlier updates in this method have
 * already been written.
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

public class ProgressSyncOp implements AppDatabase.DatabaseStep {
    public final List<ProgressTable.Record> progressItems;
    /**
     * -1 means there is no sync number to store.
     */
    public final int progressSyncNumber;
    public final Publication publication;
    public final JSONArray remoteTasks;
    public ProgressSyncOp(List<ProgressTable.Record> progressItems,
                          int progressSyncNumber, Publication publication
            , JSONArray remoteTasks) {
        this.progressItems = progressItems;
        this.progressSyncNumber = progressSyncNumber;
        this.publication = publication;
        this.remoteTasks = remoteTasks;
    }

    @Override
    public boolean apply(SQLiteDatabase db) {
        String where = String.format("%s = ?",
                ProgressTable.ProgressColumn.ID);

        if (progressItems != null) {
            for (ProgressTable.Record item : progressItems) {
                String[] whereArgs = {
                        String.valueOf(item.id)
                };
                ContentValues values = new ContentValues();

                values.put(ProgressTable.ProgressColumn.IS_UPLOADED.toString(),1);
                // Only is_uploaded changes. Rows are matched by _id, so a Record whose row no
                // longer exists updates nothing.
                db.update(ProgressTable.PROGRESS_TABLE, values, where, whereArgs);
            }
        }

        if (progressSyncNumber != -1) {
            String statementFormat = "UPDATE %s SET %s = ? WHERE %s = ?";
            String statementText = String.format(statementFormat,
                    "publications",
                    "progress_sync_num",
                    "code");
            SQLiteStatement publicationsStatement = db.compileStatement(statementText);
            publicationsStatement.bindLong(1, progressSyncNumber);
            publicationsStatement.bindString(2, publication.publicationCode);
            publicationsStatement.execute();
            publicationsStatement.close();
        }

        try {
            if (remoteTasks != null) {

                for (int i = 0; i < remoteTasks.length(); i++) {
                    JSONObject item = remoteTasks.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put(ProgressTable.ProgressColumn.PUBLICATION_CODE.toString(),
                            publication.publicationCode);
                    // Every remote row gets chapter_id "_", since only task_id and is_completed
                    // are read from each remote item.
                    values.put(ProgressTable.ProgressColumn.CHAPTER_ID.toString(), "_");
                    values.put(ProgressTable.ProgressColumn.TASK_ID.toString(),
                            item.getString("task_id"));
                    // org.json getBoolean accepts a boolean or the strings "true"/"false";
                    // anything else throws the JSONException handled below.
                    values.put(ProgressTable.ProgressColumn.IS_COMPLETED.toString(),
                            item.getBoolean("is_completed") ? 1 : 0);
                    values.put(ProgressTable.ProgressColumn.IS_UPLOADED.toString(),1);
                    // CONFLICT_IGNORE means an incoming task that conflicts with an existing row
                    // leaves the local row, including its completion state, unchanged.
                    db.insertWithOnConflict(ProgressTable.PROGRESS_TABLE,
                            null,
                            values,SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}

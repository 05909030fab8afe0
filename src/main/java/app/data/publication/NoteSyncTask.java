package app.data.publication;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.SparseArray;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.book.Publication;
import app.concurrency.ReaderUtils;

/** @brief The logic for updating a local db with changes from the server. */
public class NoteSyncTask implements AppDatabase.DatabaseStep {

	public final List<Note> notes;
	public final JSONArray ids;
	public final JSONArray newNotes;
	public final Publication publication;
	public final int syncNum;

	/** @brief Create a Step.
	 * @param notes Uploaded notes (typed as list of {@link Note}).
	 * @param ids Client and server ids (as JSONArray of JSONObjects).
	 * @param newNotes Notes from the server (as JSONArray of JSONObjects).
	 * @param publication The publication the notes belong to.
	 * @param noteSyncNum Latest server sync_num, or -1 to keep the stored one.
	 */
	public NoteSyncTask(List<Note> notes, JSONArray ids, JSONArray newNotes,
						Publication publication, int noteSyncNum) {
		this.notes = notes;
		this.ids = ids;
		this.newNotes = newNotes;
		this.publication = publication;
		this.syncNum = noteSyncNum;
	}

	/** @brief Perform the sync logic. */
	@Override
	public boolean apply(SQLiteDatabase db) {
		// Uploaded notes are recorded by local id, so the id mapping below only touches notes sent
		// in this sync.
		final String where = String.format("%s = ?", "_id");
		final SparseArray<Boolean> notesUploaded = new SparseArray<Boolean>();
		// mark the uploaded notes as synced
		if (notes != null) {
			for (Note note : notes) {
				String[] args = {String.valueOf(note.id)};
				ContentValues values = new ContentValues();
				values.put("needs_sync", 0);
				db.update("notes", values, where, args);
				notesUploaded.append(note.id, true);
			}
		}
		// Update ids
		boolean failed;

		try {
			if (ids != null) {
				for (int i = 0; i < ids.length(); i++) {
					JSONObject o = ids.getJSONObject(i);
					int clientId = o.getInt("client_id");
					int serverId = o.getInt("server_id");
					// if note has been uploaded
					if (notesUploaded.get(clientId) != null) {
						String idWhere = String.format("%s = ?", "_id");
						String[] idArgs = {String.valueOf(clientId)};
						ContentValues values = new ContentValues();
						values.put("server_id", serverId);
						db.update("notes", values, idWhere, idArgs);
					}
				}
			}

			failed = false;
			// matches an existing note that has no local changes
			final String exists = String.format("%s = ? AND %s = ? AND %s = 0",
					"publication_code", "server_id", "needs_sync");
			// insert notes
			if (newNotes != null) {
				for (int i = 0; i < newNotes.length(); i++) {
					JSONObject o = newNotes.getJSONObject(i);
					ContentValues values = new ContentValues();
					values.put("publication_code", publication.publicationCode);
					values.put("server_id", o.getString("server_id"));
					if (o.isNull("content"))
						values.putNull("note");
					else
						values.put("note", o.getString("content"));
					values.putNull("updated");
					values.put("needs_sync", 0);
					values.put("page_id",
							ReaderUtils.findEntryOrFallback(publication, o.getString("page_id")).id);

					// CONFLICT_IGNORE returns -1 when the row already exists. The fallback update
					// then changes only rows without local edits (needs_sync = 0).
					long inserted = db.insertWithOnConflict("notes", null, values,
							SQLiteDatabase.CONFLICT_IGNORE);
					if (inserted == -1) {
						int updated = db.update("notes", values, exists,
								new String[]{publication.publicationCode,
										String.valueOf(o.getInt("server_id"))});

						// If no row was updated, a local edit is pending, so the sync number is
						// kept. That way the server sends this note again next time.
						if (updated == 0) {
							failed = true;
						}
					}
				}
			}
		} catch (JSONException e) {
			// A malformed entry aborts the step after earlier updates have already run. The
			// returned false is left to the caller.
			e.printStackTrace();
			return false;
		}
		// update sync values if no errors and if there were no local changes
		if (!failed && syncNum != -1) {
			// use a sql statement for the publication table
			String sql = String.format("UPDATE %s SET %s = ? WHERE %s = ?",
					"publications", "note_sync_num", "code");
			SQLiteStatement statement = db.compileStatement(sql);
			statement.bindLong(1, syncNum);
			statement.bindString(2, publication.publicationCode);
			statement.execute();
			statement.close();
		}
		return true;
	}

}

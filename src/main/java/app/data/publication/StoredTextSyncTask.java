package app.data.publication;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** @brief The logic for updating a local db with changes from the server. */
public class StoredTextSyncTask implements AppDatabase.DatabaseStep {

	public final List<StoredTextStore.StoredText> texts;
	public final JSONArray newSettings;
	public final String publication;
	public final int syncNum;

	/** @brief Create a Step.
	 *
	 * @param texts Uploaded texts (typed as list of {@link StoredTextStore.StoredText}).
	 * @param newSettings Texts from the server (as JSONArray of JSONObjects).
	 * @param publication The publication code.
	 * @param textSyncNum Latest server sync_num, or -1 to keep the stored one.
	 */
	public StoredTextSyncTask(List<StoredTextStore.StoredText> texts, JSONArray newSettings,
					   String publication, int textSyncNum) {
		this.texts = texts;

		this.newSettings = newSettings;
		this.publication = publication;
		this.syncNum = textSyncNum;
	}

	/** @brief Perform the sync logic. */
	@Override
	public boolean apply(SQLiteDatabase db) {
		boolean failed;
		final String where = String.format("%s = ?", "_id");
		// mark the uploaded texts as synced
		if (texts != null) {
			for (StoredTextStore.StoredText storedText : this.texts) {
				String[] args = {String.valueOf(storedText.id)};
				ContentValues values = new ContentValues();
				values.put("needs_sync", 0);
				db.update("stored_texts", values, where, args);
			}
		}

		failed = false;
		// matches an existing text that has no local changes
		final String exists = String.format("%s = ? AND %s = ? AND %s = 0",
				"publication_code",
				"key",
				"needs_sync");
		// insert texts
		try {
			if (newSettings != null) {
				for (int i = 0; i < newSettings.length(); i++) {
					JSONObject o = newSettings.getJSONObject(i);
					ContentValues values = new ContentValues();
					values.put("publication_code", this.publication);
					values.put("key", o.getString("key"));
					if (o.isNull("value"))
						values.putNull("value");
					else
						values.put("value", o.getString("value"));
					values.putNull("updated");
					values.put("needs_sync", 0);

					long inserted = db.insertWithOnConflict(
							"stored_texts", null, values,
							SQLiteDatabase.CONFLICT_IGNORE);
					// Entries marked "old" never overwrite existing rows. New keys from them are
					// still inserted.
					if (inserted == -1 && !o.optBoolean("old", false)) {
						int updated = db.update("stored_texts",
								values, exists,
								new String[]{this.publication, o.getString("key")});
						// An unchanged row means a local edit is pending, so the text sync number
						// is kept and the server resends the entry.
						if (updated == 0) {
							failed = true;
						}
					}
				}
			}
		} catch (JSONException e) {
			// Returns false after the earlier needs_sync updates have already been applied.
			e.printStackTrace();
			return false;
		}
		// update sync values if no errors and if there were no local changes
		if (!failed && syncNum != -1) {
			// use a sql statement for the publication table
			String sql = String.format("UPDATE %s SET %s = ? WHERE %s = ?",
					"publications",
					"text_sync_num",
					"code");
			SQLiteStatement statement = db.compileStatement(sql);
			statement.bindLong(1, syncNum);
			statement.bindString(2, publication);
			statement.execute();
			statement.close();
		}
		return true;
	}

}

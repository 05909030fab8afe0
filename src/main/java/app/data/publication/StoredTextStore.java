package app.data.publication;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/** @brief Access to stored_texts table. */
public class StoredTextStore {

	public static DatabaseManager helper;

	/** @brief A stored text wrapper. */
	public static class StoredText {

		public long id;
		public String key;
		public String value;
		public Integer updated;

		public StoredText(long id, String publicationCode,
		                  String key, String value, Integer updated,
		                  boolean isUploaded) {
			this.id = id;
			this.key = key;
			this.value = value;
			this.updated = updated;
		}
	}

	/** @brief Columns in the storedText table. */
	public enum StoredTextColumn {
		ID("_id"),
		PUBLICATION_CODE("publication_code"),
		KEY("key"),
		VALUE("value"),
		UPDATED("updated"),
		NEEDS_SYNC("needs_sync");

		public String columnName;

		StoredTextColumn(String fieldName) {
			this.columnName = fieldName;
		}

		@Override
		public String toString() {
			return columnName;
		}
	}

	public static final String[] COLUMNS = {
			"_id",
			"publication_code",
			"key",
			"value",
			"updated",
			"needs_sync"
	};

	/**
	 * @brief Build a select query for stored texts.
	 * @return Query string.
	 */
	public static String buildSelect() {
		StringBuilder columns = new StringBuilder();
		for (String column : COLUMNS) {
			columns.append(column).append(",");
		}
		columns = new StringBuilder(columns.toString().replaceAll(",$", ""));
		return String.format("SELECT %s FROM %s", columns, "stored_texts");
	}

	public static DatabaseManager getHelper() {
		if (helper == null) {
			helper = new DatabaseManager();
		}
		return helper;
	}

	/**
	 * @brief Runs a query and returns all data fitting the query condition.
	 * @param whereClause Where statement without the where keyword.
	 * @param whereArgs Where args as per 'where'.
	 * @return The matching stored texts.
	 */
	public static ArrayList<StoredText> query(String whereClause,
	                                     String[] whereArgs) {
		// whereClause is added to the query unchanged. Values must go through whereArgs, with one
		// '?' for each arg.
		String query = buildSelect() + " WHERE " + whereClause + ";";
		ArrayList<StoredText> texts = new ArrayList<StoredText>();
		// Column indexes follow COLUMNS: 0=_id through 5=needs_sync.
		Cursor cursor = getHelper().rawQuery(query, whereArgs);
		while (cursor.moveToNext()) {
			long id = cursor.getLong(0);
			String publicationCode = cursor.getString(1);
			String key = cursor.getString(2);
			String value = cursor.getString(3);
			Integer updated = cursor.isNull(4) ? null : cursor.getInt(4);
			boolean needsSync = cursor.getInt(5) != 0;
			texts.add(new StoredText(id, publicationCode, key, value, updated, needsSync));
		}
		cursor.close();
		return texts;
	}


	/**
	 * Create and store an publication setting.
	 * @param publicationCode The publication code.
	 * @param key The settings key.
	 * @param value The settings value.
	 * @param needsSync True when changes need to be synced with the server.
	 */
	public static void saveText(String publicationCode,
								String key, String value, boolean needsSync) {
		ContentValues values = new ContentValues();
		values.put("publication_code", publicationCode);
		values.put("key", key);
		// An empty string is stored as NULL, so "" and null read back the same.
		values.put("value", "".equals(value) ? null : value);
		values.put("needs_sync", needsSync ? 1 : 0);
		values.put("updated",
				(int) (System.currentTimeMillis() / 1000));
		// CONFLICT_REPLACE replaces an existing row that clashes on a unique constraint.
		getHelper().insertWithConflict("stored_texts", values,
				SQLiteDatabase.CONFLICT_REPLACE);
		// Saving any text also marks the publication as a favourite.
		PublicationDao.setFavouriteByCode(publicationCode);
	}

	/** @brief Delete all stored texts and settings for a book.
	 * @param db Database instance.
	 * @param publicationCode A book code. */
	public static void deleteByPublication(SQLiteDatabase db, String publicationCode) {
		db.delete("stored_texts",
				String.format("%s = ?",
						"publication_code"),
				new String[]{publicationCode});
	}


}

package app.data.publication;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.book.Book;
import app.book.Publication;
import app.book.PublicationActivity;
import app.book.PublicationHost;

/** @brief Access to self_evaluation table. */
public class SelfEvaluationStore {

	public static DatabaseManager helper;

	/** @brief A self evaluation wrapper. */
	public static class SelfEvaluation {

		public long id;
		public Book chapter;
		public int statementNumber;
		public int rating;
		public Integer updated;

		public SelfEvaluation(long id, String publicationCode,
		                      Book chapter, int statementNumber, int rating,
		                      int created, int isUploaded, Integer updated,
		                      Publication.SelfEvaluation statement) {
			this.id = id;
			this.chapter = chapter;
			this.statementNumber = statementNumber;
			this.rating = rating;
			this.updated = updated;

		}
	}

	/** @brief Columns in the self evaluation table. */
	public enum SelfEvaluationColumn {
		ID("_id"),
		PUBLICATION_CODE("publication_code"),
		CHAPTER_ID("chapter_id"),
		STATEMENT_NUMBER("statement_number"),
		RATING("rating"),
		IS_UPLOADED("is_uploaded"),
		CREATED("created"),
		UPDATED("updated");

		public String columnName;

		SelfEvaluationColumn(String fieldName) {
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
			"chapter_id",
			"statement_number",
			"rating",
			"is_uploaded",
			"created",
			"updated"
	};

	/** @brief Build a select query for selfevaluations.
	 * @return Query string. */
	public static String buildSelect() {
		StringBuilder columns = new StringBuilder();
		for (String column : COLUMNS) {
			columns.append(column).append(",");
		}
		// Strips the trailing comma. Example: "a,b," becomes "a,b".
		columns = new StringBuilder(columns.toString().replaceAll(",$", ""));
		return String.format("SELECT %s FROM %s",  columns,
				"self_evaluation");
	}

	/** @brief Produce a self evaluation instance from a cursor.
	 * @param publication The current book (required to read Items).
	 * @param cursor The data cursor.
	 * @return The self evaluation instance. */
	public static SelfEvaluation readEvaluation(Publication publication, Cursor cursor) {
		SelfEvaluation selfEvaluation = null;
		try {
			long id = cursor.getLong(0);
			int created = cursor.getInt(6);
			String publicationCode = cursor.getString(1);
			Book chapter = publication.getChapter(cursor.getString(2));
			int statementNumber = cursor.getInt(3);
			int rating = cursor.getInt(4);
			int isUploaded = cursor.getInt(5);
			Integer updated = cursor.isNull(7) ? null : cursor.getInt(7);
			selfEvaluation = new SelfEvaluation(id, publicationCode,
					chapter, statementNumber, rating,
					created, isUploaded, updated,
					publication.getSelfEvaluation(statementNumber));
		} catch (NullPointerException | IllegalStateException | Publication.ItemNotFoundException ignored) {}
		return selfEvaluation;
	}


	public static DatabaseManager getHelper() {
		if (helper == null) {
			helper = new DatabaseManager();
		}
		return helper;
	}

	/** @brief Create and store an self evaluation.
	 * @param host A publication host.
	 * @param chapter The current chapter.
	 * @param statementNumber Self evaluation statement number.
	 * @param rating Self evaluation rating.
	 * @param isUploaded True when they have been synced
	 * with server.
	 */
	public static void saveEvaluation(final PublicationHost host, final Book chapter,
			final int statementNumber, final int rating, final boolean isUploaded) {
		ContentValues values = new ContentValues();
		// The host must be a PublicationActivity, or the cast throws ClassCastException.
		values.put("publication_code",
				((PublicationActivity) host).publicationCode);
		values.put("chapter_id", chapter.code);
		values.put("statement_number", statementNumber);
		values.put("rating", rating);
		values.put("is_uploaded", isUploaded ? 1 : 0);
		// The timestamp is stored in seconds as an int.
		values.put("updated",
				(int) (System.currentTimeMillis() / 1000));
		// CONFLICT_REPLACE replaces an existing row that clashes on a unique constraint instead of
		// adding a duplicate.
		getHelper().insertWithConflict(
				"self_evaluation", values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** @brief Delete all self evaluations for a book.
	 * @param db Database instance.
	 * @param publicationCode A book code. */
	public static void deleteByPublication(SQLiteDatabase db, String publicationCode) {
		db.delete("self_evaluation",
				String.format("%s = ?",
						"publication_code"),
				new String[]{publicationCode});
	}

}

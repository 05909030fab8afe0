/*
 * Applies one self-evaluation sync round to the local database in a single apply call. It first
 * flags the uploaded evaluations as uploaded, then counts the remaining non-uploaded rows for the
 * publication to decide whether local changes are pending. That result gates both the sync-number
 * update in the publications table and the insertion of server evaluations, which replace
 * conflicting rows. A JSON error while inserting returns false; otherwise apply returns true.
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

public class SelfEvaluationSyncTask implements AppDatabase.DatabaseStep {

	public final List<SelfEvaluationStore.SelfEvaluation> selfEvaluations;
	public final Publication publication;
	public final JSONArray newEvaluations;
	public final int evalSyncNum;


	/**
	 * An evalSyncNum of -1 leaves the stored sync number unchanged.
	 */
	public SelfEvaluationSyncTask(List<SelfEvaluationStore.SelfEvaluation> selfEvaluations, Publication publication,
						   JSONArray newEvaluations, int evalSyncNum) {
		this.selfEvaluations = selfEvaluations;
		this.publication = publication;
		this.newEvaluations = newEvaluations;
		this.evalSyncNum = evalSyncNum;

	}

	@Override
	public boolean apply(SQLiteDatabase db) {
		String where = String.format("%s = ?", "_id");
		if (selfEvaluations != null) {
			for (SelfEvaluationStore.SelfEvaluation selfEvaluation
					: selfEvaluations) {
				String[] args = {String.valueOf(selfEvaluation.id)};
				ContentValues values = new ContentValues();
				values.put("is_uploaded", 1);
				db.update("self_evaluation", values, where, args);
			}
		}

		// evaluations can be updated if there are no local changes
		String evalWhereSyncNum = String.format("SELECT count(*) FROM %s WHERE %s = ? AND NOT %s",
				"self_evaluation",
				"publication_code",
				"is_uploaded");
		SQLiteStatement evaluationSyncNumStatement = db.compileStatement(evalWhereSyncNum);
		evaluationSyncNumStatement.bindString(1, publication.publicationCode);
		// Counts this publication's rows whose is_uploaded is 0, after the marking above; any
		// count above zero means edits not yet on the server.
		boolean hasLocalChanges = (evaluationSyncNumStatement.simpleQueryForLong() > 0);
		evaluationSyncNumStatement.close();
		boolean hasEvaluations = (newEvaluations != null);
		// update the sync number unless there are both local changes and new evaluations
		if ((!hasLocalChanges || !hasEvaluations) && evalSyncNum != -1) {
			// use a sql statement for the publication table
			String sql = String.format("UPDATE %s SET %s = ? WHERE %s = ?",
					"publications",
					"self_evaluation_sync_num",
					"code");
			// Reached unless local changes and server evaluations both exist; for example, pending
			// edits with a null array still store the new number.
			SQLiteStatement statement = db.compileStatement(sql);
			statement.bindLong(1, evalSyncNum);
			statement.bindString(2, publication.publicationCode);
			statement.execute();
			statement.close();
		}
		//insert new values into db if there are no local changes
		if (hasEvaluations && !hasLocalChanges) {
			try {
				for (int i = 0; i < newEvaluations.length(); i++) {
					JSONObject o = newEvaluations.getJSONObject(i);
					ContentValues values = new ContentValues();
					values.put("publication_code", publication.publicationCode);
					values.put("chapter_id", o.getString("chapter_id"));
					values.put("statement_number", o.getString("statement_number"));
					values.put("rating", o.getString("rating"));
					values.put("is_uploaded", 1);
					// Conflicting rows are deleted and replaced, so server values overwrite local
					// ones; this runs only when there are no pending local edits.
					db.insertWithOnConflict("self_evaluation",
							null, values, SQLiteDatabase.CONFLICT_REPLACE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
}

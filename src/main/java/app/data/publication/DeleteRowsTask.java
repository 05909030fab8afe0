/*
 * Deletes matching rows from one table on a background thread, then tells the given
 * DatabaseManager that data changed.
 */
package app.data.publication;

import android.os.AsyncTask;

public class DeleteRowsTask extends AsyncTask<Void, Void, Void> {

	public final DatabaseManager helper;
	public final String table;
	public final String whereClause;
	public final String[] whereArgs;

	public DeleteRowsTask(DatabaseManager helper, String table,
				  String whereClause, String[] whereArgs) {
		this.helper = helper;
		this.table = table;
		this.whereClause = whereClause;
		this.whereArgs = whereArgs;
	}


	@Override
	public Void doInBackground(Void... params) {
		AppDatabase.getInstance().getWritableDatabase().delete(table, whereClause, whereArgs);
		// notify database change
		helper.notifyChanged();
		return null;
	}
}

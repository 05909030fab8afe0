/*
 * Runs a query on an AsyncTask worker, then on the main thread turns rows with non-null tag_code
 * and tag_label values into Tag objects. It hands the list to the request's callback and then
 * closes the cursor, which is closed even when there is no callback.
 */
package app.data.publication;

import android.database.Cursor;
import android.os.AsyncTask;

import java.util.ArrayList;

public class TagLabelLoader extends AsyncTask {
  public final DatabaseManager store;
  public final DatabaseManager.TagListCallback callback;
  public final String sql;
  public final String[] selectionArgs;

  public TagLabelLoader(DatabaseManager store, String sql, String[] selectionArgs, DatabaseManager.TagListCallback callback) {
    this.store = store;
    this.sql = sql;
    this.selectionArgs = selectionArgs;
    this.callback = callback;
  }

  @Override public Object doInBackground(Object[] params) {
    return store.rawQuery(sql, selectionArgs);
  }

  @Override public void onPostExecute(Object cur) {
    Cursor cursor = (Cursor) cur;
    if (callback != null) {
      // The callback must be a TagStore.TagListRequest; any other implementation fails this cast.
      TagStore.TagListRequest request = (TagStore.TagListRequest) callback;
      ArrayList<TagStore.Tag> tags = new ArrayList<>();
      while (cursor.moveToNext()) {
        // Rows lacking either column, or holding a null code or label, are skipped, so the list
        // may be shorter than the cursor.
        int codeIndex = cursor.getColumnIndex("tag_code");
        TagStore.Tag tag = null;
        if (codeIndex != -1) {
          int labelIndex = cursor.getColumnIndex("tag_label");
          if (labelIndex != -1) {
            String code = cursor.getString(codeIndex);
            if (code != null) {
              String label = cursor.getString(labelIndex);
              if (label != null) {
                tag = new TagStore.Tag(code, label);
              }
            }
          }
        }
        if (tag != null) {
          tags.add(tag);
        }
      }
      request.callback.onTagsLoaded(tags);
    }
    cursor.close();
  }
}

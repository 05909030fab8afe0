/*
 * Replaces every row of publication_tag_labels with the given tags as one AppDatabase step,
 * numbering tag_order from 1 in list order: tags A and B get orders 1 and 2.
 */
package app.data.publication;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class TagLabelWriter implements AppDatabase.DatabaseStep {
  public final List<TagStore.Tag> tagLabels;

  public TagLabelWriter(List<TagStore.Tag> tagLabels) {
    this.tagLabels = tagLabels;
  }

  @Override public boolean apply(SQLiteDatabase db) {
    // Clearing first means that tags absent from the list are removed.
    db.delete("publication_tag_labels", null, null);
    int order = 1;
    for (TagStore.Tag tag : tagLabels) {
      ContentValues cv = new ContentValues();
      cv.put("tag_code", tag.code);
      cv.put("tag_label", tag.label);
      cv.put("tag_order", order);
      db.insert("publication_tag_labels", null, cv);
      order += 1;
    }
    return true;
  }
}

/*
 * Compares loaded tags with the expected list and, when they differ, rewrites the stored tag
 * labels in list order through TagLabelWriter, then publishes the expected list.
 */
package app.data.publication;

import java.util.List;

public class TagChangeListener implements TagStore.TagCallback {
  public final List<TagStore.Tag> currentTags;

  public TagChangeListener(List<TagStore.Tag> currentTags) {
    this.currentTags = currentTags;
  }

  @Override
  public void onTagsLoaded(List<TagStore.Tag> tags) {
    if (!tags.equals(currentTags)) {
      if (TagStore.helper == null) {
        TagStore.helper = new DatabaseManager();
      }
      TagStore.helper.runInTransaction(new TagLabelWriter(currentTags));
      TagStore.publishTags(currentTags);
    }
  }
}

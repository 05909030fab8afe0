/*
 * Publishes freshly loaded tags to TagStore and its registered listeners.
 */
package app.data.publication;

import java.util.List;

public class TagNotifier implements TagStore.TagCallback {

	@Override
	public void onTagsLoaded(List<TagStore.Tag> tags) {
		TagStore.publishTags(tags);
	}
}

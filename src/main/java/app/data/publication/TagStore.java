package app.data.publication;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** @brief Caches the current list of publication labels. */
public class TagStore {

	/** Callback interface for listeners requiring the tags to be updated. */
	public interface TagCallback {

		/** @brief Called when the tags have been loaded.
		 * @param tags The current list of tags.
		 */
		void onTagsLoaded(List<Tag> tags);
	}

	/** @brief A wrapper for a tag. */
	public static class Tag {

		public Tag(String code, String label) {
			this.code = code;
			this.label = label;
		}

		public String code;
		public String label;

		/**
		 * Labels are what the tag shows as text; code and label together decide equality.
		 */
		@Override
		public String toString() {
			return label;
		}

		/**
		 * Both fields must be non-null, since equals calls code.equals and label.equals directly.
		 * hashCode is not overridden, so equal tags can land in different hash buckets.
		 */
		@Override
		public boolean equals(Object other) {
			if (this == other) return true;
			if (other == null || getClass() != other.getClass()) return false;
			Tag tag = (Tag) other;
			return code.equals(tag.code) &&
					label.equals(tag.label);
		}
	}

	/** @brief Public Columns of the tag table. */
	public enum TagColumn {
		ID("_id"),
		TAG_CODE("tag_code"),
		TAG_LABEL("tag_label"),
		TAG_ORDER("tag_order");

		public String columnName;

		TagColumn(String s) {
			columnName = s;
		}

		/** @return The String name of this column. */
		public String toString() {
			return columnName;
		}
	}

	/**
	 * Holds the list from the most recent publishTags call, and stays null until the first load
	 * finishes.
	 */
	public static List<Tag> tags;
	public static DatabaseManager helper;

	/** @brief Load tag labels from local DB. */
	public static void loadTags(final TagCallback callback) {
		// TAG_ORDER sets the sort order, so listeners get the tags already in display order.
		String query = "SELECT " + TagColumn.TAG_CODE + ", " +
				TagColumn.TAG_LABEL + " FROM " +
				"publication_tag_labels" +
				" ORDER BY " + TagColumn.TAG_ORDER + ";";

		// The helper is created lazily, so it is shared across calls once set.
		if (helper == null) {
			helper = new DatabaseManager();
		}
		// The result goes to the given callback, which decides whether to publish or rewrite the
		// tags.
		new TagLabelLoader(helper, query, null, new TagListRequest(callback)).execute();
	}

	/** A tag query's callback, as TagLabelLoader hands the loaded tags to it. */
	public static class TagListRequest implements DatabaseManager.TagListCallback {
		public final TagCallback callback;

		public TagListRequest(TagCallback callback) {
			this.callback = callback;
		}
	}

	/**
	 * Registered tag listeners.
	 * Not thread safe!
	 */
	public static Set<TagListener> tagListeners = new HashSet<TagListener>();

	/** Interface for objects listening to tag changes. */
	public interface TagListener {

		/** Called when tags have changed.
		 * @param tags New list of tags. */
		void onTagsChanged(List<Tag> tags);
	}

	/** @brief Publish tag change to registered listener.
	 * @param tags Tags to publish. */
	public static void publishTags(List<Tag> tags) {
		// The cache keeps the caller's list itself. Listeners get a read-only view of that same
		// list, so later changes by the caller show through.
		TagStore.tags = tags;
		for (TagListener listener : tagListeners) {
			listener.onTagsChanged(Collections.unmodifiableList(tags));
		}
	}

}

package app.data.publication;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import app.book.Publication;
import app.concurrency.ReaderUtils;

/** @brief A list of grouped page marks. */
public class PageMarkGroups {

	public List<List<PageMarkItem>> itemsByChapter;
	public List<EnumSet<PageMark>> marksByChunk;

	/**
	 * @brief Create list of items per chapter and the set of marks per section.
	 * @param publication The current publication (needed to read items).
	 * @param cursor The data cursor.
	 */
	public PageMarkGroups(Publication publication, Cursor cursor) {
		int numPages = publication.getChapters().size();
		itemsByChapter = new ArrayList<List<PageMarkItem>>(numPages);
		for (int i = 0; i < numPages; i++) {
			itemsByChapter.add(new ArrayList<PageMarkItem>());
		}
		// Marks are grouped per section. There are chunkCount buckets, which is a different count
		// from the per-chapter item lists.
		numPages = publication.chunkCount;
		marksByChunk = new ArrayList<EnumSet<PageMark>>(numPages);
		for (int i = 0; i < numPages; i++) {
			marksByChunk.add(EnumSet.<PageMark>noneOf(PageMark.class));
		}
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			PageMarkItem item = ReaderUtils.readPagemark(publication, cursor);
			if (item != null) {
				// The book id picks the chapter bucket and the section's global chunk number
				// picks the mark bucket. Both must be within the list sizes.
				itemsByChapter.get(item.page.book.id).add(item);
				marksByChunk.get(item.page.section.chunkNumber).add(item.mark);
			}
			cursor.moveToNext();
		}
		for (List<PageMarkItem> pageItems : itemsByChapter) {
			Collections.sort(pageItems);
		}
	}
}

package app.data.publication;

import app.book.Book;

/** @brief A page marks item. */
public class PageMarkItem implements Comparable {

	public int id;
	public Book.Item page;
	public PageMark mark;

	@Override
	public int compareTo(Object other) {
		PageMarkItem that = (PageMarkItem) other;
		// Sorting is by page index only. Items on the same page compare as equal.
		return this.page.index - that.page.index;
	}

	/** @brief Create a new PageMark instance.
	 */
	public PageMarkItem(int id, String publicationCode,
	                    Book.Item page, PageMark mark,
	                    int created) {
		this.id = id;
		this.page = page;
		this.mark = mark;
	}
}

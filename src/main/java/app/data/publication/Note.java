/*
 * Holds one saved note attached to a book page; notes are ordered by page index.
 */
package app.data.publication;

import app.book.Book;

/** @brief A saved note. */
public class Note implements Comparable {

	public int id;
	public Book.Item page;
	public String text;
	public int updated;
	public Integer serverId;

	@Override
	public int compareTo(Object other) {
		Note that = (Note) other;
		// Subtracts page indexes, so the result is negative when this note's page comes first; for
		// example, indexes 3 and 7 give -4.
		return this.page.index - that.page.index;
	}

	/** @brief Create a new Note instance. */
	public Note(int id, String publicationCode,
	            Book.Item page, String text,
	            int created, int updated, boolean needsSync,
	            Integer serverId) {
		this.id = id;
		this.page = page;
		this.text = text;
		this.updated = updated;
		this.serverId = serverId;

	}

}

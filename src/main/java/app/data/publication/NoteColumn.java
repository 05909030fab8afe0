/*
 * Names the notes table columns; each constant's toString returns its column name, so constants
 * can be concatenated straight into SQL text.
 */
package app.data.publication;

/** @brief Database table columns for notes table. */
public enum NoteColumn {
	ID("_id"),
	PUBLICATION_CODE("publication_code"),
	PAGE_ID("page_id"),
	NOTE("note"),
	CREATED("created"),
	UPDATED("updated"),
	NEEDS_SYNC("needs_sync"),
	SERVER_ID("server_id");

	public String columnName;

	NoteColumn(String fieldName) {
		this.columnName = fieldName;
	}

	@Override
	public String toString() {
		return columnName;
	}
}

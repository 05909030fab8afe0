package app.data.publication;

/** @brief Database table columns for page marks. */
public enum PageMarkColumn {
	ID("_id"),
	PUBLICATION_CODE("publication_code"),
	PAGE_ID("page_id"),
	MARK("mark"),
	CREATED("created");

	public String columnName;

	PageMarkColumn(String fieldName) {
		this.columnName = fieldName;
	}

	@Override
	public String toString() {
		return columnName;
	}
}

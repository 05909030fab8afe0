/*
 * Loads, in a background call, every note of one publication whose text is not null, and groups
 * the notes per chapter through NoteGroups.
 */
package app.data.publication;

import android.database.Cursor;

import app.book.Publication;
import app.concurrency.ReaderUtils;

public class NotesLoader extends TrackedLoader<NoteGroups> {

	public Publication publication;

	public NotesLoader(Publication publication) {
		super(ReaderUtils.getNotesDatabase());
		this.publication = publication;
	}

	@Override
	public NoteGroups loadInBackground() {
		String query = ReaderUtils.buildNoteSelectQuery() +
				" WHERE " +
				String.format("%s = ?", "publication_code") +
				" AND " +
				NoteColumn.NOTE + " IS NOT NULL";
		String[] args = {publication.publicationCode};
		// The cursor closes when the try block exits, after the NoteGroups constructor has read
		// every row.
		try (Cursor cursor = AppDatabase.getInstance().getReadableDatabase().rawQuery(query, args)) {
			return new NoteGroups(publication, cursor);
		}
	}
}

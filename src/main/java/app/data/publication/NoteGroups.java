package app.data.publication;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.book.Publication;
import app.concurrency.ReaderUtils;

/** @brief A list of grouped note items. */
public class NoteGroups {

	public List<List<Note>> notesByChapter;

	/**
	 * @brief Create list of notes per chapter, sorted by page.
	 * @param publication The current publication (needed to read items).
	 * @param cursor The data cursor.
	 */
	public NoteGroups(Publication publication, Cursor cursor) {
		// There is one bucket per chapter, and a note's book id is used as the bucket index. An id
		// outside 0..size-1 throws an exception.
		int numPages = publication.getChapters().size();
		notesByChapter = new ArrayList<List<Note>>(numPages);
		for (int i = 0; i < numPages; i++) {
			notesByChapter.add(new ArrayList<Note>());
		}
		// Rows that cannot be read come back as null and are skipped. Each bucket is then sorted
		// by page index.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Note note = ReaderUtils.readNote(publication, cursor);
			if (note != null) {
				notesByChapter.get(note.page.book.id).add(note);
			}
			cursor.moveToNext();
		}
		for (List<Note> pageNotes : notesByChapter) {
			Collections.sort(pageNotes);
		}
	}
}

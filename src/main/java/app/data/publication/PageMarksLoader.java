/*
 * Loads one publication's page marks off the main thread: loadInBackground selects pagemark rows
 * whose publication_code equals the publication's code, builds a PageMarkGroups from the cursor
 * and closes the cursor afterwards.
 */
package app.data.publication;

import android.database.Cursor;

import app.book.Publication;
import app.concurrency.ReaderUtils;

public class PageMarksLoader extends TrackedLoader {
    public Publication publication;

    public PageMarksLoader(Publication publication) {
        super(ReaderUtils.getPagemarksDatabase());
        this.publication = publication;
    }

    @Override
    public Object loadInBackground() {
        String sql = ReaderUtils.buildPagemarkSelectQuery() + " WHERE " +
                String.format("%s = ?", "publication_code");
        String[] args = {publication.publicationCode};
        Cursor cursor = AppDatabase.getInstance()
                .getReadableDatabase()
                .rawQuery(sql, args);
        try {
            // The cursor is closed in the finally block as soon as this constructor returns, so
            // PageMarkGroups must read every row it needs while it is being built.
            return new PageMarkGroups(publication, cursor);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
}

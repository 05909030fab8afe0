/*
 * Runs four background loads for the reader screen and pushes each result into the ReaderActivity
 * that host must be. The constructor stores host and publication first, because each
 * onCreateLoader reads the stored publication. It then registers the notes, pagemarks, progress
 * and performance callbacks under loader ids 0 to 3. Notes and pagemarks are grouped by chapter,
 * handed to chapterContents and flattened into the global list adapters. Progress becomes a
 * per-chapter count of records, and performance keeps each chapter's latest assessment score.
 */
package app.reader.annotations;

import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.book.Book;
import app.book.Publication;
import app.data.publication.NoteGroups;
import app.data.publication.Note;
import app.data.publication.PageMarkGroups;
import app.data.publication.PageMarkItem;
import app.data.publication.PerformanceTable;
import app.data.publication.ProgressTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

public class ReaderDataLoaders {
    /**
     * The callbacks use raw types, so each onLoadFinished casts its Object result to the type its
     * loader produces.
     */
    public class NotesLoader implements LoaderManager.LoaderCallbacks {
        @Override
        public Loader<NoteGroups> onCreateLoader(int id, Bundle args) {
            Publication publication = ReaderDataLoaders.this.publication;
            return new app.data.publication.NotesLoader(publication);
        }

        @Override
        public void onLoadFinished(Loader loader, Object result) {
            NoteGroups data = (NoteGroups) result;
            ReaderActivity activity = (ReaderActivity) host;

            activity.chapterContents.setNotesData(data);
            // rebuild the global notes list: a chapter header followed by its notes
            GlobalListAdapter adapter = activity.globalNotesAdapter;
            // A fresh list replaces the old one, so items from an earlier load are not carried
            // over.
            adapter.items = new ArrayList<>();
            if (data != null) {
                for (Book chapter : adapter.publication.getChapters()) {
                    // Every chapter id must map to a list in data.notesByChapter; a missing entry would
                    // fail here.
                    List notes = Collections.unmodifiableList(data.notesByChapter.get(chapter.id));
                    // Chapters without notes get no header, so they drop out of the list. For
                    // example, chapters A with two notes, B with none and C with one give: header
                    // A, note, note, header C, note.
                    if (notes.isEmpty())
                        continue;
                    adapter.items.add(new GlobalListAdapter.GlobalItem(chapter));
                    for (Note note : (List<Note>) notes)
                        adapter.items.add(new GlobalListAdapter.GlobalItem(note));
                }
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader loader) { }
    }

    public class PagemarksLoader implements LoaderManager.LoaderCallbacks {
        @Override
        public Loader<PageMarkGroups> onCreateLoader(int id, Bundle args) {
            Publication publication = ReaderDataLoaders.this.publication;
            return new app.data.publication.PageMarksLoader(publication);
        }

        @Override
        public void onLoadFinished(Loader loader, Object result) {
            PageMarkGroups data = (PageMarkGroups) result;
            ReaderActivity activity = (ReaderActivity) host;

            activity.chapterContents.setPagemarksData(data);
            // rebuild the global pagemarks list; chapter headers only in display mode 101
            PagemarkAdapter adapter = activity.globalPagemarksAdapter;
            // The list is rebuilt from scratch on each load, just as the notes list is.
            adapter.items = new ArrayList<>();
            if (data != null) {
                for (Book chapter : adapter.publication.getChapters()) {
                    // As with notes, every chapter id must have a list in data.itemsByChapter.
                    List marks = Collections.unmodifiableList(data.itemsByChapter.get(chapter.id));
                    if (marks.isEmpty())
                        continue;
                    // In other display modes the marks from all chapters form one flat list.
                    if (adapter.displayMode == 101)
                        adapter.items.add(new PagemarkAdapter.PagemarkItem(chapter));
                    for (PageMarkItem mark : (List<PageMarkItem>) marks)
                        adapter.items.add(new PagemarkAdapter.PagemarkItem(mark));
                }
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader loader) { }
    }

    public class ProgressLoader implements LoaderManager.LoaderCallbacks {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Publication publication = ReaderDataLoaders.this.publication;
            // The query is the table's select columns plus a WHERE on publication_code, bound to
            // this publication's code.
            String selectClause = String.format("%s = ?", "publication_code");
            String[] selectArgs = new String[] {
                publication.publicationCode,
            };
            String query = selectClause != null ? ProgressTable.selectColumns() + " WHERE " + selectClause : ProgressTable.selectColumns();
            return ProgressTable.getHelper().createQuery(query, selectArgs);
        }

        @Override
        public void onLoadFinished(Loader loader, Object result) {
            Cursor c = (Cursor) result;
            Publication publication = ReaderDataLoaders.this.publication;
            // There is one zero count per chapter, indexed by chapter id, so each record's chapter
            // id must lie between 0 and the chapter count minus one.
            ArrayList<Integer> counts = new ArrayList<Integer>(Collections.nCopies(publication.getChapters().size(), 0));
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                ProgressTable.Record record = ProgressTable.readRecord(publication, c);
                if (record != null)
                    counts.set(record.task.book.id, counts.get(record.task.book.id) + 1);
            }
            ReaderActivity activity = (ReaderActivity) host;
            activity.chapterContents.setProgressData(counts);
            // The same list object is given to both views.
            activity.chapterList.setProgressData(counts);
        }

        @Override
        public void onLoaderReset(Loader loader) { }

    }

    public interface Host {
    }
    public Host host;
    public Publication publication;

    /**
     * Score pair for one chapter's latest assessment attempt.
     */
    public class PerformanceItem {
        public int maxScore = 0;
        public int score = 0;
    }

    public class PerformanceLoader implements LoaderManager.LoaderCallbacks {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Publication publication = ReaderDataLoaders.this.publication;
            String selectClause = String.format("%s = ?", "publication_code");
            String[] selectArgs = new String[] {
                publication.publicationCode,
            };
            String query = selectClause != null ? PerformanceTable.selectColumns() + " WHERE " + selectClause : PerformanceTable.selectColumns();
            return PerformanceTable.getHelper().createQuery(query, selectArgs);
        }

        @Override
        public void onLoadFinished(Loader loader, Object result) {
            Cursor c = (Cursor) result;
            ReaderActivity activity = (ReaderActivity) host;

            Publication publication = ReaderDataLoaders.this.publication;
            // Chapters with no matching assessment attempt keep null. recentAttempts starts at -1
            // so that the first attempt seen for a chapter replaces it.
            ArrayList<PerformanceItem> data = new ArrayList<PerformanceItem>(Collections.nCopies(publication.getChapters().size(), null));
            ArrayList<Long> recentAttempts = new ArrayList<Long>(Collections.nCopies(publication.getChapters().size(), (long) -1));

            // keep only the most recent attempt per chapter
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                PerformanceTable.Attempt attempt = PerformanceTable.readAttempt(publication, c);
                // Attempts that cannot be read, or that are not assessments, are ignored.
                if (attempt == null || !attempt.quiz.isAssessment)
                    continue;

                int index = -1;
                // A chapter matches when its category equals the attempt's quiz code. The first
                // match wins, and that chapter's id becomes the index.
                for (Book chapter : publication.getChapters())
                    if (attempt.quizCode.equals(chapter.category)) {
                        index = chapter.id;
                        break;
                    }

                // A higher attempt id counts as more recent, whatever the cursor order. Example:
                // ids 9 then 5 for chapter 2 leave the scores from attempt 9.
                if (index != -1 && attempt.id > recentAttempts.get(index)) {
                    recentAttempts.set(index, attempt.id);

                    PerformanceItem item = new PerformanceItem();
                    item.maxScore = attempt.maxScore;
                    item.score = attempt.score;
                    data.set(index, item);
                }
            }

            activity.chapterContents.setPerformanceData(data);
        }

        @Override
        public void onLoaderReset(Loader loader) { }

    }

    public ReaderDataLoaders(Host host, Publication publication, LoaderManager loaderManager) {
        this.host = host;
        this.publication = publication;

        // Each callback gets its own id, so the four loaders are kept apart within this
        // LoaderManager.
        loaderManager.initLoader(0, null, new NotesLoader());
        loaderManager.initLoader(1, null, new PagemarksLoader());
        loaderManager.initLoader(2, null, new ProgressLoader());
        loaderManager.initLoader(3, null, new PerformanceLoader());
    }
}

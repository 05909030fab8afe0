package app.data.publication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import androidx.loader.content.Loader;

import app.book.Publication;
import app.concurrency.ReaderUtils;
import app.content.PublicationFiles;
import app.content.SQLiteCursorLoader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.MobapiServer;
import uk.co.dalnotra.reader.TestHost;
import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

/** The reader's stores: notes, pagemarks, task progress and quiz scores, self-evaluations and stored texts. */
@RunWith(RobolectricTestRunner.class)
public class ReaderDataTest {
    private MobapiServer server;
    private Publication publication;

    /**
     * Every test starts from this state: the server running, a user signed in, SAMPLE1 installed
     * and loaded as publication.
     */
    @Before
    public void signIn() throws Exception {
        server = TestHost.startServer();
        TestHost.signIn();
        TestHost.install("SAMPLE1");
        publication = Publication.load(new PublicationFiles(TestHost.app(), "SAMPLE1"));
    }

    /**
     * Stopped after each test so the next test's startServer begins with a fresh server.
     */
    @After
    public void stop() {
        server.stop();
    }

    /** Starts a loader as a LoaderManager would and keeps each result it delivers. */
    static <D> List<D> start(Loader<D> loader) throws Exception {
        List<D> results = new ArrayList<>();
        // Each delivery is appended, so the list grows with every reload; the tests read the last
        // element for the current state.
        loader.registerListener(0, (l, data) -> results.add(data));
        loader.startLoading();
        // The first delivery is expected by the time this returns (callers read get(0) at once),
        // so settling here is required.
        TestHost.settle();
        return results;
    }

    @Test
    public void pagemarksAreGroupedByChunkAcrossChaptersAndDeleted() throws Exception {
        Publication twoChapters = Publication.load(new PublicationFiles(TestHost.app(), withSecondChapter()));
        // Started before the inserts, so the later deliveries are reloads triggered by the writes
        // rather than the first load.
        List<PageMarkGroups> delivered = start(new PageMarksLoader(twoChapters));
        // PagemarkDialog's insert: p1 is the first chunk of chapter 1, p4 the first chunk of chapter 2.
        for (String page : new String[]{"p1", "p4"}) {
            ContentValues values = new ContentValues();
            values.put("publication_code", "TWOCH");
            values.put("page_id", page);
            // Marks are stored as the enum ordinal, so reordering PageMark changes what existing
            // rows mean.
            values.put("mark", PageMark.IMPORTANT.ordinal());
            ReaderUtils.getPagemarksDatabase().insertAsync("pagemarks", values);
        }
        // insertAsync does not write before returning; both rows are only visible after settling.
        TestHost.settle();

        // The last delivery is the one that reflects both inserts.
        PageMarkGroups groups = delivered.get(delivered.size() - 1);
        assertEquals("p4", groups.itemsByChapter.get(1).get(0).page.id);
        // marksByChunk is indexed across the whole book. Chapter 1's chunks are 0 and 1 (p1 in 0);
        // the added chapter's chunk k3 is 2.
        assertEquals(EnumSet.of(PageMark.IMPORTANT), groups.marksByChunk.get(0));
        assertTrue(groups.marksByChunk.get(1).isEmpty());
        assertEquals(EnumSet.of(PageMark.IMPORTANT), groups.marksByChunk.get(2));

        // A pagemark is removed by publication code, page id and mark ordinal together.
        ReaderUtils.deletePagemark("TWOCH", "p4", PageMark.IMPORTANT.ordinal());
        TestHost.settle();
        groups = delivered.get(delivered.size() - 1);
        assertTrue(groups.itemsByChapter.get(1).isEmpty());
        assertTrue(groups.marksByChunk.get(2).isEmpty());
        // Only the p4 row went; chapter 1 keeps its p1 item.
        assertEquals(1, groups.itemsByChapter.get(0).size());
    }

    @Test
    public void completedTaskAndQuizAttemptsRecalculateProgressAndScore() throws Exception {
        // Another device's sync brought task t2, not yet completed.
        ProgressTable.getHelper().runInTransaction(new ProgressSyncOp(null, -1, publication,
                new JSONArray("[{\"task_id\":\"t2\",\"is_completed\":false}]")));
        // Opening the blob is what connects the bridge calls below to blob b1 and its task and
        // quiz.
        BlobHtmlActivity blob = openBlob("b1");
        // The page's script calls the bridge: the task is done, then the quiz is scored 8 of 10.
        blob.jsBridge.markTaskAsDone();
        // 8 of 10 becomes the kept score of 80.
        blob.jsBridge.recordAssessment(8, 10);
        TestHost.settle();
        PublicationDao.Publication record = PublicationDao.getByCode("SAMPLE1");
        assertEquals(33, record.progressMetric); // one of its three tasks
        assertEquals(80, record.performanceMetric);
        assertEquals(Integer.valueOf(80), record.mainTestScore);

        // Only a better ratio replaces the kept score.
        blob.jsBridge.recordAssessment(3, 10);
        // 3 of 10 is 30, below the kept 80, so nothing changes.
        TestHost.settle();
        assertEquals(80, PublicationDao.getByCode("SAMPLE1").performanceMetric);
        // 19 of 20 is 95, above 80, so it replaces the kept score.
        blob.jsBridge.recordAssessment(19, 20);
        TestHost.settle();
        assertEquals(95, PublicationDao.getByCode("SAMPLE1").performanceMetric);
        // The bridge's done call completed t1, the task of blob b1; the synced t2 is still not
        // completed, which is why progress was 33.
        assertEquals(1, ProgressTable.findByTask(publication, "t1").completed ? 1 : 0);
    }

    @Test
    public void aChapterWhoseQuizIsNotScoredIsLeftOutOfTheScore() throws Exception {
        // A second chapter shows quiz q1 again, unscored, and has a scored quiz q2 of its own.
        Path manifest = new PublicationFiles(TestHost.app(), "SAMPLE1").fileFor("manifest.xml").toPath();
        // If the manifest has no "</chapters>" the replace does nothing and the added chapter
        // never appears.
        String xml = new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8).replace("</chapters>",
                "<chapter id=\"c2\" title=\"Roots\" directory=\"ch1\"><chunks><chunk id=\"k3\" title=\"Roots\"><pages>"
                + "<page id=\"p4\" title=\"Roots\" filename=\"p1.html\"/></pages></chunk></chunks><blobs>"
                + "<blob id=\"b7\" filename=\"b1.html\" layout=\"simple\"><quiz id=\"q1\"/></blob>"
                + "<blob id=\"b8\" filename=\"b1.html\" layout=\"simple\"><quiz id=\"q2\" is-assessment=\"true\"/></blob>"
                + "</blobs></chapter></chapters>");
        Files.write(manifest, xml.getBytes(StandardCharsets.UTF_8));
        // Cleared so the load below is built from the rewritten manifest rather than the
        // one-chapter publication loaded in signIn.
        Publication.cache.clear();
        Publication twoQuizzes = Publication.load(new PublicationFiles(TestHost.app(), "SAMPLE1"));
        // Written straight into the table, so only recalculateScores below turns them into a
        // metric.
        AppDatabase.getInstance().getWritableDatabase().execSQL("INSERT INTO performance (publication_code, quiz_id, score, max_score)"
                + " VALUES ('SAMPLE1', 'q1', 8, 10), ('SAMPLE1', 'q2', 6, 10)");

        PerformanceTable.recalculateScores(twoQuizzes);
        // 60 is q2's 6 of 10 alone; q1's 8 of 10 is not counted. Counting both would have given
        // 70.
        assertEquals(60, PublicationDao.getByCode("SAMPLE1").performanceMetric);
    }

    @Test
    public void stoppedLoadersReloadOnTheirNextStartAndResetOnesHearNothing() throws Exception {
        // The reader's notes loader and the pager's pagemarks loader; the reader goes to the background.
        NotesLoader notes = new NotesLoader(publication);
        List<NoteGroups> notesDelivered = start(notes);
        List<Integer> marksDelivered = new ArrayList<>();
        SQLiteCursorLoader marks = ReaderUtils.queryPagemarks("publication_code = ?", new String[]{"SAMPLE1"});
        // The listener records only the row count of each delivered cursor.
        marks.registerListener(1, (l, cursor) -> marksDelivered.add(cursor.getCount()));
        marks.startLoading();
        TestHost.settle();
        // Both are stopped before the writes so that the writes land while they are stopped.
        notes.stopLoading();
        marks.stopLoading();

        ContentValues note = new ContentValues();
        note.put("publication_code", "SAMPLE1");
        note.put("page_id", "p1");
        note.put("note", "Chlorophyll");
        ReaderUtils.insertNote(note);
        ContentValues mark = new ContentValues();
        mark.put("publication_code", "SAMPLE1");
        mark.put("page_id", "p3");
        mark.put("mark", PageMark.TEST.ordinal());
        ReaderUtils.getPagemarksDatabase().insertAsync("pagemarks", mark);
        TestHost.settle();
        assertEquals(1, notesDelivered.size());
        // Still only the initial delivery, made while the table had no SAMPLE1 rows.
        assertEquals("[0]", marksDelivered.toString());

        // Starting again delivers what changed while stopped.
        notes.startLoading();
        marks.startLoading();
        TestHost.settle();
        assertEquals("Chlorophyll", notesDelivered.get(notesDelivered.size() - 1).notesByChapter.get(0).get(0).text);
        assertEquals(1, (int) marksDelivered.get(marksDelivered.size() - 1));

        notes.reset();
        marks.reset();
        // Delivery counts taken after the reset; nothing may be added to them.
        int n = notesDelivered.size(), m = marksDelivered.size();
        ReaderUtils.deleteNote("SAMPLE1", notesDelivered.get(n - 1).notesByChapter.get(0).get(0).id);
        ReaderUtils.deletePagemark("SAMPLE1", "p3", PageMark.TEST.ordinal());
        TestHost.settle();
        assertEquals(n, notesDelivered.size());
        assertEquals(m, marksDelivered.size());
        // A reset loader must not stay queued with the database's dispatcher.
        assertFalse(ReaderUtils.getNotesDatabase().dispatcher.pending.contains(notes));
        assertFalse(ReaderUtils.getPagemarksDatabase().dispatcher.pending.contains(marks));
    }

    @Test
    public void rowsForPagesOrMarksTheBookNoLongerHasAreLeftOut() throws Exception {
        // Rows an older version of the book left: a page that is gone, a mark kind this build doesn't know.
        SQLiteDatabase db = AppDatabase.getInstance().getWritableDatabase();
        // Only the p3 note should load; the 'gone' row is dropped. A synced note for a missing
        // page is handled differently (see SyncManagerTest).
        db.execSQL("INSERT INTO notes (publication_code, page_id, note) VALUES ('SAMPLE1', 'gone', 'Old'), ('SAMPLE1', 'p3', 'Seeds fly')");
        db.execSQL("INSERT INTO pagemarks (publication_code, page_id, mark) VALUES ('SAMPLE1', 'gone', 0), ('SAMPLE1', 'p1', 9), ('SAMPLE1', 'p3', 1)");
        NoteGroups notes = start(new NotesLoader(publication)).get(0);
        // The cast is needed because start is generic over the loader's result type.
        PageMarkGroups marks = (PageMarkGroups) start(new PageMarksLoader(publication)).get(0);
        assertEquals(1, notes.notesByChapter.get(0).size());
        assertEquals("p3", marks.itemsByChapter.get(0).get(0).page.id);
        // The p1 row with mark 9 is dropped entirely, leaving p3 as chapter 1's only item.
        assertEquals(1, marks.itemsByChapter.get(0).size());
        // p3 belongs to chunk 1, and its mark 1 is NEEDSWORK.
        assertEquals(EnumSet.of(PageMark.NEEDSWORK), marks.marksByChunk.get(1));
    }

    /**
     * setup runs the activity's lifecycle to resumed, so its jsBridge is ready before any test
     * calls it.
     */
    private BlobHtmlActivity openBlob(String blobId) {
        return Robolectric.buildActivity(BlobHtmlActivity.class, new Intent(TestHost.app(), BlobHtmlActivity.class)
                .putExtra("fs_publication_code", "SAMPLE1").putExtra("blob_id", blobId)).setup().get();
    }

    /** A copy of the installed SAMPLE1 as publication TWOCH, with a second chapter whose chunk holds page p4. */
    private static String withSecondChapter() throws Exception {
        Path from = new PublicationFiles(TestHost.app(), "SAMPLE1").directory().toPath();
        Path to = new File(PublicationFiles.externalRoot(TestHost.app()), "TWOCH").toPath();
        // Try-with-resources closes the directory stream that Files.walk holds open.
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk lists each directory before its contents, so every directory is created
            // before files are copied into it.
            for (Path f : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(f).toString());
                // Files.copy fails if the target exists, so TWOCH must not already be installed.
                if (Files.isDirectory(f)) Files.createDirectories(target);
                else Files.copy(f, target);
            }
        }
        Path manifest = to.resolve("manifest.xml");
        // The new code makes the copy a separate publication. The added chapter reuses directory
        // ch1 and p1.html, so it needs no files of its own.
        String xml = new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8)
                .replace("publication-code=\"SAMPLE1\"", "publication-code=\"TWOCH\"")
                .replace("</chapters>", "<chapter id=\"c2\" title=\"Roots\" directory=\"ch1\"><chunks><chunk id=\"k3\" title=\"Roots\">"
                        + "<pages><page id=\"p4\" title=\"Roots\" filename=\"p1.html\"/></pages></chunk></chunks></chapter></chapters>");
        Files.write(manifest, xml.getBytes(StandardCharsets.UTF_8));
        return "TWOCH";
    }
}

/*
 * Robolectric tests of two-way sync of reading data between the app and a MobapiServer that is
 * started anew before each test. Each test is signed in by the set-up, drives the app through its
 * screens, the JS bridge, SyncManager or the system sync adapter, and waits with TestHost.settle.
 * It then checks local tables and PublicationDao records with single-value SQL queries. The
 * server's side is checked, or filled, by posting submit-tracking-data-2 as a second signed-in
 * device through otherDevice. The tear-down settles background work before stopping the server.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.content.SyncResult;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Pair;

import app.book.Publication;
import app.concurrency.ReaderUtils;
import app.content.PublicationFiles;
import app.data.publication.AppDatabase;
import app.data.publication.Note;
import app.data.publication.NotesLoader;
import app.data.publication.PerformanceTable;
import app.data.publication.ProgressTable;
import app.data.publication.PublicationDao;
import app.data.publication.SelfEvaluationStore;
import app.data.publication.StoredTextStore;
import app.network.prefs.StubSyncAdapter;
import app.network.prefs.SyncSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.MobapiServer;
import uk.co.dalnotra.reader.TestHost;
import uk.co.dalnotra.reader.mobapi.background.AuthenticatorService;
import uk.co.dalnotra.reader.mobapi.background.SyncService;
import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;
import uk.co.dalnotra.reader.ui.library.LibraryActivity;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.eesforschools.R;

/** Sync of reading data with the stand-in server (submit-tracking-data-2), in both directions. */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    /**
     * Replaced before every test; stopped in stop, and used by the reset test to mark a
     * publication as reset on the server side.
     */
    private MobapiServer server;

    /**
     * TestHost.startServer clears the app's process-wide state and points the endpoint setting at
     * a server on a free port. TestHost.signIn then stores a token, so every test starts signed
     * in. Tests that need a second device sign in again.
     */
    @Before
    public void signIn() throws Exception {
        server = TestHost.startServer();
        TestHost.signIn();
    }

    @After
    public void stop() throws Exception {
        // What the test started in the background ends before the next test's application starts.
        TestHost.settle();
        // Stopping only after the settle means no sync call still in flight reaches a closed port.
        server.stop();
    }

    /**
     * DatabaseUtils.longForQuery returns the first column of the first row, so this serves both
     * count(*) queries and reads of one column such as needs_sync or server_id, with args bound to
     * the ? marks. A query that yields no row throws instead of returning 0.
     */
    static long count(String sql, String... args) {
        return DatabaseUtils.longForQuery(AppDatabase.getInstance().getReadableDatabase(), sql, args);
    }

    /** A note as the reader's menu makes it and the note editor stores its text. */
    public static long writeNote(String code, String pageId, String text) {
        ContentValues values = new ContentValues();
        values.put("publication_code", code);
        values.put("page_id", pageId);
        values.put("note", "");
        // The insert leaves needs_sync at 0. The ticker test later reads 1 for a note that no sync
        // has sent, so it is the updateNote call below that marks the row for upload.
        values.put("needs_sync", 0);
        values.putNull("server_id");
        values.putNull("updated");
        long id = ReaderUtils.insertNote(values);
        ReaderUtils.updateNote(code, id, text);
        // The returned row id is what the tests use to look up the row's needs_sync and server_id.
        return id;
    }

    /** Another device of the same user: its own sign-in and its own submit-tracking-data-2 call. */
    public static JSONObject otherDevice(String token, String code, String... uploads) throws Exception {
        // The base fields carry the given token, the publication code, a fixed current_time and
        // every sync number at 0, so the reply holds everything the server has for that
        // publication. Uploads are appended after them as extra form fields.
        List<Pair<String, String>> p = new ArrayList<>();
        String[] base = {"token", token, "platform", "a", "app_version", "1", "publication_code", code,
                "current_time", "1700000000", "progress_sync_num", "0", "performance_sync_num", "0",
                "self_evaluation_sync_num", "0", "text_sync_num", "0", "note_sync_num", "0", "reset_count", "0"};
        // Both arrays are read as key, value, key, value. An odd-length uploads list would read
        // past its end at i + 1 and throw.
        for (int i = 0; i < base.length; i += 2) p.add(new Pair<>(base[i], base[i + 1]));
        for (int i = 0; i < uploads.length; i += 2) p.add(new Pair<>(uploads[i], uploads[i + 1]));
        // The tests read these reply keys: progress, self_evaluation, performance, synced_texts,
        // notes, note_ids and is_favourite.
        return new JSONObject(NetworkClient.post("submit-tracking-data-2", p).body);
    }

    /**
     * Reads the publication from the folder that TestHost.install unpacked. The result is what
     * SyncManager and the loaders are given.
     */
    static Publication load(String code) {
        return Publication.load(new PublicationFiles(TestHost.app(), code));
    }

    @Test
    public void changesMadeOnTheDeviceReachTheServerAndAreMarkedSynced() throws Exception {
        // The first token goes to the other device. The second signIn overwrites the stored token,
        // so the app syncs as its own device.
        String tablet = TestHost.signIn();
        TestHost.signIn();
        TestHost.install("SAMPLE1");
        long noteId = writeNote("SAMPLE1", "p2", "Oak leaves");
        // The blob screen of the quiz and task, whose page calls the JS bridge (the host's part).
        BlobHtmlActivity blob = Robolectric.buildActivity(BlobHtmlActivity.class, new Intent(TestHost.app(), BlobHtmlActivity.class)
                .putExtra("fs_publication_code", "SAMPLE1").putExtra("blob_id", "b1")).setup().get();
        // The test makes no sync call of its own: the asserts below show that this screen or these
        // bridge calls start one, and settle waits for it to finish.
        blob.jsBridge.saveSyncedText("notes.leaf", "veins");
        blob.jsBridge.recordSelfEvaluationResponse(1, 4);
        blob.jsBridge.recordAssessment(3, 4);
        blob.jsBridge.markTaskAsDone();
        TestHost.settle();

        // Every local note, including the one written above, has a server id and no pending flag.
        assertEquals(0, count("SELECT count(*) FROM notes WHERE needs_sync != 0 OR server_id IS NULL"));
        assertEquals(1, count("SELECT count(*) FROM progress WHERE task_id = 't1' AND is_uploaded = 1"));
        assertEquals(1, count("SELECT count(*) FROM self_evaluation WHERE chapter_id = 'c1' AND is_uploaded = 1"));
        assertEquals(1, count("SELECT count(*) FROM performance WHERE quiz_id = 'q1' AND unsynced_attempts = 0 AND score_needs_sync = 0"));
        assertEquals(1, count("SELECT count(*) FROM stored_texts WHERE key = 'notes.leaf' AND needs_sync = 0"));
        PublicationDao.Publication record = PublicationDao.getByCode("SAMPLE1");
        // Nothing in the test sets the favourite flag directly, so it came from the screen or the
        // bridge calls. 201 is the value favouriteSynced treats as synced.
        assertTrue(record.isFavourite);
        assertEquals(201, record.favouriteNeedsSyncReason);

        // The other device sends is_favourite false marked "synced", yet the reply below still
        // says true, so that upload does not overwrite the app's explicit favourite.
        JSONObject held = otherDevice(tablet, "SAMPLE1", "is_favourite", "false", "favourite_sync", "synced");
        assertEquals("t1", held.getJSONArray("progress").getJSONObject(0).getString("task_id"));
        JSONObject eval = held.getJSONArray("self_evaluation").getJSONObject(0);
        // The chapter goes as its code (SyncManager.selfEvaluationsToJson), as the table stores it.
        assertEquals("c1", eval.getString("chapter_id"));
        assertEquals(4, eval.getInt("rating"));
        assertEquals(3, held.getJSONArray("performance").getJSONObject(0).getInt("score"));
        assertEquals("veins", held.getJSONArray("synced_texts").getJSONObject(0).getString("value"));
        JSONObject note = held.getJSONArray("notes").getJSONObject(0);
        assertEquals("Oak leaves", note.getString("content"));
        // count reads the single server_id column here, so the server's id for the note must equal
        // the one stored locally.
        assertEquals(count("SELECT server_id FROM notes WHERE _id = ?", "" + noteId), note.getLong("server_id"));
        assertTrue(held.getBoolean("is_favourite"));
    }

    @Test
    public void whatAnotherDeviceSentIsWrittenLocallyAndShowsInTheLoaders() throws Exception {
        String tablet = TestHost.signIn();
        TestHost.signIn();
        // The tablet uploads before this device has even installed the publication. It sends one
        // completed task, a rating of 2, a quiz score of 2 out of 4, one text and two notes, one
        // of them for a page named "gone".
        otherDevice(tablet, "SAMPLE1", "is_favourite", "true", "favourite_sync", "explicit",
                "progress", "[{\"task_id\":\"t1\",\"is_completed\":true}]",
                "self_evaluation", "[{\"chapter_id\":\"c1\",\"statement_number\":1,\"rating\":2,\"timestamp\":5}]",
                "performance", "[{\"quiz_id\":\"q1\",\"score\":2,\"max_score\":4,\"timestamp\":5,\"attempts\":1}]",
                "synced_texts", "[{\"key\":\"notes.leaf\",\"value\":\"from the tablet\",\"timestamp\":5}]",
                "notes", "[{\"client_id\":9,\"server_id\":null,\"page_id\":\"p3\",\"content\":\"Seeds fly\",\"timestamp\":5},"
                        + "{\"client_id\":8,\"server_id\":null,\"page_id\":\"gone\",\"content\":\"Old\",\"timestamp\":5}]");
        TestHost.install("SAMPLE1");
        Publication pub = load("SAMPLE1");
        // A single sync with true must bring all of these down.
        SyncManager.startPublicationSync(pub, true);
        TestHost.settle();

        // Both notes are in the first chapter. The one moved to p1 comes before the one on p3,
        // which matches page order in this case.
        List<Note> notes = new NotesLoader(pub).loadInBackground().notesByChapter.get(0);
        assertEquals(2, notes.size());
        assertEquals("Seeds fly", notes.get(1).text);
        assertEquals("p3", notes.get(1).page.id);
        // A note for a page the book no longer has lands on its first page.
        assertEquals("Old", notes.get(0).text);
        assertEquals("p1", notes.get(0).page.id);
        Cursor progress = ProgressTable.getHelper().createQuery(ProgressTable.selectColumns() + " WHERE publication_code = ?",
                new String[]{"SAMPLE1"}).loadInBackground();
        assertTrue(progress.moveToFirst());
        assertEquals("t1", ProgressTable.readRecord(pub, progress).task.taskId);
        progress.close();
        // 2 out of a max_score of 4 gives the 50 checked for both metrics below.
        assertEquals(2, PerformanceTable.findLatest(pub, "q1").score);
        Cursor evals = SelfEvaluationStore.getHelper().rawQuery(SelfEvaluationStore.buildSelect(), null);
        assertTrue(evals.moveToFirst());
        SelfEvaluationStore.SelfEvaluation eval = SelfEvaluationStore.readEvaluation(pub, evals);
        evals.close();
        assertEquals("c1", eval.chapter.code);
        assertEquals(2, eval.rating);
        assertEquals("from the tablet", StoredTextStore.query("key = ?", new String[]{"notes.leaf"}).get(0).value);
        PublicationDao.Publication record = PublicationDao.getByCode("SAMPLE1");
        assertTrue(record.isFavourite);
        assertEquals(33, record.progressMetric); // one of its three tasks
        assertEquals(50, record.performanceMetric);
        assertEquals(Integer.valueOf(50), record.mainTestScore);
        // A sync that downloaded rows moves each kind's sync number above the 0 the record started
        // with.
        assertTrue(record.noteSyncNum > 0 && record.progressSyncNum > 0 && record.textSyncNum > 0);
    }

    @Test
    public void aResetFromTheServerWipesThePublicationsLocalData() throws Exception {
        TestHost.install("SAMPLE1");
        Publication pub = load("SAMPLE1");
        writeNote("SAMPLE1", "p1", "Oak leaves");
        StoredTextStore.saveText("SAMPLE1", "notes.leaf", "veins", true);
        // This sync uploads the note and the text, so the server holds data for the reset to wipe.
        SyncManager.startPublicationSync(pub, false);
        TestHost.settle();
        // The two preference keys are written after the sync; both must be gone after the reset.
        TestHost.app().getSharedPreferences("pub.SAMPLE1", Context.MODE_PRIVATE).edit().putString("current_page", "p2").commit();
        TestHost.app().getSharedPreferences("reader", Context.MODE_PRIVATE).edit().putString("SAMPLE1:pub::score", "5").commit();
        // A note of another publication serves as a control that the reset must leave alone.
        long other = writeNote("NATURE1", "p1", "Birch");

        server.reset(TestHost.USER, "SAMPLE1");
        SyncManager.startPublicationSync(pub, true);
        TestHost.settle();

        // Rows may remain, but none of them for this publication still has text.
        assertEquals(0, count("SELECT count(*) FROM notes WHERE publication_code = 'SAMPLE1' AND note IS NOT NULL"));
        assertTrue(new NotesLoader(pub).loadInBackground().notesByChapter.get(0).isEmpty());
        assertEquals(0, count("SELECT count(*) FROM stored_texts"));
        assertNull(TestHost.app().getSharedPreferences("pub.SAMPLE1", Context.MODE_PRIVATE).getString("current_page", null));
        assertEquals(1, PublicationDao.getByCode("SAMPLE1").resetCount);
        assertNull(TestHost.app().getSharedPreferences("reader", Context.MODE_PRIVATE).getString("SAMPLE1:pub::score", null));
        // The reset clears the publication's data, not the sign-in.
        assertNotNull(SyncSettings.getAuthToken(TestHost.app()));
        assertEquals(1, count("SELECT count(*) FROM notes WHERE _id = ? AND note = 'Birch'", "" + other));
    }

    /**
     * 201 is the reason value after a successful favourite upload in these tests. 202 is the value
     * it keeps while nothing is sent, as the last test shows.
     */
    static boolean favouriteSynced(String code) {
        return PublicationDao.getByCode(code).favouriteNeedsSyncReason == 201;
    }

    @Test
    public void theLibraryResumedPastItsIntervalSyncsTheWholeLibrary() throws Exception {
        TestHost.install("SAMPLE1");
        TestHost.install("NATURE1");
        PublicationDao.setFavouriteByCode("SAMPLE1");
        PublicationDao.setFavouriteByCode("NATURE1");
        // 25 × 60 × 60 × 1000 ms puts the last full sync 25 hours back. The test relies on that
        // being past the library's interval.
        long dayAgo = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        TestHost.app().getSharedPreferences("reader", Context.MODE_PRIVATE).edit().putLong("tracking-full-sync", dayAgo).commit();

        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
        // setup() resumes the activity, which starts the full sync. Settling before the teardown
        // lets it finish while the screen still exists.
        TestHost.settle();
        library.pause().stop().destroy();

        assertTrue(favouriteSynced("SAMPLE1") && favouriteSynced("NATURE1"));
        // A finished full sync stores its own time, later than the planted one.
        assertTrue(TestHost.app().getSharedPreferences("reader", Context.MODE_PRIVATE).getLong("tracking-full-sync", 0) > dayAgo);
    }

    @Test
    public void theSystemSyncAdapterSyncsEveryDownloadedPublication() throws Exception {
        Context c = TestHost.app();
        assertTrue(SyncSettings.enableSync(c));
        Account account = SyncSettings.getSyncAccount(c);
        String authority = c.getString(R.string.stub_provider_authority);
        assertTrue(ContentResolver.getSyncAutomatically(account, authority));
        // The periodic sync is set to 24 × 60 × 60 = 86400 seconds.
        assertEquals(24 * 60 * 60, ContentResolver.getPeriodicSyncs(account, authority).get(0).period);
        // A second enableSync still returns true and leaves one account, as the next line checks.
        assertTrue(SyncSettings.enableSync(c));
        assertEquals(1, AccountManager.get(c).getAccountsByType(account.type).length);
        assertNotNull(Robolectric.buildService(AuthenticatorService.class).create().get().onBind(new Intent()));

        TestHost.install("SAMPLE1");
        TestHost.install("NATURE1");
        PublicationDao.setFavouriteByCode("SAMPLE1");
        PublicationDao.setFavouriteByCode("NATURE1");
        // The adapter is kept in a static field. Clearing it makes this service's onCreate set it
        // anew for the fresh process state.
        SyncService.syncAdapter = null;
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        assertNotNull(service.onBind(new Intent("android.content.SyncAdapter")));
        // The framework runs the adapter on a thread of its own.
        SyncResult result = new SyncResult();
        Thread sync = new Thread(() -> SyncService.syncAdapter.onPerformSync(account, Bundle.EMPTY, authority, null, result));
        sync.start();
        // The join waits at most 30 s. If it times out, the asserts read whatever the result holds
        // at that point.
        sync.join(30000);

        assertFalse(result.hasError());
        assertTrue(favouriteSynced("SAMPLE1") && favouriteSynced("NATURE1"));
    }

    @Test
    public void whileTheReaderIsOpenItsTickerSyncsThePublication() throws Exception {
        TestHost.install("SAMPLE1");
        long first = writeNote("SAMPLE1", "p1", "Oak leaves");
        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class,
                new Intent(TestHost.app(), ReaderActivity.class).putExtra("fs_publication_code", "SAMPLE1")).setup();
        TestHost.settle();
        assertEquals(0, count("SELECT needs_sync FROM notes WHERE _id = ?", "" + first));

        long second = writeNote("SAMPLE1", "p2", "Beech leaves");
        // Advancing the main looper's clock 5 minutes runs the ticker's posted work, which syncs
        // the note written after opening.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        TestHost.settle();
        assertEquals(0, count("SELECT needs_sync FROM notes WHERE _id = ?", "" + second));

        // Once paused, the ticker no longer syncs, so the third note keeps needs_sync at 1 across
        // the same 5 minutes.
        reader.pause();
        long third = writeNote("SAMPLE1", "p3", "Seeds");
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        TestHost.settle();
        assertEquals(1, count("SELECT needs_sync FROM notes WHERE _id = ?", "" + third));
        reader.stop().destroy();
    }

    @Test
    public void syncNumbersBringEachChangeOnceAndAnEditReplacesItsRow() throws Exception {
        String tablet = TestHost.signIn();
        TestHost.signIn();
        JSONObject sent = otherDevice(tablet, "SAMPLE1", "progress", "[{\"task_id\":\"t1\",\"is_completed\":true}]",
                "notes", "[{\"client_id\":1,\"server_id\":null,\"page_id\":\"p1\",\"content\":\"Oak\",\"timestamp\":5}]");
        // note_ids in the reply carries the id the server gave the tablet's note; the edit below
        // reuses it.
        long serverId = sent.getJSONArray("note_ids").getJSONObject(0).getLong("server_id");
        TestHost.install("SAMPLE1");
        Publication pub = load("SAMPLE1");
        SyncManager.startPublicationSync(pub, true);
        TestHost.settle();
        int noteSyncNum = PublicationDao.getByCode("SAMPLE1").noteSyncNum;
        // A second sync with nothing new on the server adds no rows and leaves the note sync
        // number unchanged.
        SyncManager.startPublicationSync(pub, true);
        TestHost.settle();
        assertEquals(1, count("SELECT count(*) FROM notes"));
        assertEquals(1, count("SELECT count(*) FROM progress"));
        assertEquals(noteSyncNum, PublicationDao.getByCode("SAMPLE1").noteSyncNum);

        // The same server_id with new content and a later timestamp is an edit. After the next
        // sync the local row is replaced, not duplicated, and the sync number moves on.
        otherDevice(tablet, "SAMPLE1", "notes", "[{\"client_id\":1,\"server_id\":" + serverId
                + ",\"page_id\":\"p1\",\"content\":\"Oak tree\",\"timestamp\":6}]");
        SyncManager.startPublicationSync(pub, true);
        TestHost.settle();
        List<Note> notes = new NotesLoader(pub).loadInBackground().notesByChapter.get(0);
        assertEquals(1, notes.size());
        assertEquals("Oak tree", notes.get(0).text);
        assertTrue(PublicationDao.getByCode("SAMPLE1").noteSyncNum > noteSyncNum);
    }

    @Test
    public void withoutAnAcceptedSignInNothingIsSentAndTheRowsStayPending() throws Exception {
        TestHost.install("SAMPLE1");
        Publication pub = load("SAMPLE1");
        PublicationDao.setFavouriteByCode("SAMPLE1");
        Context c = TestHost.app();
        String authority = c.getString(R.string.stub_provider_authority);
        // Without a stored token, startPublicationSync returns null and startSyncAll sends
        // nothing.
        c.getSharedPreferences("reader", Context.MODE_PRIVATE).edit().remove("auth-token").commit();
        assertNull(SyncManager.startPublicationSync(pub, true));
        SyncManager.startSyncAll(true);
        SyncResult noUser = new SyncResult();
        // With a null account and no token, the adapter counts one auth exception and the
        // favourite keeps reason 202.
        new StubSyncAdapter(c, true).onPerformSync(null, Bundle.EMPTY, authority, null, noUser);
        TestHost.settle();
        assertEquals(1, noUser.stats.numAuthExceptions);
        assertEquals(202, PublicationDao.getByCode("SAMPLE1").favouriteNeedsSyncReason);

        // A token the server does not know: its reply is not JSON, so the rows wait for a later run.
        c.getSharedPreferences("reader", Context.MODE_PRIVATE).edit().putString("auth-token", "stale").commit();
        SyncResult refused = new SyncResult();
        new StubSyncAdapter(c, true).onPerformSync(null, Bundle.EMPTY, authority, null, refused);
        // The failed call is counted as one I/O exception, and the row stays pending.
        assertEquals(1, refused.stats.numIoExceptions);
        assertEquals(202, PublicationDao.getByCode("SAMPLE1").favouriteNeedsSyncReason);
    }
}

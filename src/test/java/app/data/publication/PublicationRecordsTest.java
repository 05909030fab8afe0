/*
 * Robolectric tests of the library's stored data against a stub MobapiServer, which each test
 * starts and signs in to. The first test follows publication records through creation, update,
 * lookup and removal while a started cursor loader reports each new list. The second test moves
 * tag labels from the server into TagStore and back out of the database. The third checks the
 * one-time carry-over of legacy scores and stored texts when Publication.load meets an old data
 * version. TestHost.settle follows each asynchronous step, so background tasks and loader reloads
 * finish before the assertions run.
 */
package app.data.publication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.book.Publication;
import app.concurrency.ReaderUtils;
import app.content.PublicationFiles;
import app.content.SQLiteCursorLoader;
import app.network.PublicationSummary;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.MobapiServer;
import uk.co.dalnotra.reader.TestHost;

/** The library's records, the tag labels, and what Publication.load stores. */
@RunWith(RobolectricTestRunner.class)
public class PublicationRecordsTest {
    private MobapiServer server;

    @Before
    public void signIn() throws Exception {
        server = TestHost.startServer();
        TestHost.signIn();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void recordsAreCreatedUpdatedFoundAndRemovedWhileAStartedLoaderReloads() throws Exception {
        // The library tab's loader, started before the server's list arrives.
        List<List<String>> titles = new ArrayList<>();
        // With null arguments the loader lists every record, as the two-title list below shows.
        SQLiteCursorLoader loader = PublicationDao.queryPublications(null, null);
        // Each delivered cursor adds one list of titles. The assertions read the last list, which
        // comes from the latest reload.
        loader.registerListener(0, (l, cursor) -> {
            List<String> t = new ArrayList<>();
            while (cursor.moveToNext()) t.add(PublicationDao.readPublication(cursor).title);
            titles.add(t);
        });
        loader.startLoading();
        ReaderUtils.startLoadTask(null);
        TestHost.settle();
        assertEquals("[Nature Walk, Sample Book]", titles.get(titles.size() - 1).toString());

        PublicationDao.Publication nature = PublicationDao.getByCode("NATURE1");
        // The summary's title differs from the stored one, so the record is marked changed.
        // saveIfChanged then writes it, and the loader reloads.
        ReaderUtils.updatePublication(nature, summary("Forest Walk"));
        assertTrue(nature.changed);
        nature.saveIfChanged();
        TestHost.settle();
        assertEquals("[Forest Walk, Sample Book]", titles.get(titles.size() - 1).toString());
        // Applying the same summary to a freshly read record finds nothing new, so changed stays
        // false.
        ReaderUtils.updatePublication(nature = PublicationDao.getByCode("NATURE1"), summary("Forest Walk"));
        assertFalse(nature.changed);

        nature.downloadId = 77;
        PublicationDao.updatePublication(nature);
        // The download id set above can be used to find the record again.
        assertEquals("NATURE1", PublicationDao.getByDownloadId(77).code);

        ReaderUtils.removePublication(nature);
        TestHost.settle();
        assertNull(PublicationDao.getByCode("NATURE1"));
        assertEquals("[Sample Book]", titles.get(titles.size() - 1).toString());
        // Resetting the loader stops it once the test is done with it.
        loader.reset();
    }

    @Test
    public void tagLabelsRoundTripThroughTheCallback() throws Exception {
        // The list task finds no tags loaded: TagChangeListener compares, stores and publishes the server's labels.
        ReaderUtils.startLoadTask(null);
        TestHost.settle();
        List<TagStore.Tag> fromServer = TagStore.tags;
        assertEquals("[Science, Year 7, English]", String.valueOf(fromServer));

        // The next start of the library reads them back from the database through TagNotifier.
        TagStore.tags = null;
        List<List<TagStore.Tag>> heard = new ArrayList<>();
        TagStore.TagListener listener = heard::add;
        TagStore.tagListeners.add(listener);
        // The listener list is static, so the finally block removes the listener even when an
        // assertion fails.
        try {
            TagStore.loadTags(new TagNotifier());
            TestHost.settle();
        } finally {
            TagStore.tagListeners.remove(listener);
        }
        // Exactly one notification arrives, and it carries the same labels in the same order. Tag
        // year7 is the second of them.
        assertEquals(1, heard.size());
        assertEquals(fromServer, heard.get(0));
        assertEquals("year7", heard.get(0).get(1).code);

        // The loader is built by hand with the tag table's query. doInBackground and onPostExecute
        // are then called directly on the test thread.
        TagLabelLoader loader = new TagLabelLoader(TagStore.helper, "SELECT tag_code, tag_label FROM publication_tag_labels",
                null, new TagStore.TagListRequest(new TagNotifier()));
        Cursor cursor = (Cursor) loader.doInBackground(null);
        loader.onPostExecute(cursor);
        // onPostExecute closes the cursor after handing it on.
        assertTrue(cursor.isClosed());
    }

    @Test
    public void loadCarriesOverLegacyScoresAndStoredTexts() throws Exception {
        TestHost.install("SAMPLE1");
        // What an older version of the app left: the data version below 3, quiz scores per chapter, a text in the prefs.
        SQLiteDatabase db = AppDatabase.getInstance().getWritableDatabase();
        // A data version of 2, below 3, is what makes the next load carry data over.
        db.execSQL("UPDATE publication_data_version SET data_version = 2 WHERE publication_code = 'SAMPLE1'");
        // Two score rows for chapter c1: 5 out of 10 not uploaded at time 100, and 7 out of 10
        // uploaded at time 200.
        db.execSQL("INSERT INTO performance_v16 (publication_code, chapter_id, score, max_score, is_uploaded, created) VALUES"
                + " ('SAMPLE1', 'c1', 5, 10, 0, 100), ('SAMPLE1', 'c1', 7, 10, 1, 200)");
        // The pref key is the publication code followed by a key that the sample's polarKeys maps
        // to notes.leaf.
        TestHost.app().getSharedPreferences("reader", Context.MODE_PRIVATE).edit()
                .putString("SAMPLE1:blb:b1:_audio_a1", "Old note").commit();

        Publication.load(new PublicationFiles(TestHost.app(), "SAMPLE1"));

        // One row remains, keyed by quiz q1, the category of chapter c1. It keeps the later row's
        // score of 7 out of 10, and its time 200 becomes the updated value.
        try (Cursor c = db.rawQuery(PerformanceTable.selectColumns(), null)) {
            assertTrue(c.moveToFirst());
            assertEquals("q1 7/10 unsynced 1 updated 200 needs sync 0", c.getString(2) + " " + c.getInt(3) + "/" + c.getInt(4)
                    + " unsynced " + c.getInt(5) + " updated " + c.getInt(6) + " needs sync " + c.getInt(7));
            assertFalse(c.moveToNext());
        }
        // The old score table is gone after the carry-over.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE name = 'performance_v16'", null)) {
            assertEquals(0, c.getCount());
        }
        // The pref text is stored under notes.leaf, the publication's name for its key, and the
        // record is flagged as converted.
        ArrayList<StoredTextStore.StoredText> texts = StoredTextStore.query("publication_code = ?", new String[]{"SAMPLE1"});
        assertEquals("notes.leaf=Old note", texts.get(0).key + "=" + texts.get(0).value);
        assertTrue(PublicationDao.getByCode("SAMPLE1").hasConvertedStoredText);

        // The next start of the app loads the book again: nothing is carried over twice.
        Publication.cache.clear();
        TestHost.app().getSharedPreferences("reader", Context.MODE_PRIVATE).edit()
                .putString("SAMPLE1:blb:b1:_audio_a1", "Changed").commit();
        Publication.load(new PublicationFiles(TestHost.app(), "SAMPLE1"));
        // The pref was changed before this second load, yet the stored text is still "Old note",
        // so the carry-over did not run twice.
        assertEquals("Old note", StoredTextStore.query("publication_code = ?", new String[]{"SAMPLE1"}).get(0).value);
        try (Cursor c = db.rawQuery("SELECT data_version FROM publication_data_version WHERE publication_code = 'SAMPLE1'", null)) {
            assertTrue(c.moveToFirst());
            // The data version now reads 3.
            assertEquals(3, c.getInt(0));
        }
    }

    /**
     * Builds a list entry for NATURE1 with the given title. sort_title stays Nature Walk, so only
     * the title differs between calls.
     */
    private static PublicationSummary summary(String title) throws Exception {
        return new PublicationSummary(new JSONObject().put("publication_code", "NATURE1").put("title", title)
                .put("sort_title", "Nature Walk").put("description", "Two pages about trees and birds.").put("server_version", 1)
                .put("access_status", "available").put("compatible", true).put("purchasable", false)
                .put("tags", new org.json.JSONArray().put("science").put("year7"))
                // An optional field the server sends as null is read as absent.
                .put("progress", JSONObject.NULL).put("is_favourite", JSONObject.NULL), false);
    }
}

/*
 * Robolectric tests that drive the library screens against a local MobapiServer, with a token
 * signed in before each test. Setup registers a downloads provider and uses up DownloadManager's
 * first id. Host helpers play the system's part: finishDownload fetches the file, marks it
 * successful, broadcasts completion and runs the extract service that the broadcast started. track
 * posts data as another device of the same user, and serverData swaps in an editable copy of the
 * server's data. serverData replaces the server field and the token, so a test calls it before
 * start(). The screen helpers move the pager, wait for the list loader, lay rows out and tap them,
 * so each test reads as a sequence of user actions.
 */
package uk.co.dalnotra.reader.ui.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Pair;
import android.view.View;
import android.webkit.WebResourceResponse;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.book.Publication;
import app.concurrency.ReaderUtils;
import app.content.CoverCache;
import app.content.PublicationFiles;
import app.data.publication.PublicationDao;
import app.library.courses.AvailableTabFragment;
import app.library.courses.BasePublicationAdapter;
import app.library.courses.PublicationAdapter;
import app.network.NetworkClient;
import app.network.SyncManagerTest;
import app.network.prefs.SyncSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.MobapiServer;
import uk.co.dalnotra.reader.TestHost;
import uk.co.dalnotra.reader.core.ExtractPublicationService;
import uk.co.dalnotra.reader.ui.help.HelpReaderActivity;
import uk.co.dalnotra.reader.ui.login.LoginActivity;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.eesforschools.R;

/** The library: its list from the server in three tabs, the details screen, downloads, removal, menu. */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
    /**
     * Holds serverData's copy of the server data; each test gets a new folder, which is deleted
     * after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * The server the current test talks to; serverData replaces it, so stopServer stops whichever
     * one is current.
     */
    private MobapiServer server;
    /**
     * Token from TestHost.signIn, renewed by serverData; track sends it so that posted data
     * belongs to the same user as the app.
     */
    private String token;

    /**
     * Order matters here: the Spinner property is set before any activity is built, the provider
     * and the burned id come before the app enqueues anything, and the server runs before signIn
     * needs it.
     */
    @Before
    public void startServer() throws Exception {
        // The device's Spinner: setSelection on an empty adapter selects nothing (Robolectric's own
        // stand-in reports item 0 at once).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The tests write and check installed files under PublicationFiles.externalRoot, so
        // external storage is reported as mounted for every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers Downloads under the "downloads" authority, so content URIs ending in a
        // download id reach its openFile.
        Robolectric.buildContentProvider(Downloads.class).create("downloads");
        // The device's DownloadManager numbers its downloads from 1; Robolectric's starts at 0, which
        // the app (as the broadcast's own default) takes for "no download".
        DownloadManager downloads = (DownloadManager) TestHost.app().getSystemService(Context.DOWNLOAD_SERVICE);
        // The first enqueue returns the id that the existing comment describes, and remove drops
        // it at once, so the app's first real request gets the next id and no stray request
        // remains.
        downloads.remove(downloads.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/unused"))));
        // TestHost.startServer runs first because signIn posts to the endpoint it sets.
        server = TestHost.startServer();
        token = TestHost.signIn();
    }

    @After
    public void stopServer() {
        // Stops the current server, which may be the one serverData started in place of the first.
        server.stop();
        // Cleared so that the real-Spinner setting does not carry over to other tests in the same
        // JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    // ---- the host's part ----


    /** DownloadManager's provider: a finished download's file, as openDownloadedFile opens it. */
    public static class Downloads extends ContentProvider {
        /**
         * The last path segment is taken as the download id, so a URI ending in 7 reads request 7.
         * An unknown id throws FileNotFoundException, and a non-numeric segment makes
         * Long.parseLong throw NumberFormatException.
         */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            DownloadManager.Request r = dm().getRequest(Long.parseLong(uri.getLastPathSegment()));
            if (r == null) throw new FileNotFoundException(uri.toString());
            // Opens the request's destination read-only. The file has to exist already, which
            // finishDownload ensures by writing it before it broadcasts completion.
            ParcelFileDescriptor file = ParcelFileDescriptor.open(new File(shadowOf(r).getDestination().getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
            // Robolectric cannot close a descriptor on JDK 17 without --add-opens java.base/java.io; the host keeps it.
            return new ParcelFileDescriptor(file) {
                @Override public void close() { }
                public void closeWithStatus(int status, String msg) { }
            };
        }

        /**
         * Returning true lets buildContentProvider(...).create finish and register the provider.
         */
        @Override public boolean onCreate() { return true; }
        /**
         * The remaining operations answer with null or 0; the tests reach this provider only
         * through openFile.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Shadow of the app's DownloadManager, through which tests look up requests by id and set
     * their status.
     */
    private static ShadowDownloadManager dm() {
        return shadowOf((DownloadManager) TestHost.app().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** DownloadManager fetches the enqueued URL into its destination, succeeds and says so; the system runs the service. */
    private void finishDownload(long id) throws Exception {
        // The id must be one the app enqueued; the request carries both the URL and the
        // destination the app chose.
        DownloadManager.Request r = dm().getRequest(id);
        // Fetches from the URL the app enqueued on the local server, so the server must still be
        // running when this is called.
        try (InputStream in = new URL(shadowOf(r).getUri().toString()).openStream()) {
            // Writes the whole body to the destination, creating or replacing the file that
            // openFile will later open.
            Files.write(new File(shadowOf(r).getDestination().getPath()).toPath(), in.readAllBytes());
        }
        // The status is set before the broadcast; failuresComeBackToTheUser sets STATUS_FAILED the
        // same way and the app then reports a failure, so this is the value the app reads.
        shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        TestHost.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling the main looper runs the completion receiver, which starts the extract service.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the service intent the receiver started. Robolectric records started services but
        // does not run them.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Builds the service from that intent and delivers one start command with flags 0 and
        // startId 1. The unzipping then continues off the main thread, which is why callers use
        // waitFor.
        Robolectric.buildService(ExtractPublicationService.class, service).create().startCommand(0, 1);
    }

    /** What another device of the same user sends the server. */
    private void track(String code, String... fields) throws Exception {
        // Every post carries the token, a fixed platform, app version and current_time, and the
        // publication code.
        List<Pair<String, String>> p = new ArrayList<>(Arrays.asList(new Pair<>("token", token), new Pair<>("platform", "a"),
                new Pair<>("app_version", "1"), new Pair<>("publication_code", code), new Pair<>("current_time", "1700000000")));
        // Extra fields come as name, value pairs. For example, track("SAMPLE1", "is_favourite",
        // "true", "favourite_sync", "explicit") adds two pairs; an odd count makes fields[i + 1]
        // throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) p.add(new Pair<>(fields[i], fields[i + 1]));
        // Posted straight through NetworkClient rather than through the screens, as another
        // device's sync would arrive.
        NetworkClient.post("submit-tracking-data-2", p);
    }

    /** The server's data folder, copied so that a test can change it; the server is started again on it. */
    private File serverData() throws Exception {
        // Only one call per test works, because a second newFolder("stubs") in the same
        // TemporaryFolder throws.
        Path to = temp.newFolder("stubs").toPath();
        // The path is relative, so it resolves against the working directory the tests run in.
        Path from = new File("stubs").toPath();
        // try-with-resources closes the walk's open directory handles.
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk visits a directory before its contents, so each folder is created before
            // any file is copied into it.
            for (Path f : (Iterable<Path>) files::iterator) {
                // Everything under stubs/src is left out; only the server's data files are copied.
                if (f.startsWith(from.resolve("src"))) continue;
                // relativize gives a relative path such as data/publications/NATURE1.listing,
                // which is resolved under the copy.
                Path target = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(target);
                else Files.copy(f, target);
            }
        }
        // The old server stops before its replacement starts; port 0 lets the new one take any
        // free port.
        server.stop();
        server = MobapiServer.start(0, to.toFile());
        // The app reads its endpoint from SyncSettings, so it must point at the new server before
        // anything else talks to it.
        SyncSettings.setMobapiEndpoint(TestHost.app(), server.endpoint());
        // Signs in again against the new server and keeps the new token for track and for the sync
        // checks.
        token = TestHost.signIn();
        // Listings and manifests written under this folder change what the server lists on its
        // next request.
        return new File(to.toFile(), "data/publications");
    }

    /**
     * Creates missing parent folders, so a new publication folder such as X01 can be written at
     * once; an existing file is overwritten.
     */
    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Polls for up to 20 seconds, settling and sleeping 20 ms between checks, because some work
     * runs on threads settle does not wait for.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            TestHost.settle();
            Thread.sleep(20);
        }
        // On timeout the assertion fails with the latest toast's text, which may be null, as its
        // message, often the app's reason.
        assertTrue(ShadowToast.getTextOfLatestToast(), done.getAsBoolean());
        // A final settle lets the screens catch up with the state that made the condition true.
        TestHost.settle();
    }

    // ---- helpers that go through the screens ----

    private LibraryActivity start() throws Exception {
        // setup() takes the activity through create, start and resume; settle then lets the first
        // library load finish.
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        TestHost.settle();
        return activity;
    }

    private static Fragment tabFragment(LibraryActivity activity, int index) throws Exception {
        // setCurrentItem without smooth scrolling makes the page current at once, and the settle
        // that follows lets its fragment be created before the lookup.
        activity.tabController.pager.setCurrentItem(index, false);
        TestHost.settle();
        return activity.getSupportFragmentManager().findFragmentByTag("f" + index);
    }

    /** The codes the tab at this index lists, after the pager has shown it. */
    private static List<String> tab(LibraryActivity activity, int index) throws Exception {
        // requireView throws if the fragment's view has not been created yet.
        RecyclerView list = tabFragment(activity, index).requireView().findViewById(R.id.publication_list_recycler);
        // The Available tab's PublicationAdapter exposes the filtered visibleItems; other tabs use
        // BasePublicationAdapter's items.
        List<PublicationDao.Publication> items = list.getAdapter() instanceof PublicationAdapter
                ? ((PublicationAdapter) list.getAdapter()).visibleItems : ((BasePublicationAdapter<?>) list.getAdapter()).items;
        List<String> codes = new ArrayList<>();
        for (PublicationDao.Publication p : items) codes.add(p.code);
        return codes;
    }

    /** The Available tab's row of this publication. */
    private static View row(LibraryActivity activity, String code) throws Exception {
        // Opens the Available tab by its index from tabController rather than by a fixed position.
        AvailableTabFragment f = (AvailableTabFragment) tabFragment(activity, activity.tabController.availableIndex);
        // The list's loader runs on an executor of its own, which settle does not wait for.
        waitFor(() -> indexOf(f.publicationAdapter.visibleItems, code) >= 0);
        // Robolectric does not lay views out by itself, so the list is measured and laid out at
        // 480 by 2000 pixels to bind rows; without this, findViewByPosition returns null.
        RecyclerView list = f.binding.recycler;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // A row that falls beyond the 2000 pixel height is not laid out, and findViewByPosition
        // then returns null.
        return list.getLayoutManager().findViewByPosition(indexOf(f.publicationAdapter.visibleItems, code));
    }

    /**
     * Returns the first match by code, or -1 when the code is not listed.
     */
    private static int indexOf(List<PublicationDao.Publication> items, String code) {
        for (int i = 0; i < items.size(); i++) if (items.get(i).code.equals(code)) return i;
        return -1;
    }

    /** A tap on the row opens the details screen, which is then started. */
    private PublicationDetailsActivity details(LibraryActivity activity, String code) throws Exception {
        // The row is found first through row, which waits until the loader has listed the
        // publication.
        row(activity, code).performClick();
        // The details screen is only recorded as started, so it is built below from the same
        // intent and therefore sees the same extras.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublicationDetailsActivity.class.getName(), intent.getComponent().getClassName());
        PublicationDetailsActivity d = Robolectric.buildActivity(PublicationDetailsActivity.class, intent).setup().get();
        TestHost.settle();
        return d;
    }

    /**
     * -1 means no record, which keeps a missing row apart from any stored status.
     */
    private static int status(String code) {
        PublicationDao.Publication p = PublicationDao.getByCode(code);
        return p == null ? -1 : p.downloadStatus;
    }

    /**
     * Finds the confirmation dialog by its "confirmdialog" tag and presses the given button, for
     * example BUTTON_POSITIVE; idling the main looper then runs whatever the click posts.
     */
    private static void clickDialog(LibraryActivity activity, int button) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("confirmdialog");
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- the jobs ----

    @Test
    public void listFromServerFillsTheTabs() throws Exception {
        // Tracking data is sent before the library starts, so its first load already sees the
        // favourite and the progress.
        track("SAMPLE1", "is_favourite", "true", "favourite_sync", "explicit");
        track("NATURE1", "progress", "[{\"task_id\":\"t1\",\"is_completed\":true}]");
        LibraryActivity activity = start();

        // With no favourite yet stored locally, the first start opens on the Available tab.
        assertEquals(activity.tabController.availableIndex, activity.tabController.pager.getCurrentItem());
        // Tab 1 lists both publications; tab 0 lists only the favourite and tab 2 only the one
        // with a completed task.
        assertEquals(Arrays.asList("NATURE1", "SAMPLE1"), tab(activity, 1));
        assertEquals(Arrays.asList("SAMPLE1"), tab(activity, 0));
        assertEquals(Arrays.asList("NATURE1"), tab(activity, 2));
        // Listed as available: readable and downloadable.
        assertEquals(10, PublicationDao.getByCode("NATURE1").purchaseStatus);
        assertEquals(0, status("NATURE1"));

        // With an unfinished favourite, the library opens on My Courses, its button marked.
        LibraryActivity again = start();
        // The second start reads the favourite stored by the first load, so it opens on My
        // Courses.
        assertEquals(again.tabController.myCoursesIndex, again.tabController.pager.getCurrentItem());
        assertTrue(again.findViewById(R.id.btn_my_courses).isSelected());
        assertFalse(again.findViewById(R.id.btn_available).isSelected());
    }

    @Test
    public void searchAndTagFilterNarrowALongList() throws Exception {
        // serverData comes before start, so the library's first load reads the edited copy.
        File pubs = serverData();
        // Adds X01 to X20; %02d pads the number, so i = 3 gives X03.
        for (int i = 1; i <= 20; i++) {
            String code = String.format("X%02d", i);
            write(new File(pubs, code + "/manifest.xml"), "<module publication-code=\"" + code + "\" version=\"1\" title=\"Extra " + i
                    + "\" revision-info=\"r1\" progress-granularity=\"page\" contents-granularity=\"chapter\"><chapters/></module>");
            // Even-numbered publications get the english tag and odd-numbered ones get year7, ten
            // of each.
            write(new File(pubs, code + ".listing"), "tags=" + (i % 2 == 0 ? "english" : "year7"));
        }
        LibraryActivity activity = start();
        AvailableTabFragment f = (AvailableTabFragment) tabFragment(activity, 1);
        // 22 is the 20 added publications plus NATURE1 and SAMPLE1.
        assertEquals(22, f.publicationAdapter.visibleItems.size());
        assertEquals(View.VISIBLE, f.binding.searchView.getVisibility());

        // Only NATURE1's title, Nature Walk, matches; filtering finishes asynchronously, hence
        // waitFor.
        f.binding.searchView.setQuery("nature", false);
        waitFor(() -> f.publicationAdapter.visibleItems.size() == 1);
        assertEquals("NATURE1", f.publicationAdapter.visibleItems.get(0).code);
        f.binding.searchView.setQuery("", false);
        // An empty query brings back all 22 items.
        waitFor(() -> f.publicationAdapter.visibleItems.size() == 22);

        // The tag spinner's holder is shown only after the tags have loaded.
        waitFor(() -> f.binding.spinnerHolder.getVisibility() == View.VISIBLE);
        int english = 0;
        // Finds the english tag's position; if the tag were absent, position 0 would be used.
        for (int i = 0; i < f.tagAdapter.getCount(); i++) if (f.tagAdapter.getItem(i).code.equals("english")) english = i;
        f.binding.tagSpinner.setSelection(english);
        // The listener is called directly with the same position, so the filter runs without
        // depending on when the real Spinner delivers its own callback.
        f.binding.tagSpinner.getOnItemSelectedListener().onItemSelected(f.binding.tagSpinner, null, english, english);
        // 10 is the even-numbered X publications tagged english.
        waitFor(() -> f.publicationAdapter.visibleItems.size() == 10);

        // The list reloads while the filter's thread passes over it.
        AtomicReference<Throwable> failed = new AtomicReference<>();
        // A second thread calls performFiltering 500 times with the same argument while the main
        // thread below keeps replacing the adapter's data.
        Thread filtering = new Thread(() -> {
            try {
                for (int i = 0; i < 500; i++) f.publicationAdapter.filter.performFiltering(";extra");
            } catch (Throwable t) {
                // Anything thrown on that thread is kept here and fails the assertion after the
                // loop.
                failed.set(t);
            }
        });
        filtering.start();
        // Reloads the adapter from a fresh cursor for as long as the filtering thread runs;
        // try-with-resources closes each cursor.
        while (filtering.isAlive()) {
            try (Cursor c = PublicationDao.manager().rawQuery(PublicationDao.buildSelectQuery(), new String[0])) {
                f.publicationAdapter.loadFromCursor(c);
            }
        }
        assertNull(failed.get());
    }

    @Test
    public void rowOpensDetailsWithTitleDescriptionStatusAndCover() throws Exception {
        LibraryActivity activity = start();
        // Opens the details screen through a tap on the row, as a user would.
        PublicationDetailsActivity d = details(activity, "NATURE1");

        assertEquals("Nature Walk", d.contentBinding.title.getText().toString());
        assertEquals("A short walk", d.contentBinding.subtitle.getText().toString());
        assertEquals("Two pages about trees and birds.", d.contentBinding.shortDescription.getText().toString());
        assertEquals(View.VISIBLE, d.contentBinding.downloadButton.getVisibility());
        assertEquals(View.GONE, d.contentBinding.readButton.getVisibility());
        assertEquals(View.VISIBLE, d.contentBinding.notStarted.getVisibility());
        // The cover is cached, and the details screen shows the same Bitmap object, not a copy.
        assertNotNull(CoverCache.bitmaps.get("NATURE1"));
        assertSame(CoverCache.bitmaps.get("NATURE1"), ((BitmapDrawable) d.contentBinding.cover.getDrawable()).getBitmap());
    }

    @Test
    public void downloadIsUnzippedAndReadOpensTheReader() throws Exception {
        LibraryActivity activity = start();
        PublicationDetailsActivity d = details(activity, "NATURE1");

        // The tap asks the server for the download URL and enqueues the download; settle waits for
        // that.
        d.contentBinding.downloadButton.performClick();
        TestHost.settle();
        assertEquals(1, status("NATURE1"));
        assertEquals(View.VISIBLE, d.contentBinding.cancelDownloadButton.getVisibility());
        DownloadManager.Request r = dm().getRequest(PublicationDao.getByCode("NATURE1").downloadId);
        // The request's description is the code and version joined by an underscore, NATURE1_1 for
        // version 1.
        assertEquals("NATURE1_1", shadowOf(r).getDescription().toString());

        // A screen adds its progress listener while the unzipping thread reports to two others.
        CountDownLatch reporting = new CountDownLatch(1), added = new CountDownLatch(1);
        // Two listeners each count reporting down and then block until added is released, so the
        // unzipping thread is held inside a callback.
        for (int i = 0; i < 2; i++) {
            ExtractPublicationService.addProgressListener("NATURE1", (code, progress, max) -> {
                reporting.countDown();
                try {
                    added.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            });
        }
        finishDownload(PublicationDao.getByCode("NATURE1").downloadId);
        // Proves the unzipping thread has reached the listeners before a third one is added.
        assertTrue(reporting.await(10, TimeUnit.SECONDS));
        // This add runs while the unzipping thread is still inside a listener, so it overlaps the
        // thread's pass over the listeners.
        ExtractPublicationService.addProgressListener("NATURE1", (code, progress, max) -> { });
        // Releases the blocked listeners; each would give up after 10 seconds anyway.
        added.countDown();
        waitFor(() -> status("NATURE1") == 3);
        // The archive is unzipped into a folder named after the code under the external root.
        File dir = new File(PublicationFiles.externalRoot(TestHost.app()), "NATURE1");
        assertTrue(new File(dir, "walk/p1.html").isFile());
        assertTrue(PublicationDao.getByCode("NATURE1").isFavourite);
        assertEquals(View.VISIBLE, d.contentBinding.readButton.getVisibility());

        d.contentBinding.readButton.performClick();
        Intent read = shadowOf(d).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("NATURE1", read.getStringExtra("fs_publication_code"));
        // Opening the reader also finishes the details screen.
        assertTrue(d.isFinishing());
    }

    @Test
    public void cancelTakesARunningDownloadBack() throws Exception {
        LibraryActivity activity = start();
        PublicationDetailsActivity d = details(activity, "NATURE1");
        d.contentBinding.downloadButton.performClick();
        TestHost.settle();
        // The stored downloadId is the id the notification broadcast below refers to.
        long id = PublicationDao.getByCode("NATURE1").downloadId;

        // A tap on the download's notification opens the library, and it the details.
        TestHost.app().sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
                .putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] {id}));
        shadowOf(Looper.getMainLooper()).idle();
        // The app answers by starting the library with the code in "pub_details".
        Intent library = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("NATURE1", library.getStringExtra("pub_details"));
        LibraryActivity shown = Robolectric.buildActivity(LibraryActivity.class, library).setup().get();
        // Built from that intent, the library starts the details screen with the code in
        // "pubcode".
        assertEquals("NATURE1", shadowOf(shown).getNextStartedActivity().getStringExtra("pubcode"));

        d.contentBinding.cancelDownloadButton.performClick();
        TestHost.settle();
        assertEquals(0, status("NATURE1"));
        // Cancelling removes the request from DownloadManager as well as resetting the record.
        assertNull(dm().getRequest(id));
        assertEquals(View.VISIBLE, d.contentBinding.downloadButton.getVisibility());
        assertEquals(View.GONE, d.contentBinding.cancelDownloadButton.getVisibility());
    }

    @Test
    public void newerServerVersionShowsUpdateAndReplacesTheFiles() throws Exception {
        // serverData comes first so that the listing can be changed to a newer version before
        // start.
        File pubs = serverData();
        TestHost.install("NATURE1");
        File dir = new File(PublicationFiles.externalRoot(TestHost.app()), "NATURE1");
        // A file outside the archive; its absence later shows that the folder was replaced rather
        // than merged.
        write(new File(dir, "old.txt"), "old");
        write(new File(pubs, "NATURE1.listing"), "access_status=available\nversion=2\n");

        LibraryActivity activity = start();
        // The library's load compares the listed version with the installed one and stores this
        // status before the screen opens.
        assertEquals(5, status("NATURE1"));
        PublicationDetailsActivity d = details(activity, "NATURE1");
        assertEquals(View.VISIBLE, d.contentBinding.updateButton.getVisibility());
        assertEquals(View.VISIBLE, d.contentBinding.readOldButton.getVisibility());

        // Update starts a new download; the status changes before the file arrives.
        d.contentBinding.updateButton.performClick();
        TestHost.settle();
        assertEquals(6, status("NATURE1"));
        finishDownload(PublicationDao.getByCode("NATURE1").downloadId);
        waitFor(() -> status("NATURE1") == 3);
        // The stored version becomes the server's 2 only after the new files are in place.
        assertEquals(2, PublicationDao.getByCode("NATURE1").version);
        assertFalse(new File(dir, "old.txt").exists());
        assertTrue(new File(dir, "manifest.xml").isFile());
    }

    @Test
    public void removeFromDetailsDeletesFilesAndData() throws Exception {
        TestHost.install("NATURE1");
        // commit writes synchronously, so the saved page exists before removal runs.
        TestHost.app().getSharedPreferences("pub.NATURE1", 0).edit().putString("current_page", "p2").commit();
        LibraryActivity activity = start();
        PublicationDetailsActivity d = details(activity, "NATURE1");
        assertEquals(View.VISIBLE, d.contentBinding.removeButton.getVisibility());

        d.contentBinding.removeButton.performClick();
        // Removal finishes off the main thread, hence waitFor.
        waitFor(() -> status("NATURE1") == 0);
        assertFalse(new File(PublicationFiles.externalRoot(TestHost.app()), "NATURE1").exists());
        assertNull(TestHost.app().getSharedPreferences("pub.NATURE1", 0).getString("current_page", null));
        assertFalse(PublicationDao.getByCode("NATURE1").isFavourite);
    }

    @Test
    public void actionModeDeletesAndForceDownloads() throws Exception {
        TestHost.install("NATURE1");
        LibraryActivity activity = start();
        AvailableTabFragment f = (AvailableTabFragment) tabFragment(activity, 1);
        // A note stored locally and not yet sent, used to check the sync that runs before
        // deletion.
        SyncManagerTest.writeNote("NATURE1", "p1", "Not sent yet");

        // A long press returns true and starts the tab's action mode.
        assertTrue(row(activity, "NATURE1").performLongClick());
        assertNotNull(f.actionMode);
        // Choosing delete shows a confirmation; idling lets its dialog fragment attach so
        // clickDialog can find it.
        f.actionMode.getMenu().performIdentifierAction(R.id.pub_list_context_delete, 0);
        shadowOf(Looper.getMainLooper()).idle();
        clickDialog(activity, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> status("NATURE1") == 0);
        assertFalse(new File(PublicationFiles.externalRoot(TestHost.app()), "NATURE1").exists());
        // An installed publication is synced before its data is deleted.
        assertEquals("Not sent yet", SyncManagerTest.otherDevice(token, "NATURE1").getJSONArray("notes").getJSONObject(0).getString("content"));

        // A new long press starts a fresh action mode, because the earlier one ended with the
        // delete.
        assertTrue(row(activity, "NATURE1").performLongClick());
        f.actionMode.getMenu().performIdentifierAction(R.id.pub_list_context_force_download, 0);
        TestHost.settle();
        assertEquals(1, status("NATURE1"));
        assertNotNull(dm().getRequest(PublicationDao.getByCode("NATURE1").downloadId));
    }

    @Test
    public void coversAreFetchedOnceAndCached() throws Exception {
        LibraryActivity activity = start();
        tab(activity, 1);
        // Covers load in the background once the tab has been shown.
        waitFor(() -> CoverCache.bitmaps.get("SAMPLE1") != null);
        assertTrue(CoverCache.coverFile("SAMPLE1").isFile());
        // Records which cover version the file on disk holds.
        assertEquals(1, PublicationDao.getByCode("SAMPLE1").localCoverVersion);

        // Without the server, the cover comes from the cache.
        server.stop();
        // Both maps are cleared so that ensureLoaded can use neither the memory copy nor a
        // remembered state.
        CoverCache.bitmaps.clear();
        CoverCache.states.clear();
        CoverCache.ensureLoaded("SAMPLE1");
        waitFor(() -> CoverCache.bitmaps.get("SAMPLE1") != null);
        assertEquals(CoverCache.CoverState.LOADED_LOCAL, CoverCache.states.get("SAMPLE1"));
    }

    @Test
    public void resetClearsTheDataAndReturnsToSignIn() throws Exception {
        TestHost.install("NATURE1");
        LibraryActivity activity = start();
        // Reset asks for confirmation first; idling shows the dialog before clickDialog presses
        // it.
        shadowOf(activity).clickMenuItem(R.id.pub_list_menu_reset);
        shadowOf(Looper.getMainLooper()).idle();
        clickDialog(activity, AlertDialog.BUTTON_POSITIVE);

        assertNull(SyncSettings.getAuthToken(activity));
        assertTrue(PublicationDao.getAllPublications().isEmpty());
        assertFalse(new File(PublicationFiles.externalRoot(TestHost.app()), "NATURE1").exists());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Reset ends at the login screen and finishes the library.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void awardsHelpAndCreditsOpenTheirPages() throws Exception {
        LibraryActivity activity = start();
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.pub_list_menu_awards));
        shadowOf(activity).clickMenuItem(R.id.pub_list_menu_awards);
        TestHost.settle();
        Intent awards = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, awards.getAction());
        // The badges address is the endpoint with /mobapi/ replaced by /badges/, followed by the
        // signed-in user's name with @ percent-encoded as %40.
        assertEquals(server.endpoint().replace("/mobapi/", "/badges/") + "pupil%40school.example/", awards.getData().toString());

        for (int item : new int[] {R.id.pub_list_help, R.id.pub_list_menu_credits}) {
            shadowOf(activity).clickMenuItem(item);
            // Each item starts HelpReaderActivity, which is built from the recorded intent.
            HelpReaderActivity help = Robolectric.buildActivity(HelpReaderActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            String url = shadowOf(help.webView).getLastLoadedUrl();
            assertEquals(item == R.id.pub_list_help ? "https://appassets.androidplatform.net/assets/help/library.html"
                    : "https://appassets.androidplatform.net/assets/html/credits.html", url);
            // The WebView's client serves the app's asset pages itself; the page must come back as
            // HTML.
            WebResourceResponse page = shadowOf(help.webView).getWebViewClient().shouldInterceptRequest(help.webView, url);
            assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<html"));
        }
    }

    // ---- faults in the rules ----

    /** The title of the message dialog the screen shows, or null. */
    private static String messageTitle(androidx.fragment.app.FragmentActivity activity) {
        // Returns null when no dialog with the "messagedialog" tag is attached, or the "title"
        // from its arguments.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("messagedialog");
        return f == null ? null : f.requireArguments().getString("title");
    }

    @Test
    public void serverAccessStatusesMapToLockedAndRemoved() throws Exception {
        File pubs = serverData();
        TestHost.install("SAMPLE1");
        // A locked listing with a message; the library stores both and shows the locked status.
        write(new File(pubs, "NATURE1.listing"), "access_status=locked\nlock_message=Ask your teacher\n");
        LibraryActivity activity = start();
        assertEquals(18, PublicationDao.getByCode("NATURE1").purchaseStatus);
        assertEquals("Ask your teacher", PublicationDao.getByCode("NATURE1").statusMessage);
        PublicationDetailsActivity d = details(activity, "NATURE1");
        assertEquals(activity.getString(R.string.pub_ps_locked), d.contentBinding.status.getText().toString());
        // A locked publication offers no download.
        assertEquals(View.GONE, d.contentBinding.downloadButton.getVisibility());

        // Hidden from the user, and no longer listed at all (an installed one loses its files too).
        write(new File(pubs, "NATURE1.listing"), "access_status=force-delete\n");
        // Deleting SAMPLE1's folder from the server's copy stops it from being listed at all.
        ReaderUtils.deleteRecursively(new File(pubs, "SAMPLE1"));
        shadowOf(activity).clickMenuItem(R.id.pub_list_menu_refresh);
        // After the refresh both records are gone: NATURE1 by force-delete and SAMPLE1 by no
        // longer being listed.
        waitFor(() -> PublicationDao.getAllPublications().isEmpty());
        assertFalse(new File(PublicationFiles.externalRoot(TestHost.app()), "SAMPLE1").exists());
        // A successful refresh shows no message dialog.
        assertNull(messageTitle(activity));
    }

    @Test
    public void failuresComeBackToTheUser() throws Exception {
        File pubs = serverData();
        LibraryActivity activity = start();
        PublicationDetailsActivity d = details(activity, "NATURE1");

        // The server refuses the download URL: the record goes back and the screen says why.
        write(new File(pubs, "NATURE1.listing"), "access_status=locked\n");
        d.contentBinding.downloadButton.performClick();
        TestHost.settle();
        assertEquals(0, status("NATURE1"));
        // The error is shown on the details screen, not on the library.
        assertEquals(d.getString(R.string.error_title_download_url), messageTitle(d));

        // DownloadManager fails the download: the record goes back, a toast says why.
        write(new File(pubs, "NATURE1.listing"), "access_status=available\n");
        d.contentBinding.downloadButton.performClick();
        TestHost.settle();
        long id = PublicationDao.getByCode("NATURE1").downloadId;
        // STATUS_FAILED is set before the completion broadcast, so the extract service sees a
        // failed download.
        shadowOf(dm().getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        TestHost.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(ExtractPublicationService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        waitFor(() -> status("NATURE1") == 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(d.getString(R.string.error_downloading)));

        // A refresh the user asked for, with the server gone, shows the error; the list stays.
        server.stop();
        // A refresh the user asks for with no server running.
        shadowOf(activity).clickMenuItem(R.id.pub_list_menu_refresh);
        TestHost.settle();
        assertEquals(activity.getString(R.string.error_title_library_load_failed), messageTitle(activity));
        // The two publications from the earlier load are still stored.
        assertEquals(2, PublicationDao.getAllPublications().size());
    }
}

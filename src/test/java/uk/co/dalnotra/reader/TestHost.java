package uk.co.dalnotra.reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;

import androidx.core.content.FileProvider;

import app.audio.AudioPlayer;
import app.book.Publication;
import app.book.SettingsChangeFlag;
import app.concurrency.ReaderUtils;
import app.content.CoverCache;
import app.content.PublicationFiles;
import app.content.PublicationSizes;
import app.data.publication.AppDatabase;
import app.data.publication.KeyListenerRegistry;
import app.data.publication.PublicationDao;
import app.data.publication.TagStore;
import app.download.PublicationRemover;
import app.network.NetworkClient;
import app.network.prefs.SyncSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.MobapiServer;
import uk.co.dalnotra.reader.core.ExtractPublicationService;
import uk.nimbl.eesforschools.R;

/**
 * The host's part in tests: the stand-in server on a free loopback port, a device id, a signed-in user,
 * a publication on the device, and waiting for the app's background work.
 */
public final class TestHost {
    public static final String USER = "pupil@school.example";
    public static final String PASSWORD = "reading1";

    private TestHost() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the stand-in server and points the app's endpoint setting at it; gives the device its id. The app's
     * process-wide objects start anew, as in a new process, since each test has new app folders.
     */
    public static MobapiServer startServer() throws IOException {
        try {
            // False leaves the main looper alone here, so main-thread work an earlier test posted
            // is never run in this test.
            waitForBackground(false); // what an earlier test left running ends first
        } catch (Exception e) {
            throw new IOException(e);
        }
        newProcess();
        // Port 0 takes any free port; the endpoint setting below carries the chosen one to the
        // app.
        MobapiServer server = MobapiServer.start(0, new File("stubs"));
        SyncSettings.setMobapiEndpoint(app(), server.endpoint());
        // signIn sends the same "test-device" id.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        return server;
    }

    /** A new app process: what the app and its libraries keep in static fields starts empty. */
    private static void newProcess() {
        Publication.cache.clear();
        // The old database is closed before the field is dropped so the next open starts from the
        // new folders.
        if (AppDatabase.instance != null) AppDatabase.instance.close();
        AppDatabase.instance = null;
        ReaderUtils.getNotesDatabase().dispatcher.pending.clear();
        ReaderUtils.getPagemarksDatabase().dispatcher.pending.clear();
        PublicationDao.manager().dispatcher.pending.clear();
        SettingsChangeFlag.needsCacheClear = false;
        TagStore.tags = null;
        TagStore.tagListeners.clear();
        CoverCache.bitmaps.clear();
        CoverCache.states.clear();
        CoverCache.listeners.clear();
        CoverCache.cacheDir = null;
        CoverCache.fetchDisabled = false;
        KeyListenerRegistry.listenersByKey.clear();
        ExtractPublicationService.progressListeners.clear();
        PublicationRemover.listeners.clear();
        PublicationSizes.inFlight.clear();
        AudioPlayer.instance = null;
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear(); // roots of a test's folders
    }

    /** Signs in with the app's own call and stores the token where LoginActivity stores it. */
    public static String signIn() throws IOException {
        NetworkClient.HttpResponse r = NetworkClient.post("xp-register", Arrays.asList(
                new Pair<>("email", USER), new Pair<>("password", PASSWORD), new Pair<>("device_info", ReaderUtils.getDeviceInfo()),
                new Pair<>("platform", "a"), new Pair<>("device_id", "test-device"), new Pair<>("app_id", app().getPackageName()),
                new Pair<>("app_version", Integer.toString(app().getResources().getInteger(R.integer.app_version)))));
        // The token is the second colon-separated field of the first line. The limit of 3 keeps
        // any colons after it in the third field. With no colon this throws.
        String token = r.firstLine.split(":", 3)[1];
        // commit, unlike apply, has written the token by the time this returns.
        app().getSharedPreferences("reader", Context.MODE_PRIVATE).edit().putString("auth-token", token).commit();
        return token;
    }

    /**
     * Puts a publication of the server on the device as a finished download would: the app loads the server's
     * list, the folder is unpacked under the publications root, and the record says it is installed.
     */
    public static void install(String code) throws Exception {
        // The server's list has to be loaded, and the load settled, before getByCode has a record
        // to change.
        ReaderUtils.startLoadTask(null);
        settle();
        Path from = new File("stubs/data/publications", code).toPath();
        Path to = new File(PublicationFiles.externalRoot(app()), code).toPath();
        // Files.walk gives a folder before its contents, so every parent exists before its files
        // are copied. Files.copy throws if a target exists, so a code is installed once per test.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(target);
                else Files.copy(f, target);
            }
        }
        PublicationDao.Publication record = PublicationDao.getByCode(code);
        record.downloadStatus = 3;
        // The installed version is set to the server's so the record matches what the server
        // offers.
        record.version = record.serverVersion;
        PublicationDao.updatePublication(record);
    }

    /** Lets the app's background work, and what it posts to the main thread, run to the end. */
    public static void settle() throws Exception {
        waitForBackground(true);
    }

    private static void waitForBackground(boolean runMainThread) throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        // The loop ends after three quiet rounds in a row. Any busy round sets the count back to
        // 0. After 20 s it simply returns without failing.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            // The empty task returns only after the work queued before it on the single-thread
            // executor has run; get throws a TimeoutException after 20 s.
            ReaderUtils.getSingleThreadExecutor().submit(() -> { }).get(20, TimeUnit.SECONDS);
            // A list's filter runs on a looper thread of its own.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper is handled only by runMainThread below. A looper whose thread
                // has ended cannot be idled.
                if (looper == Looper.getMainLooper() || !looper.getThread().isAlive()) continue;
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException quit) {
                    // The looper quit after the check.
                }
            }
            // A task of execute() waits in the serial executor while another runs, and leaves it only when done.
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                    || ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null
                    || runMainThread && !shadowOf(Looper.getMainLooper()).isIdle();
            if (runMainThread) shadowOf(Looper.getMainLooper()).idle();
            if (busy) {
                Thread.sleep(20);
                quiet = 0;
            } else {
                quiet++;
                Thread.sleep(5);
            }
        }
    }
}

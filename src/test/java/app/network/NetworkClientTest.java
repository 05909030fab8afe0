package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import app.network.prefs.SyncSettings;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MobapiServer;
import uk.nimbl.eesforschools.R;

/** The app's client against the stand-in server (stubs/), started in-process on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {
    private static final String USER = "pupil@school.example";
    private MobapiServer server;
    private Context context;

    @Before
    public void startServer() throws IOException {
        server = MobapiServer.start(0, new File("stubs"));
        context = RuntimeEnvironment.getApplication();
        SyncSettings.setMobapiEndpoint(context, server.endpoint());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static List<Pair<String, String>> pairs(String... keysAndValues) {
        List<Pair<String, String>> list = new ArrayList<>();
        for (int i = 0; i < keysAndValues.length; i += 2) list.add(new Pair<>(keysAndValues[i], keysAndValues[i + 1]));
        return list;
    }

    /** xp-register with LoginTask's parameters. */
    private NetworkClient.HttpResponse signIn(String password) throws IOException {
        return NetworkClient.post("xp-register", pairs("email", USER, "password", password, "device_info", "test",
                "platform", "a", "app_version", Integer.toString(context.getResources().getInteger(R.integer.app_version)),
                "app_id", context.getPackageName(), "device_id", "d1"));
    }

    /** submit-tracking-data-2 as SyncManager sends it, with all sync numbers at syncNum. */
    private JSONObject submit(String token, int syncNum, String... uploads) throws Exception {
        List<Pair<String, String>> p = pairs("token", token, "platform", "a", "app_version", "1", "publication_code", "NATURE1",
                "current_time", "1700000000", "progress_sync_num", "" + syncNum, "performance_sync_num", "" + syncNum,
                "self_evaluation_sync_num", "" + syncNum, "note_sync_num", "" + syncNum, "reset_count", "0");
        p.addAll(pairs(uploads));
        NetworkClient.HttpResponse r = NetworkClient.post("submit-tracking-data-2", p);
        assertEquals("application/json", r.contentType);
        return new JSONObject(r.body);
    }

    @Test
    public void signsInAndListsPublications() throws Exception {
        String[] chunks = signIn("reading1").firstLine.split(":", 3);
        assertEquals(Arrays.asList("LOGIN_ACCEPTED", USER), Arrays.asList(chunks[0], chunks[2]));

        NetworkClient.HttpResponse r = NetworkClient.post("list-publications", pairs("token", chunks[1], "app_version", "1", "platform", "a"));
        assertEquals("application/json", r.contentType);
        JSONObject lookup = new JSONObject(r.body);
        JSONArray list = lookup.getJSONArray("publications");
        PublicationSummary nature = null;
        for (int i = 0; i < list.length(); i++) {
            PublicationSummary s = new PublicationSummary(list.getJSONObject(i), false);
            if (s.publicationCode.equals("NATURE1")) nature = s;
        }
        assertTrue(nature.isAvailable);
        assertEquals(Arrays.asList("science", "year7"), nature.tags);
        assertEquals(1, nature.serverVersion);
        assertEquals("[\"science\",\"Science\"]", lookup.getJSONArray("tag_list").getJSONArray(0).toString());
    }

    @Test
    public void wrongPasswordAndUnknownTokenAreRefused() throws Exception {
        NetworkClient.HttpResponse r = signIn("wrong");
        assertEquals("LOGIN_REJECTED", r.firstLine);
        // LoginTask reads the message from the JSON after the first line.
        String json = r.body.substring(r.firstLine.length() + System.getProperty("line.separator").length());
        assertFalse(new JSONObject(json).getString("error_msg").isEmpty());

        r = NetworkClient.post("list-publications", pairs("token", "unknown", "app_version", "1", "platform", "a"));
        assertFalse("application/json".equals(r.contentType));
        assertTrue(r.firstLine.startsWith("ERROR"));
    }

    @Test
    public void trackingStoredByOneDeviceComesBackToAnother() throws Exception {
        String tokenA = signIn("reading1").firstLine.split(":", 3)[1];
        String tokenB = signIn("reading1").firstLine.split(":", 3)[1];

        JSONObject a = submit(tokenA, 0, "is_favourite", "true", "favourite_sync", "explicit",
                "progress", "[{\"task_id\":\"t1\",\"is_completed\":true}]",
                "notes", "[{\"client_id\":5,\"server_id\":null,\"page_id\":\"p1\",\"content\":\"Oak\",\"timestamp\":10}]");
        JSONObject ids = a.getJSONArray("note_ids").getJSONObject(0);
        assertEquals(5, ids.getInt("client_id"));
        assertFalse(a.has("progress"));
        assertEquals("newly-complete", a.getString("completeness"));

        JSONObject b = submit(tokenB, 0, "is_favourite", "false", "favourite_sync", "synced");
        assertEquals("t1", b.getJSONArray("progress").getJSONObject(0).getString("task_id"));
        JSONObject note = b.getJSONArray("notes").getJSONObject(0);
        assertEquals(ids.getInt("server_id"), note.getInt("server_id"));
        assertEquals("Oak", note.getString("content"));
        assertTrue(b.getBoolean("is_favourite"));
        assertEquals("already-complete", b.getString("completeness"));

        JSONObject again = submit(tokenB, b.getInt("note_sync_num"));
        assertFalse(again.has("notes") || again.has("progress"));

        server.reset(USER, "NATURE1");
        JSONObject reset = submit(tokenA, again.getInt("note_sync_num"), "progress", "[{\"task_id\":\"t1\",\"is_completed\":true}]");
        assertTrue(reset.getBoolean("do_reset"));
        assertEquals(1, reset.getInt("reset_count"));
        assertEquals("no-data", reset.getString("completeness"));
    }

    @Test
    public void registerFormMakesAUserThatCanSignIn() throws Exception {
        String form = SyncSettings.getMobapiEndpoint(context).replace("/mobapi/", "/register/");
        HttpURLConnection c = (HttpURLConnection) new URL(form).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(NetworkClient.encodeParams(pairs("email", "new@school.example", "password", "pw1")).getBytes());
        String page = new String(c.getInputStream().readAllBytes());
        assertTrue(page.contains("window.mobileFormId = 'register'"));
        assertTrue(page.contains("fenmezo:register?token="));

        NetworkClient.HttpResponse r = NetworkClient.post("xp-register", pairs("email", "new@school.example", "password", "pw1"));
        assertTrue(r.firstLine.startsWith("LOGIN_ACCEPTED:"));
    }

    @Test
    public void downloadUrlAndCoverServeThePublication() throws Exception {
        String token = signIn("reading1").firstLine.split(":", 3)[1];
        String line = NetworkClient.post("get-download-url", pairs("token", token, "platform", "a", "app_version", "1",
                "publication_code", "NATURE1", "publication_version", "1")).firstLine;
        assertTrue(line.startsWith("PLAIN:"));
        // The host's part: DownloadManager fetching the zip.
        List<String> names = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new URL(line.substring("PLAIN:".length())).openStream())) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
        }
        assertTrue(names.contains("manifest.xml"));

        HttpURLConnection cover = NetworkClient.openConnection2("download-publication-icon", "NATURE1");
        assertEquals(200, cover.getResponseCode());
        assertEquals("image/png", cover.getContentType());
        cover.disconnect();
    }
}

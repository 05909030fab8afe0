/*
 * Robolectric tests start LoginActivity as the system would and check where it sends the user
 * next. The two start routes are the manifest's launch intent and a READ deep link. Tests that
 * need a backend first store a device id in secure settings and run a server on port 8080: usually
 * the MobapiServer stub, in one case a bare HttpServer. The tests then fill and submit the sign-in
 * form, and let TestHost.settle() run the queued work. Finally they inspect SyncSettings, the sync
 * account, fragments and the next started intent. The server field is shared between a test and
 * the @After hook.
 */
package uk.co.dalnotra.reader.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;

import app.login.SignInFragment;
import app.login.SplashScreenFragment;
import app.network.prefs.SyncSettings;

import com.sun.net.httpserver.HttpServer;

import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.MobapiServer;
import uk.co.dalnotra.reader.TestHost;
import uk.co.dalnotra.reader.ui.library.LibraryActivity;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.eesforschools.R;

/** LoginActivity as the system starts it: the launcher intent of the manifest, or a READ deep link. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Set only by tests that start the stub; left null by tests that need no backend or that run
     * their own HttpServer.
     */
    private MobapiServer server;

    @After
    public void stopServer() {
        // The null check lets tests that never assigned a server finish without a
        // NullPointerException here.
        if (server != null) server.stop();
    }

    /**
     * The sign-in form sets the endpoint back to the app's default, so the server listens on 8080 itself;
     * the device gets its id.
     */
    public static MobapiServer startServerOnDefaultPort() throws Exception {
        Settings.Secure.putString(TestHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        // Tries to bind up to 101 times (i from 0 to 100), sleeping 200 ms after each
        // BindException, so it waits about 20 s for port 8080 to come free before rethrowing the
        // last failure.
        for (int i = 0; ; i++) {
            try {
                return MobapiServer.start(8080, new File("stubs"));
            } catch (BindException e) {
                if (i == 100) throw e;
                Thread.sleep(200);
            }
        }
    }

    public static LoginActivity launch() {
        Context app = TestHost.app();
        // The intent is the one the package manager returns for the manifest's launcher entry.
        // setup() runs create, start and resume, so the form fragment is attached when get()
        // returns.
        return Robolectric.buildActivity(LoginActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    public static SignInFragment form(LoginActivity activity) {
        // The cast holds only when no token is stored; with a stored token the same container
        // holds a SplashScreenFragment instead.
        return (SignInFragment) activity.getSupportFragmentManager().findFragmentById(R.id.login_fragment_container);
    }

    private static void submit(SignInFragment form, String email, String password) {
        form.emailField.setText(email);
        form.passwordField.setText(password);
        // The click runs field checks at once; any network work it starts still needs
        // TestHost.settle() before results can be checked.
        form.signInButton.performClick();
    }

    @Test
    public void firstStartShowsTheSignInFormThatRefusesEmptyFieldsAndAOneLetterPassword() {
        LoginActivity activity = launch();
        SignInFragment form = form(activity);
        assertEquals(activity.getString(R.string.prompt_xp_login_name), form.emailField.getHint().toString());

        // Both empty fields get the required error; the next submit then shows the email passes
        // while a one-letter password fails.
        submit(form, "", "");
        assertEquals(activity.getString(R.string.error_field_required), form.emailField.getError().toString());
        assertEquals(activity.getString(R.string.error_field_required), form.passwordField.getError().toString());
        submit(form, TestHost.USER, "r");
        assertNull(form.emailField.getError());
        assertEquals(activity.getString(R.string.error_invalid_password), form.passwordField.getError().toString());
        // No "loginTaskFragment" and no started activity show that a rejected form starts no
        // sign-in task.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("loginTaskFragment"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signingInStoresTheTokenEnablesTheSyncAccountAndOpensTheLibrary() throws Exception {
        server = startServerOnDefaultPort();
        LoginActivity activity = launch();
        submit(form(activity), TestHost.USER, TestHost.PASSWORD);
        TestHost.settle();

        // The stored token must be exactly 32 characters drawn from letters, digits, '_' and '-'.
        assertTrue(SyncSettings.getAuthToken(activity).matches("[A-Za-z0-9_-]{32}"));
        assertEquals(TestHost.USER, SyncSettings.getPreferences(activity).getString("user-identifier", null));
        Account account = SyncSettings.getSyncAccount(activity);
        String authority = activity.getString(R.string.stub_provider_authority);
        assertTrue(ContentResolver.getSyncAutomatically(account, authority));
        // The first periodic sync runs every 86400 seconds, that is once a day.
        assertEquals(86400L, ContentResolver.getPeriodicSyncs(account, authority).get(0).period);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
        // LibraryActivity is told through "new-login" that it follows a fresh sign-in, and the
        // login screen finishes itself.
        assertTrue(next.getBooleanExtra("new-login", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndEnablesTheFormAgain() throws Exception {
        server = startServerOnDefaultPort();
        LoginActivity activity = launch();
        SignInFragment form = form(activity);
        submit(form, TestHost.USER, "wrong-password");
        TestHost.settle();

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("messagedialog");
        // The dialog shows the text of the stub's error reply as it is, and the form is enabled
        // again for another try.
        assertEquals("The email address or password is not correct.", dialog.getArguments().getString("message"));
        assertTrue(form.signInButton.isEnabled() && form.emailField.isEnabled());
        assertNull(SyncSettings.getAuthToken(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anEmptyReplyIsShownAsAnUnknownResponse() throws Exception {
        Settings.Secure.putString(TestHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
        // A bare server on the loopback port 8080, in place of the stub, answers every path with
        // 200 and no body; length -1 in sendResponseHeaders means no response body.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        empty.createContext("/", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
        empty.start();
        try {
            LoginActivity activity = launch();
            submit(form(activity), TestHost.USER, TestHost.PASSWORD);
            TestHost.settle();

            DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("messagedialog");
            assertEquals(activity.getString(R.string.error_unknown_response), dialog.getArguments().getString("message"));
            assertNull(SyncSettings.getAuthToken(activity));
        } finally {
            // stop(0) frees port 8080 at once, so a later test can bind it; the server field stays
            // null, so stopServer skips it.
            empty.stop(0);
        }
    }

    @Test
    public void aStoredTokenShowsTheSplashThenTheLibrary() throws Exception {
        server = TestHost.startServer();
        TestHost.signIn();
        LoginActivity activity = launch();
        // With a stored token the container shows the splash, not the form, and nothing is started
        // yet.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.login_fragment_container) instanceof SplashScreenFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The wait is real time, so this passes only while the splash delay is shorter than 2.1 s.
        Thread.sleep(2100);
        TestHost.settle();
        assertEquals(LibraryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aReadLinkOpensTheReaderAtThePublicationAndChapterAndAnUnknownOneTheSplash() throws Exception {
        server = TestHost.startServer();
        TestHost.signIn();
        TestHost.install("SAMPLE1");
        // The READ link carries the publication code and chapter id as path segments, which are
        // passed to ReaderActivity as extras.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
                new Intent("uk.nimbl.READ", Uri.parse("uk.nimbl://read/SAMPLE1/ch1"))).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SAMPLE1", next.getStringExtra("fs_publication_code"));
        assertEquals("ch1", next.getStringExtra("chapter_id"));
        assertTrue(activity.isFinishing());

        // A publication that is not installed falls back to the splash and starts nothing.
        activity = Robolectric.buildActivity(LoginActivity.class, new Intent("uk.nimbl.READ", Uri.parse("uk.nimbl://read/NOSUCH1"))).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.login_fragment_container) instanceof SplashScreenFragment);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

/*
 * Runs the registration, forgot-password, account and activation web forms end to end against a
 * stub server, under Robolectric. The PostingWebView shadow records what the app loads or posts.
 * fillIn() fetches that page over real HTTP, plays the WebView's page-finished and bridge calls
 * through pageLoaded(), posts the page's form with the given fields and hidden token, and returns
 * the fenmezo: link from the result. follow() hands such a link to the app's WebViewClient. Each
 * test then passes the form screen's result back to the screen that started it and checks the
 * stored sign-in state, toasts, dialogs and the next screen started.
 */
package uk.co.dalnotra.reader.ui.fenmezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import app.login.SignInFragment;
import app.network.prefs.SyncSettings;
import fenmezo.form.FormActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.MobapiServer;
import uk.co.dalnotra.reader.TestHost;
import uk.co.dalnotra.reader.ui.library.LibraryActivity;
import uk.co.dalnotra.reader.ui.login.LoginActivity;
import uk.co.dalnotra.reader.ui.login.LoginActivityTest;
import uk.nimbl.eesforschools.R;

/**
 * The web forms. The host stands in for the WebView: it fetches the page the app asks for, runs the page's
 * call of the form bridge, and hands the page's fenmezo: link to the app's WebViewClient.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FenmezoFormsTest.PostingWebView.class)
public class FenmezoFormsTest {
    private MobapiServer server;

    /** Robolectric's WebView with postUrl recorded as a load, as the WebView loads the page it posts to. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Body of the last postUrl call, or null if the app only loaded the page; fillIn() posts
         * it again to fetch the same page.
         */
        byte[] postData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postData = data;
            // Going through loadUrl records the URL, so getLastLoadedUrl() also sees pages that
            // were posted.
            loadUrl(url);
        }
    }

    @Before
    public void realSpinner() {
        // The device's Spinner: setSelection on an empty adapter selects nothing (Robolectric's own calls the listener).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    private static String fetch(String url, String post) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 302 can return its Location header instead of the
        // target page.
        c.setInstanceFollowRedirects(false);
        if (post != null) {
            // setDoOutput makes the request a POST carrying the body; with no body the request
            // stays a GET.
            c.setDoOutput(true);
            c.getOutputStream().write(post.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request; a 302 returns the Location header, any
        // other response returns the body read as UTF-8.
        if (c.getResponseCode() == 302) return c.getHeaderField("Location");
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    private static String find(String regex, String page) {
        Matcher m = Pattern.compile(regex).matcher(page);
        // Returns the first match's group 1 with &amp; turned back into &, or null when nothing
        // matches.
        return m.find() ? m.group(1).replace("&amp;", "&") : null;
    }

    /** The WebView's part when a page has loaded: the app's page-finished call, then the page's bridge call. */
    private static void pageLoaded(FormActivity form, String url, String page) {
        // Calls the app's page-finished hook and runs the main-thread work it posts, then checks
        // that the app asked the page for its form id through the bridge. It answers with the id
        // from the page's window.mobileFormId assignment, or null if the page has none.
        shadowOf(form.webView).getWebViewClient().onPageFinished(form.webView, url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.formIdentifier.didLoadForm(window.mobileFormId)", shadowOf(form.webView).getLastLoadedUrl());
        ((FormActivity.FormJsBridge) shadowOf(form.webView).getJavascriptInterface("formIdentifier"))
                .didLoadForm(find("window.mobileFormId = '([^']*)'", page));
        // Runs whatever the app posts after receiving the id, before the test carries on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Loads the page the app asked its WebView for, and posts the page's form with the given fields. */
    private static String fillIn(FormActivity form, String fields) throws Exception {
        // The app's last load is the form page; if it arrived through postUrl, the same body is
        // posted again to get the same page.
        String url = shadowOf(form.webView).getLastLoadedUrl();
        byte[] post = ((PostingWebView) shadowOf(form.webView)).postData;
        String page = fetch(url, post == null ? null : new String(post, StandardCharsets.UTF_8));
        pageLoaded(form, url, page);
        // The form's action is resolved against the page URL, and the hidden token, if the page
        // has one, is appended to the test's fields as &token=.
        String action = find("<form method='post' action='([^']*)'", page);
        String hidden = find("name='token' value='([^']*)'", page);
        String result = fetch(new URL(new URL(url), action).toString(), fields + (hidden == null ? "" : "&token=" + hidden));
        pageLoaded(form, url, result);
        // The link the result page offers, or null if it offers none.
        return find("href='(fenmezo:[^']*)'", result);
    }

    private static boolean follow(FormActivity form, String link) {
        // True means the app handled the link itself instead of letting the WebView load it.
        return shadowOf(form.webView).getWebViewClient().shouldOverrideUrlLoading(form.webView, link);
    }

    @Test
    public void registerFormSignsTheNewUserIn() throws Exception {
        server = LoginActivityTest.startServerOnDefaultPort();
        LoginActivity login = LoginActivityTest.launch();
        LoginActivityTest.form(login).registerButton.performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, started.intent).setup().get();

        String link = fillIn(register, "email=new%40school.example&password=secret9");
        // The token is read from the result link; the pattern only matches when another parameter
        // follows it after an &.
        String token = find("token=([A-Za-z0-9_-]+)&", link);
        // Following the link finishes the register screen without showing the dialog tagged
        // kodiakerrordialog.
        assertTrue(follow(register, link));
        assertTrue(register.isFinishing());
        assertNull(register.getSupportFragmentManager().findFragmentByTag("kodiakerrordialog"));

        // The register screen's result goes to login as the system would pass it; login then holds
        // the token and the email and starts the library.
        shadowOf(login).receiveResult(started.intent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        assertEquals(token, SyncSettings.getAuthToken(login));
        assertEquals("new@school.example", SyncSettings.getPreferences(login).getString("user-identifier", null));
        assertEquals(LibraryActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgotPasswordFormClosesWithItsMessage() throws Exception {
        server = LoginActivityTest.startServerOnDefaultPort();
        LoginActivity login = LoginActivityTest.launch();
        SignInFragment signIn = LoginActivityTest.form(login);
        signIn.forgotButton.performClick();
        // The sign-in button stays disabled while the forgot-password form is open; it is enabled
        // again once the result comes back, and no token is stored.
        assertTrue(!signIn.signInButton.isEnabled());
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, started.intent).setup().get();

        // The result link closes the form with RESULT_OK and shows the server's message as a
        // toast.
        assertTrue(follow(forgot, fillIn(forgot, "email=pupil%40school.example")));
        assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());
        assertEquals("Reset link sent", ShadowToast.getTextOfLatestToast());
        assertNull(forgot.getSupportFragmentManager().findFragmentByTag("kodiakerrordialog"));

        shadowOf(login).receiveResult(started.intent, shadowOf(forgot).getResultCode(), shadowOf(forgot).getResultIntent());
        assertTrue(signIn.signInButton.isEnabled());
        assertNull(SyncSettings.getAuthToken(login));
    }

    @Test
    public void resultLinksAreDecodedOnceAUseCodeActionAsksForACodeAndAWrongPageShowsOneErrorThatCancels() throws Exception {
        server = LoginActivityTest.startServerOnDefaultPort();
        LoginActivity login = LoginActivityTest.launch();
        LoginActivityTest.form(login).registerButton.performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, started.intent).setup().get();
        assertTrue(follow(register, "fenmezo:register?token=a%2Bb%3D&user=x%40y.example&action=use_code:Bad%3A%20code"));
        shadowOf(login).receiveResult(started.intent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        assertEquals("a+b=", SyncSettings.getAuthToken(login));
        assertEquals("x@y.example", SyncSettings.getPreferences(login).getString("user-identifier", null));
        Intent library = shadowOf(login).getNextStartedActivity();
        assertEquals("use_code", library.getStringExtra("auto-menu"));
        assertEquals("Bad: code", library.getStringExtra("auto-menu-error"));

        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        // Decoding once matters here: 50%25%2B%20off gives 50%+ off, and a second pass would meet
        // %+ as a malformed escape.
        assertTrue(follow(forgot, "fenmezo:cancel?message=50%25%2B%20off"));
        assertEquals("50%+ off", ShadowToast.getTextOfLatestToast());

        forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        String url = shadowOf(forgot.webView).getLastLoadedUrl();
        // The forgot-password screen is fed the register page, so the form id it reports does not
        // fit this screen; a network error is reported after that as well.
        pageLoaded(forgot, url, fetch(url.replace("forgot-password", "register"), null));
        shadowOf(forgot.webView).getWebViewClient().onReceivedError(forgot.webView, -2, "host lookup", url);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) forgot.getSupportFragmentManager().findFragmentByTag("kodiakerrordialog");
        assertTrue(dialog.getArguments().getString("message").startsWith(forgot.getString(R.string.fenmezo_dialog_form_identification_failed)));
        // Both failures leave a single fragment, the error dialog; its positive button cancels the
        // form and finishes it.
        assertEquals(1, forgot.getSupportFragmentManager().getFragments().size());
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(forgot).getResultCode());
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void signedInFormsOpenFromTheLibraryMenuAndAnActivationRefreshesTheLibrary() throws Exception {
        server = TestHost.startServer();
        TestHost.signIn();
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        TestHost.settle();

        shadowOf(library).clickMenuItem(R.id.pub_list_menu_account);
        AuthenticatedFenmezoActivity account = Robolectric.buildActivity(AuthenticatedFenmezoActivity.class,
                shadowOf(library).getNextStartedActivityForResult().intent).setup().get();
        // The account page came through postUrl, so its body is posted again to see what the
        // server shows for the signed-in user.
        String page = fetch(shadowOf(account.webView).getLastLoadedUrl(),
                new String(((PostingWebView) shadowOf(account.webView)).postData, StandardCharsets.UTF_8));
        assertTrue(page, page.contains("Signed in as " + TestHost.USER));

        shadowOf(library).clickMenuItem(R.id.pub_list_menu_activation_code);
        ShadowActivity.IntentForResult started = shadowOf(library).getNextStartedActivityForResult();
        AuthenticatedFenmezoActivity activation = Robolectric.buildActivity(AuthenticatedFenmezoActivity.class, started.intent).setup().get();
        // Code SAMPLE-BOOK adds a publication: the form ends with RESULT_FIRST_USER and a toast
        // saying Publication added.
        assertTrue(follow(activation, fillIn(activation, "code=SAMPLE-BOOK")));
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activation).getResultCode());
        assertEquals("Publication added", ShadowToast.getTextOfLatestToast());
        assertNull(activation.getSupportFragmentManager().findFragmentByTag("kodiakerrordialog"));
        // publist-retrieved is zeroed before the result arrives, so a non-zero value afterwards
        // shows that the result made the library fetch its list again.
        SyncSettings.getPreferences(library).edit().putLong("publist-retrieved", 0).commit();
        shadowOf(library).receiveResult(started.intent, shadowOf(activation).getResultCode(), shadowOf(activation).getResultIntent());
        TestHost.settle();
        assertTrue(SyncSettings.getPreferences(library).getLong("publist-retrieved", 0) > 0);
    }

    @Test
    public void withoutATokenSignedInFormsAndContentScreensGoBackToSignIn() throws Exception {
        server = TestHost.startServer();
        TestHost.signIn();
        Intent intent = new Intent(TestHost.app(), AuthenticatedFenmezoActivity.class)
                .putExtra("uk.co.dalnotra.reader.kodiakform", AuthenticatedFenmezoActivity.FenmezoForm.CHANGE_PASSWORD);
        // The change-password form is opened directly, with the form kind passed as an extra.
        ActivityController<AuthenticatedFenmezoActivity> form = Robolectric.buildActivity(AuthenticatedFenmezoActivity.class, intent).setup();
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
        TestHost.settle();

        // With the stored token removed, a pause and resume of each screen starts LoginActivity
        // and finishes the screen; the login screen built from that intent stays open and shows
        // its sign-in form.
        SyncSettings.getPreferences(TestHost.app()).edit().remove("auth-token").commit();
        for (ActivityController<? extends Activity> screen : java.util.Arrays.asList(form, library)) {
            screen.pause().resume();
            Intent next = shadowOf(screen.get()).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(screen.get().isFinishing());
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
            assertTrue(!login.isFinishing() && LoginActivityTest.form(login) != null);
        }
    }
}

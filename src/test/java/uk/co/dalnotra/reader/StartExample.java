/*
 * Starts the app as the system would, with Robolectric as the host: a MobapiServer on port 8080
 * (reused if one already listens there) and a fixed device id. It then resolves the manifest's
 * launcher activity from the package's launch intent and takes it to the resumed state. It prints
 * the screen's visible texts and hints, any showing dialog, and the next activity the launcher
 * started. The server is stopped only if this run started it.
 */
package uk.co.dalnotra.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.net.BindException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.MobapiServer;

/**
 * The app's start, with Robolectric as the host: the stand-in server on 8080 (the app's default endpoint;
 * started here unless the README's command already runs it), the device's id, then the manifest's launcher
 * activity as the system starts it. Prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        MobapiServer server = null;
        try {
            // A BindException means another process already listens on 8080, and the run uses that
            // server; server then stays null, so nothing is stopped later.
            server = MobapiServer.start(8080, new File("stubs"));
        } catch (BindException alreadyRunning) {
            System.out.println("Using the server already on port 8080");
        }
        try {
            Context app = RuntimeEnvironment.getApplication();
            // The app reads its device id from Settings.Secure.ANDROID_ID.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The class is looked up by the launch intent's component name; asSubclass throws if
            // it is not an Activity.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

            System.out.println("Screen: " + launcher.getSimpleName());
            print(activity.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("Dialog: " + (dialog != null && dialog.isShowing() ? dialog : "none"));
            // This reports where the launcher sent the user on, such as to a sign-in screen, or
            // "none".
            Intent next = shadowOf(activity).getNextStartedActivity();
            System.out.println("Next activity: " + (next == null ? "none" : next.getComponent().getClassName()));
        } finally {
            if (server != null) server.stop();
        }
    }

    /** The visible texts and hints, in layout order. */
    private static void print(View view) {
        // isShown is false when the view or any parent is hidden, so whole hidden subtrees are
        // skipped. A text view prints its text, or its hint only when the text is empty.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            String kind = view.getClass().getSimpleName();
            if (t.getText().length() > 0) System.out.println("  " + kind + ": " + t.getText());
            else if (t.getHint() != null) System.out.println("  " + kind + " (hint): " + t.getHint());
        }
        // Children are visited in index order, so the output follows layout order, depth first.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}

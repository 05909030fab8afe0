package app.content;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.WindowManager;

import app.book.PublicationHost;
import app.concurrency.ReaderUtils;
import app.data.publication.TagStore;
import app.network.prefs.SyncSettings;

import uk.co.dalnotra.reader.ui.library.LibraryActivity;
import uk.nimbl.eesforschools.R;

/** Finds the app's shared parts (the open publication, the sign-in state) from any Context. */
public class AppLocator {
    /** A stable id of this device, sent to the server as device_id. */
    public static String getDeviceId(Context context) {
        // Read on every call, not cached here. Since Android 8 the value differs between apps
        // signed with different keys.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The publication screen that a view's or fragment's Context belongs to, or null. */
    public static PublicationHost getPublicationHost(Context context) {
        // A view's Context may wrap its activity (a theme wrapper, for one), so the wrappers are unwrapped.
        return ReaderUtils.unwrapContextAs(context, PublicationHost.class);
    }

    /** Whether publications are read from the public "bear-devel" directory; always false: the app has no way to switch devel mode on. */
    public static boolean isDevelMode(Context context) {
        return false;
    }

    /** Whether a user is signed in: the "reader" prefs hold an auth token. */
    public static boolean isAuthenticated(Context context) {
        return SyncSettings.getAuthToken(context) != null;
    }

    /**
     * With no auth token stored, opens the sign-in screen (the manifest's launcher) as an in-app launch
     * and finishes the calling screen.
     */
    public static void startLicenseCheck(Activity activity) {
        if (isAuthenticated(activity)) {
            return;
        }
        // The manifest must declare a launcher activity, because the intent is used with no null
        // check.
        Intent signIn = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // LoginActivity takes a launch with its own package name as one from inside the app.
        signIn.putExtra("packageName", activity.getPackageName());
        // CLEAR_TASK with NEW_TASK empties the task, so Back from sign-in cannot return to a
        // screen that needs a signed-in user.
        signIn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(signIn);
        activity.finish();
    }

    /** True only in devel mode with storage permission granted; in devel mode without it, asks for it (request 2201). */
    public static boolean hasStoragePermission(Activity activity) {
        // With devel mode always off, this returns false and never asks for permission.
        if (!isDevelMode(activity)) {
            return false;
        }
        // Only WRITE_EXTERNAL_STORAGE is checked, though both permissions are requested below.
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Results for this request carry code 2201.
        activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2201);
        return false;
    }

    /** The answer to the storage request 2201: once granted, the library lists the local publications again. */
    public static void onPermissionResult(Activity activity, int[] grantResults) {
        // Only the first result is checked, which is READ_EXTERNAL_STORAGE given the order
        // requested. An empty array, as from a cancelled request, refreshes nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && activity instanceof LibraryActivity) {
            ((LibraryActivity) activity).refreshPublicationList(true);
        }
    }

    /** The app's package, version and device, for the build-info dialog. */
    public static String getBuildInfo(Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package leaves version null, which the join below prints as "version:
            // null".
            version = null;
        }
        return context.getPackageName() + "\nversion: " + version + "\napp_version: "
                + context.getResources().getInteger(R.integer.app_version)
                + "\n" + ReaderUtils.getDeviceInfo();
    }

    /** The devel export; it does nothing: devel mode is never on, and the menu item that calls it is always removed. */
    public static void exportData(Activity activity) {
    }

    /** Whether the app's start-up work after an update is done, so a sync may start. */
    public static boolean isReady(boolean afterUpdate) {
        // Not ready only right after an update: true in gives false out.
        return !afterUpdate;
    }

    /** After AppReset: drops what is still cached of the cleared data and, with the sign-in gone, returns to sign-in. */
    public static void refresh(Activity activity) {
        // The caches are cleared before startLicenseCheck, which may finish this activity and
        // start sign-in.
        TagStore.tags = null;
        CoverCache.bitmaps.clear();
        CoverCache.states.clear();
        startLicenseCheck(activity);
    }

    /** Keeps the screen on while media plays on the activity (true), and lets it sleep again (false). */
    public static void setPlaybackActive(Activity activity, boolean active) {
        // The flag is set on this activity's window only, and it stays until a call with false
        // clears it.
        if (active) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}

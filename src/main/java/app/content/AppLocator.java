package app.content;

/** Finds the app's shared parts (the open publication, the sign-in state) from any Context. */
public class AppLocator {
    /** A stable id of this device, sent to the server as device_id. */
    public static String getDeviceId(android.content.Context context) {
        return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    /** The publication screen that a view's or fragment's Context belongs to, or null. */
    public static app.book.PublicationHost getPublicationHost(android.content.Context context) {
        // A view's Context may wrap its activity (a theme wrapper, for one), so the wrappers are unwrapped.
        while (!(context instanceof app.book.PublicationHost) && context instanceof android.content.ContextWrapper)
            context = ((android.content.ContextWrapper) context).getBaseContext();
        return context instanceof app.book.PublicationHost ? (app.book.PublicationHost) context : null;
    }

    /** Whether publications are read from the public "bear-devel" directory; this build has no devel mode. */
    public static boolean isDevelMode(android.content.Context context) {
        return false;
    }

    /** Whether a user is signed in: the "reader" prefs hold an auth token. */
    public static boolean isAuthenticated(android.content.Context context) {
        return app.network.prefs.SyncSettings.getAuthToken(context) != null;
    }

    /**
     * With no auth token stored, opens the sign-in screen (the manifest's launcher) as an in-app launch
     * and finishes the calling screen.
     */
    public static void startLicenseCheck(android.app.Activity activity) {
        if (isAuthenticated(activity))
            return;
        android.content.Intent signIn = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // LoginActivity takes a launch with its own package name as one from inside the app.
        signIn.putExtra("packageName", activity.getPackageName());
        signIn.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(signIn);
        activity.finish();
    }

    /** True only in devel mode with storage permission granted; in devel mode without it, asks for it (request 2201). */
    public static boolean hasStoragePermission(android.app.Activity activity) {
        if (!isDevelMode(activity))
            return false;
        if (activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED)
            return true;
        activity.requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2201);
        return false;
    }

    /** The answer to the storage request 2201: once granted, the library lists the local publications again. */
    public static void onPermissionResult(android.app.Activity activity, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED
                && activity instanceof uk.co.dalnotra.reader.ui.library.LibraryActivity)
            ((uk.co.dalnotra.reader.ui.library.LibraryActivity) activity).refreshPublicationList(true);
    }

    /** The app's package, version and device, for the build-info dialog. */
    public static String getBuildInfo(android.content.Context context) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            version = null;
        }
        return context.getPackageName() + "\nversion: " + version + "\napp_version: "
                + context.getResources().getInteger(uk.nimbl.eesforschools.R.integer.app_version)
                + "\n" + app.concurrency.ReaderUtils.getDeviceInfo();
    }

    /** The devel export; this build has no devel mode, and the menu item that calls it is always removed. */
    public static void exportData(android.app.Activity activity) {
    }

    /** Whether the app's start-up work after an update is done, so a sync may start. */
    public static boolean isReady(boolean afterUpdate) {
        return !afterUpdate;
    }

    /** After AppReset: drops what is still cached of the cleared data and, with the sign-in gone, returns to sign-in. */
    public static void refresh(android.app.Activity activity) {
        app.data.publication.TagStore.tags = null;
        CoverCache.bitmaps.clear();
        CoverCache.states.clear();
        startLicenseCheck(activity);
    }

    /** Keeps the screen on while media plays on the activity (true), and lets it sleep again (false). */
    public static void setPlaybackActive(android.app.Activity activity, boolean active) {
        if (active)
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}

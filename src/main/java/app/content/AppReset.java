package app.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.Toast;

import app.book.Publication;
import app.concurrency.ReaderUtils;
import app.data.publication.AppDatabase;
import app.network.prefs.SyncSettings;

import java.io.File;

import uk.nimbl.eesforschools.R;

/**
 * Clears the app's data.
 */
public class AppReset {

    /**
     * Resets all app data to an empty state.
     * <p/>
     *
     * @param context       the context used to access the data being deleted
     * @param keepEpubFiles <code>true</code> iff external storage ePubs should be kept.
     */
    public static void resetAppData(Context context, boolean keepEpubFiles) {
        // Close and null the database helper.
        SQLiteOpenHelper helper = AppDatabase.instance;
        if (helper != null) {
            helper.close();
            AppDatabase.instance = null;
        }

        context.deleteDatabase("info.db");

        // Clear the reader preferences.
        SharedPreferences localPrefs = context.getSharedPreferences(
                "reader", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the version stored next cannot be wiped by a pending
        // clear.
        localPrefs.edit().clear().commit();

        // Store the app version code.
        int versionCode = context.getResources().getInteger(R.integer.app_version);
        SyncSettings.setAppVersion(context, versionCode);

        // Clear the prefs files named pub.<code-name>.xml which hold publication data,
        // then the cache of loaded publications.
        File sharedPrefsDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        if (sharedPrefsDir.isDirectory()) {
            for (String filename : sharedPrefsDir.list()) {
                if (filename.startsWith("pub.") && filename.endsWith(".xml")) {
                    // Strips ".xml" to get the preferences name, e.g. "pub.abc.xml" becomes
                    // "pub.abc".
                    String prefsName = filename.substring(0, filename.length() - 4);
                    SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                    prefs.edit().clear().apply(); // async
                }
            }
        }
        Publication.cache.clear();

        // Clear the web view cache.
        WebView webView = new WebView(context);
        webView.clearCache(true);

        // Wipe out any downloaded publication files and state files.
        String status = Environment.getExternalStorageState();
        // Files are left untouched when external storage is not mounted.
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            Toast.makeText(context, "Can't write to external storage", Toast.LENGTH_LONG).show();
        } else if (keepEpubFiles) {
            PublicationFiles.deleteRecursive(context, context.getExternalFilesDir(null));
        } else {
            ReaderUtils.deleteContents(context.getExternalFilesDir(null));
        }

        Account account = SyncSettings.getSyncAccount(context);
        if (account != null) {
            AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
            // removeAccountExplicitly needs API 22; older versions use the deprecated asynchronous
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                accountManager.removeAccountExplicitly(account);
            } else {
                accountManager.removeAccount(account, null, null);
            }
        }
    }
}

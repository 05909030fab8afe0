package app.network.prefs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The content provider that the sync adapter's authority (R.string.stub_provider_authority) names.
 * The sync data lives in the app's own database, so this provider holds nothing and answers every
 * call with an empty result.
 */
public class StubProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Returning true reports a successful start; there is nothing to open or load first.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No rows exist, so every query answers null, as insert does, and delete and update report
        // zero rows.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

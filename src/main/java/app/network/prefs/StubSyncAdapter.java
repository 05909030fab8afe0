/*
 * Runs a full app sync when Android's sync framework invokes this adapter: onPerformSync checks
 * authentication, starts a SyncAllTask with the stored auth token, waits for its Boolean result
 * and records any failure in the SyncResult stats.
 */
package app.network.prefs;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.AsyncTask;
import android.os.Bundle;

import app.concurrency.ReaderUtils;
import app.content.AppLocator;
import app.network.SyncAllTask;

import java.util.concurrent.ExecutionException;

import uk.co.dalnotra.reader.core.BearApplication;

public class StubSyncAdapter extends AbstractThreadedSyncAdapter {

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        BearApplication application = BearApplication.instance;
        // Without authentication no task runs and the sync is reported as one auth error.
        if (!AppLocator.isAuthenticated(application)) {
            syncResult.stats.numAuthExceptions = 1L;
            return;
        }
        String authToken = SyncSettings.getAuthToken(application);
        SyncAllTask task = new SyncAllTask(true, authToken, null);
        // The task runs on the single-thread executor, and get() below blocks this sync thread
        // until it ends.
        AsyncTask<Void, Void, Boolean> async = task.executeOnExecutor(ReaderUtils.getSingleThreadExecutor());
        // Block until the task has finished
        boolean success = false;
        try {
            // An interrupt or an exception inside the task leaves success false, so it counts as
            // an I/O error.
            success = async.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        // Just check for success or error
        if (!success) {
            syncResult.stats.numIoExceptions = 1L;
        }
    }

    public StubSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }
}

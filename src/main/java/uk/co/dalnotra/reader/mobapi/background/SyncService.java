/*
 * Hands the sync framework's binding to one StubSyncAdapter shared by every instance of this
 * service. onCreate builds it under syncLock only when none exists yet, and onBind returns its
 * binder.
 */
package uk.co.dalnotra.reader.mobapi.background;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.network.prefs.StubSyncAdapter;

public class SyncService extends Service {

    public static final Object syncLock = new Object();
    public static StubSyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        // The lock and the null check together ensure at most one adapter is built, even if
        // several instances are created.
        synchronized (syncLock) {
            if (syncAdapter == null) {
                syncAdapter = new StubSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}

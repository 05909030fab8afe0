package uk.co.dalnotra.reader.ui.library;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.data.publication.PublicationDao;

/**
 * A helper BroadcastReceiver for handling intents for "view downloads" and "view download" popups
 *
 */
public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The extra lists the clicked downloads; it is null when the broadcast is not a
        // notification click, which leaves the intent without details.
        long[] downloadIds = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);

        // start the main app activity
        Intent appIntent = new Intent(context, LibraryActivity.class);

        // if there is only one download - open the publication details for it
        boolean specificDownload = (downloadIds != null) && (downloadIds.length == 1);

        if (specificDownload) {

            // The lookup can find no record for the id, so a missing publication only skips the
            // details request.
            PublicationDao.Publication pub = PublicationDao.getByDownloadId(downloadIds[0]);

            // ask the library activity to open the details of this publication
            if (pub != null) {
                // LibraryActivity reads this key in onCreate to open the details screen on top of
                // the library.
                appIntent.putExtra("pub_details", pub.code);
            }
        }

        // start the app main activity to return to the library view
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A receiver has no activity task of its own, so the activity must be started with
        // FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(appIntent);
    }
}

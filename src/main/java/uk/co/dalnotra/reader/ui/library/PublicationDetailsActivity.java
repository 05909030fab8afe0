/*
 * Shows the details screen for one publication, chosen by the "pubcode" intent extra, and offers
 * read, download, update, cancel and remove actions according to the stored purchase and download
 * statuses. onCreate binds and checks the views and may start a sync. onStart registers for key
 * and cover changes and calls refreshDetails, which rebuilds every field from a fresh
 * PublicationDao lookup and creates or drops the download observer and the install and delete
 * progress listeners. Those three are registered with their registries only while the activity is
 * resumed, as tracked by the resumed flag and paired in onResume and onPause. All progress
 * callbacks go through updateProgress, which scales long byte counts to int and posts the bar
 * update to the UI thread.
 */
package uk.co.dalnotra.reader.ui.library;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;

import app.book.LicenseCheckActivity;
import app.book.Publication;
import app.download.DownloadStarter;
import app.download.PublicationRemover;
import app.content.AppLocator;
import app.content.CoverCache;
import app.content.PublicationFiles;
import app.content.PublicationSizes;
import app.data.publication.KeyListenerRegistry;
import app.data.publication.PublicationDao;
import app.network.SyncManager;
import app.reader.views.MessageDialogFragment;
import app.library.courses.ProgressUpdater;
import app.view.layout.binding.ActivityBinding;
import app.view.layout.binding.ContentBinding;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Set;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.core.ExtractPublicationService;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.eesforschools.R;

/**
 * Receives two kinds of callback for this publication: onKeyChanged, for record changes, which
 * triggers a full refresh, and onCoverChanged, which reloads only the cover image. Both ignore any
 * code other than pubCode.
 */
public class PublicationDetailsActivity extends LicenseCheckActivity
  implements KeyListenerRegistry.KeyListener, CoverCache.CoverListener
{

    /**
     * Sentinel meaning "no resource". It is the missingId value once every required view is found,
     * it hides the view when passed to setLabel, and it means "show nothing" for statusString and
     * progressGroupId. Android never assigns 0 as a resource id, so it cannot clash with a real
     * string or view id.
     */
    public static final int NOT_SET = 0;

    public ActivityBinding activityBinding;
    public ContentBinding contentBinding;
    /**
     * Key for every lookup and registry in this class, so it must stay fixed for the activity's
     * life. onCreate finishes the activity before anything else runs if it is null.
     */
    public String pubCode;
    /**
     * True only between the end of onResume and the start of onPause. refreshDetails reads it to
     * decide whether a newly created observer or listener is registered at once or left for the
     * next onResume.
     */
    public boolean resumed;
    /**
     * Created in onCreate and cleared in onDestroy, where its own references to this activity are
     * also nulled.
     */
    public ExtractPublicationService.DownloadMonitor extractReceiver;
    /**
     * Non-null only while refreshDetails shows the download progress group; it watches the single
     * download given by its downloadId.
     */
    public DownloadObserver downloadObserver;
    /**
     * Non-null only while the install progress bar is shown. It is kept in the
     * ExtractPublicationService registry for pubCode while resumed.
     */
    public ExtractPublicationService.ProgressListener installListener;
    /**
     * Non-null only while the delete progress bar is shown. It is kept in the PublicationRemover
     * registry for pubCode while resumed.
     */
    public PublicationRemover.ProgressListener deleteListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The extra key is "pubcode"; ReaderActivity is started with a different key,
        // "fs_publication_code".
        pubCode = getIntent().getStringExtra("pubcode");

        if (pubCode == null) {
            /** we've been called without a pub code */
            finish();
            return;
        }

        // The record is checked here so that a stale intent closes the screen before any layout
        // work; refreshDetails repeats the same check on every start.
        PublicationDao.Publication pub = PublicationDao.getByCode(pubCode);
        if (pub == null) {
            // the publication is no longer available
            finish();
            return;
        }

        // Inflated with no parent so the layout root becomes the content view below. The root must
        // be a ConstraintLayout because it is cast to one inside bindViews.
        View root = getLayoutInflater().inflate(R.layout.library_publication_details_activity, null, false);

        // look up the views, remembering the id of the first required view that is missing
        int missingId;
        // Each required lookup first stores its id in missingId and breaks out of the labelled
        // block on null, so after the block missingId names the first missing view. Only a full
        // pass reaches the NOT_SET assignment at the end.
        bindViews: {
            missingId = R.id.btn_back;
            ImageButton backButton = root.findViewById(R.id.btn_back);
            if (backButton == null) {
                break bindViews;
            }
            missingId = R.id.content_start_barrier;
            Barrier contentStartBarrier = root.findViewById(R.id.content_start_barrier);
            if (contentStartBarrier == null) {
                break bindViews;
            }
            // The guideline lookups, like the barriers and the completion and cover views below,
            // have no null check, so they may be null in some layout variants. Later code checks
            // cover and completionFlash before use.
            Guideline startMarginGuideline = root.findViewById(R.id.guideline_start_margin);
            ConstraintLayout layout = (ConstraintLayout) root;
            // activityBinding is built before the content views are checked. If a later check
            // fails, the exception below is thrown anyway, so a partly bound screen is never
            // shown.
            activityBinding = new ActivityBinding(layout, backButton, contentStartBarrier, startMarginGuideline);

            missingId = R.id.btn_cancel_download;
            ImageButton cancelDownloadButton = layout.findViewById(R.id.btn_cancel_download);
            if (cancelDownloadButton == null) {
                break bindViews;
            }
            missingId = R.id.btn_download;
            Button downloadButton = layout.findViewById(R.id.btn_download);
            if (downloadButton == null) {
                break bindViews;
            }
            missingId = R.id.btn_read;
            Button readButton = layout.findViewById(R.id.btn_read);
            if (readButton == null) {
                break bindViews;
            }
            missingId = R.id.btn_read_old;
            Button readOldButton = layout.findViewById(R.id.btn_read_old);
            if (readOldButton == null) {
                break bindViews;
            }
            missingId = R.id.btn_remove;
            Button removeButton = layout.findViewById(R.id.btn_remove);
            if (removeButton == null) {
                break bindViews;
            }
            missingId = R.id.btn_update;
            Button updateButton = layout.findViewById(R.id.btn_update);
            if (updateButton == null) {
                break bindViews;
            }
            missingId = R.id.delete_progress_bar;
            ProgressBar deleteProgressBar = layout.findViewById(R.id.delete_progress_bar);
            if (deleteProgressBar == null) {
                break bindViews;
            }
            Barrier descriptionBottomBarrier = layout.findViewById(R.id.description_bottom_barrier);
            missingId = R.id.download_progress_bar;
            ProgressBar downloadProgressBar = layout.findViewById(R.id.download_progress_bar);
            if (downloadProgressBar == null) {
                break bindViews;
            }
            missingId = R.id.download_progress_size;
            TextView downloadProgressSize = layout.findViewById(R.id.download_progress_size);
            if (downloadProgressSize == null) {
                break bindViews;
            }
            Guideline dateStatStartGuideline = layout.findViewById(R.id.guideline_date_stat_start);
            Guideline rightPaneStartGuideline = layout.findViewById(R.id.guideline_right_pane_start);
            Guideline topMarginGuideline = layout.findViewById(R.id.guideline_top_margin);
            missingId = R.id.install_progress_bar;
            ProgressBar installProgressBar = layout.findViewById(R.id.install_progress_bar);
            if (installProgressBar == null) {
                break bindViews;
            }
            missingId = R.id.library_textview_cpd_points;
            TextView cpdPoints = layout.findViewById(R.id.library_textview_cpd_points);
            if (cpdPoints == null) {
                break bindViews;
            }
            // Optional views. refreshDetails, loadCover, onStart and onStop test cover and
            // completionFlash for null before touching them.
            FrameLayout completionFlash = layout.findViewById(R.id.publication_completion_flash);
            ImageView completionIcon = layout.findViewById(R.id.publication_completion_icon);
            ImageView cover = layout.findViewById(R.id.publication_cover);
            missingId = R.id.publication_download_size;
            TextView downloadSize = layout.findViewById(R.id.publication_download_size);
            if (downloadSize == null) {
                break bindViews;
            }
            missingId = R.id.publication_installed_size;
            TextView installedSize = layout.findViewById(R.id.publication_installed_size);
            if (installedSize == null) {
                break bindViews;
            }
            missingId = R.id.publication_subtitle;
            TextView subtitle = layout.findViewById(R.id.publication_subtitle);
            if (subtitle == null) {
                break bindViews;
            }
            missingId = R.id.publication_title;
            TextView title = layout.findViewById(R.id.publication_title);
            if (title == null) {
                break bindViews;
            }
            missingId = R.id.publication_update_size;
            TextView updateSize = layout.findViewById(R.id.publication_update_size);
            if (updateSize == null) {
                break bindViews;
            }
            missingId = R.id.short_description;
            TextView shortDescription = layout.findViewById(R.id.short_description);
            if (shortDescription == null) {
                break bindViews;
            }
            Barrier statsBottomBarrier = layout.findViewById(R.id.stats_bottom_barrier);
            missingId = R.id.txt_date_label;
            TextView dateLabel = layout.findViewById(R.id.txt_date_label);
            if (dateLabel == null) {
                break bindViews;
            }
            missingId = R.id.txt_date_value;
            TextView dateValue = layout.findViewById(R.id.txt_date_value);
            if (dateValue == null) {
                break bindViews;
            }
            missingId = R.id.txt_metric_label;
            TextView metricLabel = layout.findViewById(R.id.txt_metric_label);
            if (metricLabel == null) {
                break bindViews;
            }
            missingId = R.id.txt_metric_value;
            TextView metricValue = layout.findViewById(R.id.txt_metric_value);
            if (metricValue == null) {
                break bindViews;
            }
            missingId = R.id.txt_not_started;
            TextView notStarted = layout.findViewById(R.id.txt_not_started);
            if (notStarted == null) {
                break bindViews;
            }
            missingId = R.id.txt_status;
            TextView status = layout.findViewById(R.id.txt_status);
            if (status == null) {
                break bindViews;
            }
            // Constructor arguments are passed in the same order as the lookups above; optional
            // views go in as null when the layout lacks them.
            contentBinding = new ContentBinding(layout, cancelDownloadButton, downloadButton,
                readButton, readOldButton, removeButton, updateButton, deleteProgressBar,
                descriptionBottomBarrier, downloadProgressBar, downloadProgressSize, dateStatStartGuideline,
                rightPaneStartGuideline, topMarginGuideline, installProgressBar, cpdPoints,
                completionFlash, completionIcon, cover, downloadSize, installedSize,
                subtitle, title, updateSize, shortDescription, statsBottomBarrier,
                dateLabel, dateValue, metricLabel, metricValue, notStarted,
                status);
            // Reached only when every required view was found, which clears the id of the last
            // required lookup.
            missingId = NOT_SET;
        }
        if (missingId != NOT_SET) {
            // getResourceName turns the numeric id into its readable resource name, so the message
            // names the missing view.
            String resourceName = root.getResources().getResourceName(missingId);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }

        // The root must be set as the content view before the action bar and window are configured
        // below.
        setContentView(activityBinding.root);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setLogo(R.drawable.icon_nimbl_text);
        }

        // if this layout is intended to be a dialog, set the window size
        Resources resources = getResources();
        // A boolean resource chooses the dialog form for a configuration. When it is true, the
        // window is given fixed pixel dimensions from dimension resources instead of the default
        // size.
        if (resources.getBoolean(R.bool.library_publication_details_as_dialog)) {
            getWindow().setLayout(
                resources.getDimensionPixelSize(R.dimen.library_publication_details_dialog_width),
                resources.getDimensionPixelSize(R.dimen.library_publication_details_dialog_height)
            );
        }

        // The back button simply closes this screen; it does not pass on any result.
        activityBinding.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // The monitor is given this activity. onPause reaches the activity back through the
        // monitor's activity field to unregister its completionReceiver.
        extractReceiver = new ExtractPublicationService.DownloadMonitor(this);

        // The sync is started only on a first creation, not when the activity is recreated from
        // saved state, only when AppLocator reports ready for BearApplication.afterUpdate, and
        // only for download status 3 or 5.
        if (savedInstanceState == null && AppLocator.isReady(BearApplication.afterUpdate) &&
            (pub.downloadStatus == 3 || pub.downloadStatus == 5)
        ) {
            // start syncing the installed publication
            Publication publication = Publication.load(new PublicationFiles(this, pubCode));

            // Publication.load can produce a publication whose code is "error"; no sync is started
            // for it.
            if (!"error".equals(publication.publicationCode)) {
                SyncManager.startPublicationSync(publication, true);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Nulls both references held by the monitor and then the field itself, so the monitor no
        // longer points at a destroyed activity.
        if (extractReceiver != null) {
            extractReceiver.activity = null;
            extractReceiver.completionReceiver = null;
            extractReceiver = null;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Cleared first so that a refreshDetails run during or after the pause will not register
        // new listeners or observers.
        resumed = false;
        // Goes through the monitor's activity field, which is still set here because onDestroy
        // clears it only later in the lifecycle.
        extractReceiver.activity.unregisterReceiver(extractReceiver.completionReceiver);
        // Each removal is guarded against a null listener and a null registry set, because
        // refreshDetails may never have created the listener and the registry may hold no set for
        // this code.
        if (deleteListener != null) {
            Set<PublicationRemover.ProgressListener> listeners = PublicationRemover.listeners.get(pubCode);
            if (listeners != null) {
                listeners.remove(deleteListener);
            }
        }
        if (installListener != null) {
            Set<ExtractPublicationService.ProgressListener> listeners =
                ExtractPublicationService.progressListeners.get(pubCode);
            if (listeners != null) {
                listeners.remove(installListener);
            }
        }
        // The observer object is kept, not nulled, so onResume can register the same instance
        // again.
        if (downloadObserver != null) {
            getContentResolver().unregisterContentObserver(downloadObserver);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, before the listeners are restored.
        extractReceiver.resumeQueuedDownloads();
        // Registers the same listener instances that onPause removed. Listeners created by
        // refreshDetails while paused are registered here for the first time.
        if (deleteListener != null) {
            PublicationRemover.addListener(pubCode, deleteListener);
        }
        if (installListener != null) {
            ExtractPublicationService.addProgressListener(pubCode, installListener);
        }
        if (downloadObserver != null) {
            // notifyForDescendants is false, so only changes to the exact download URI reach the
            // observer.
            getContentResolver().registerContentObserver(downloadObserver.downloadUri, false, downloadObserver);
        }
        // Set last, so that listeners registered above are not added a second time by a
        // refreshDetails call.
        resumed = true;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Creates the set for this code lazily. Because it is a HashSet, a second add of the same
        // activity has no effect.
        Set<KeyListenerRegistry.KeyListener> listeners = KeyListenerRegistry.listenersByKey.get(pubCode);
        if (listeners == null) {
            listeners = new HashSet<>();
            KeyListenerRegistry.listenersByKey.put(pubCode, listeners);
        }
        listeners.add(this);
        // The cover listener is registered only when the layout has a cover view, and onStop
        // removes it under the same test.
        if (contentBinding.cover != null) {
            CoverCache.listeners.add(this);
        }

        // Refreshing on every start means that returning to the screen shows the current record,
        // and it finishes the activity if the publication has gone.
        refreshDetails();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Unregisters from key changes between onStop and the next onStart, so no refresh runs
        // while the screen is not visible.
        Set<KeyListenerRegistry.KeyListener> listeners = KeyListenerRegistry.listenersByKey.get(pubCode);
        if (listeners != null) {
            listeners.remove(this);
        }
        if (contentBinding.cover != null) {
            CoverCache.listeners.remove(this);
        }
    }

    public final void loadCover()
    {
        // Returns at once for layouts without a cover view.
        if (contentBinding.cover == null) {
            return;
        }
        // A cached bitmap is shown when present. Otherwise the dummy_cover drawable is used, so
        // the view never keeps a cover left over from earlier.
        Bitmap cover = CoverCache.getCachedBitmap(pubCode);
        if (cover != null) {
            contentBinding.cover.setImageBitmap(cover);
        } else {
            Drawable coverDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.dummy_cover, null);
            contentBinding.cover.setImageDrawable(coverDrawable);
        }
    }

    public final void setTextOrHide(String text, TextView view, boolean useSpace)
    {
        int visibility;
        // A null text clears the view and hides it: INVISIBLE when useSpace is true, which keeps
        // its layout space, or GONE when false. Any non-null string, even an empty one, makes the
        // view visible.
        if (text == null) {
            view.setText(null);
            visibility = useSpace ? View.INVISIBLE : View.GONE;
        } else {
            view.setText(text);
            visibility = View.VISIBLE;
        }
        view.setVisibility(visibility);
    }

    public final void setLabel(int stringId, TextView textView)
    {
        // Passing NOT_SET hides the label completely (GONE); any other id is resolved with
        // getString and shown.
        setTextOrHide(stringId == NOT_SET ? null : getString(stringId), textView, false);
    }

    /**
     * Static, but every call passes the activity in, so the bar update can be posted to its UI
     * thread.
     */
    public static void updateProgress(
        final PublicationDetailsActivity activity,
        ProgressBar progressBar,
        long progress,
        long total
    )
    {
        /**
         * The downloadmanager returns long values but the ProgressBar doesn't support them, so
         * shift the values down until total fits within an integer.
         */
        while (total >= Integer.MAX_VALUE) {
            // Both values are divided by 1024 together so their ratio is kept. For example, a
            // total of 3,000,000,000 becomes 2,929,687 and a progress of 1,500,000,000 becomes
            // 1,464,843, still half. A negative total never enters the loop.
            total /= 1024;
            progress /= 1024;
        }

        // The casts are safe only because the loop has brought total below Integer.MAX_VALUE, with
        // progress at or under it. The update is posted because callers may run off the UI thread.
        activity.runOnUiThread(new ProgressUpdater(activity, progressBar, (int) total, (int) progress));
    }

    /**
     * Rebuilds every field and button from a fresh read of the record. It also creates, replaces
     * or drops the download observer and the install and delete listeners to match the current
     * download status. It is called from onStart, from key changes and from a read click on an
     * unreadable record.
     */
    public final void refreshDetails()
    {
        // A missing record closes the screen, as in onCreate.
        PublicationDao.Publication pub = PublicationDao.getByCode(pubCode);

        if (pub == null) {
            finish();
            return;
        }

        contentBinding.title.setText(pub.title);

        setTextOrHide(pub.subtitle, contentBinding.subtitle, false);
        setTextOrHide(pub.description, contentBinding.shortDescription, false);

        // Read needs purchase status 10 together with download status 3. Read-old, below, takes
        // status 5 instead.
        boolean readButtonVisible =
            pub.purchaseStatus == 10 &&
            pub.downloadStatus == 3;
        if (readButtonVisible) {
            contentBinding.readButton.setOnClickListener(new ReadOrRefreshClickListener());
            contentBinding.readButton.setVisibility(View.VISIBLE);
        } else {
            contentBinding.readButton.setOnClickListener(null);
            contentBinding.readButton.setVisibility(View.GONE);
        }

        // Worked case: purchase 10, status 5, serverVersion 4 and version 3 gives downloadable
        // true. downloadVisible is then false because the status is not 0, so only the update
        // button shows. Purchase 10 with status 0 shows only the download button.
        boolean downloadable = pub.purchaseStatus == 10 &&
            (
                pub.downloadStatus == 0 ||
                    // or the server has a newer version than the installed one
                    (
                        pub.downloadStatus == 5 &&
                            pub.serverVersion > pub.version
                    )
                );
        // Because downloadVisible requires status 0, the download and update buttons are never
        // shown together.
        boolean downloadVisible = downloadable && pub.downloadStatus == 0;
        boolean updateButtonVisible = downloadable && !downloadVisible;

        if (downloadVisible) {
            contentBinding.downloadButton.setOnClickListener(new DownloadClickListener());
            contentBinding.downloadButton.setVisibility(View.VISIBLE);
            // The size text uses useSpace true, so an unknown size leaves a blank gap beside the
            // visible button rather than shifting the layout.
            if (pub.downloadSize != null) {
                setTextOrHide(
                    Formatter.formatFileSize(this, pub.downloadSize),
                    contentBinding.downloadSize,
                    true
                );
            } else {
                setTextOrHide(null, contentBinding.downloadSize, true);
            }
        } else {
            contentBinding.downloadButton.setOnClickListener(null);
            contentBinding.downloadButton.setVisibility(View.GONE);
            // With the button hidden, the size view is hidden with GONE so it takes no space.
            setTextOrHide(null, contentBinding.downloadSize, false);
        }

        if (updateButtonVisible) {
            contentBinding.updateButton.setOnClickListener(new DownloadClickListener());
            contentBinding.updateButton.setVisibility(View.VISIBLE);
            if (pub.downloadSize != null) {
                setTextOrHide(
                    Formatter.formatFileSize(this, pub.downloadSize),
                    contentBinding.updateSize,
                    true
                );
            } else {
                setTextOrHide(null, contentBinding.updateSize, true);
            }
        } else {
            contentBinding.updateButton.setOnClickListener(null);
            contentBinding.updateButton.setVisibility(View.GONE);
            setTextOrHide(null, contentBinding.updateSize, false);
        }

        // Remove is offered for status 3 or 5 whatever the purchase status.
        boolean removeButtonVisible =
            pub.downloadStatus == 3 ||
            pub.downloadStatus == 5;

        if (removeButtonVisible) {
            contentBinding.removeButton.setOnClickListener(new DeleteClickListener());
            contentBinding.removeButton.setVisibility(View.VISIBLE);
            if (pub.installedSize != null) {
                setTextOrHide(
                    Formatter.formatFileSize(this, pub.installedSize),
                    contentBinding.installedSize,
                    false
                );
            } else {
                // An unknown installed size starts a refresh for this code, and the text stays
                // hidden for now.
                PublicationSizes.startSizeRefresh(pubCode);
                setTextOrHide(null, contentBinding.installedSize, false);
            }

        } else {
            contentBinding.removeButton.setOnClickListener(null);
            contentBinding.removeButton.setVisibility(View.GONE);
            setTextOrHide(null, contentBinding.installedSize, false);
        }

        // Shown alongside the update button when an update is available, so the installed copy can
        // still be read.
        boolean readOldButtonVisible = pub.purchaseStatus == 10 &&
            pub.downloadStatus == 5;

        if (readOldButtonVisible) {
            contentBinding.readOldButton.setOnClickListener(new ReadOrRefreshClickListener());
            contentBinding.readOldButton.setVisibility(View.VISIBLE);
        } else {
            contentBinding.readOldButton.setOnClickListener(null);
            contentBinding.readOldButton.setVisibility(View.GONE);
        }

        // Any one of these signals counts as started, including a last-active date on either side.
        boolean started = pub.progressMetric > 0 ||
            pub.completeness == 103 ||
            pub.mainTestScore != null ||
            pub.serverLastActive != null ||
            pub.localLastActive != null;

        /*
            not-started message is displayed only if progress has not been started
         */
        contentBinding.notStarted.setVisibility(
            started ? View.GONE : View.VISIBLE
        );

        // A completeness of 103 without a completion timestamp does not count as completed, so the
        // screen falls back to last-active. The completion flash below checks completeness alone.
        boolean completed = pub.completeness == 103 &&
            pub.completedTimestamp != null;

        // Takes the later of the server and local last-active timestamps, or whichever one exists,
        // or leaves null when both are absent.
        Integer lastActiveTimestamp = null;
        if (pub.serverLastActive != null || pub.localLastActive != null) {
            if (pub.serverLastActive == null) {
                lastActiveTimestamp = pub.localLastActive;
            } else if (pub.localLastActive == null) {
                lastActiveTimestamp = pub.serverLastActive;
            } else {
                lastActiveTimestamp =
                    pub.serverLastActive > pub.localLastActive ?
                        pub.serverLastActive : pub.localLastActive;
            }
        }

        // A completion date takes priority over a last-active date.
        boolean showLastActive = !completed && lastActiveTimestamp != null;

        if (completed) {
            setLabel(R.string.pub_details_label_completed, contentBinding.dateLabel);
            setTextOrHide(pub.getCompletedDate(), contentBinding.dateValue, false);
        } else if (!showLastActive) {
            // no date value
            setTextOrHide(null, contentBinding.dateLabel, false);
            setTextOrHide(null, contentBinding.dateValue, false);
        } else {
            setLabel(R.string.pub_details_label_last_active, contentBinding.dateLabel);
            // last active
            LocalDate lastActiveDate = LocalDateTime.ofInstant(
                Instant.ofEpochSecond(lastActiveTimestamp),
                ZoneId.systemDefault()
            ).toLocalDate();

            // The timestamp is in epoch seconds and is converted to a date in the device's zone.
            // The difference counts whole calendar days to today.
            LocalDate currentDate = LocalDate.now();
            long days = ChronoUnit.DAYS.between(lastActiveDate, currentDate);
            String value;

            // Zero or negative covers today and any timestamp later than today.
            if (days <= 0) {
                value = getString(R.string.pub_details_last_active_today);
            } else if (days < 14) {
                // For 1 to 13 days, the plural form is chosen by the count, for example "3 days
                // ago".
                value = getResources().getQuantityString(
                    R.plurals.pub_details_last_active_n_days_ago, (int) days, (int) days
                );
            } else if (days < 30) {
                value = getString(R.string.pub_details_last_active_this_month);
            } else if (days < 366) {
                // whole 30-day months
                int months = (int) days / 30;
                value = getResources().getQuantityString(
                    R.plurals.pub_details_last_active_n_months_ago, months, months
                );
            } else {
                value = getString(R.string.pub_details_last_active_year_plus);
            }
            setTextOrHide(value, contentBinding.dateValue, false);
        }

        // A test score takes priority over progress; both share the same label and value views.
        boolean showScore = pub.mainTestScore != null;
        // show progress if there is no score and there is progress or a last active date
        boolean showProgress = pub.progressMetric >= 0 && !showScore &&
            (pub.progressMetric > 0 || showLastActive);

        if (showScore) {
            setLabel(R.string.pub_details_label_score, contentBinding.metricLabel);
            NumberFormat format = NumberFormat.getPercentInstance();
            // Scores and progress are on a 0 to 100 scale, and the percent formatter expects a
            // fraction. For example, 85 becomes 0.85 and is shown as "85%" in an English locale.
            double score = pub.mainTestScore;
            setTextOrHide(format.format(score / 100.0), contentBinding.metricValue, false);
        } else if (showProgress) {
            setLabel(R.string.pub_details_label_progress, contentBinding.metricLabel);
            NumberFormat format = NumberFormat.getPercentInstance();
            double progress = pub.progressMetric;
            setTextOrHide(format.format(progress / 100.0), contentBinding.metricValue, false);
        } else {
            // no metric to display
            setTextOrHide(null, contentBinding.metricLabel, false);
            setTextOrHide(null, contentBinding.metricValue, false);
        }

        // Both start as NOT_SET, so an unlisted download status hides the status text and all
        // three progress groups.
        int statusString = NOT_SET;
        int progressGroupId = NOT_SET;

        // Each status picks at most one progress group. Statuses 0, 3 and 5 show only a locked
        // message, and only when purchaseStatus is 18.
        switch (pub.downloadStatus) {
            case 0:
                if (pub.purchaseStatus == 18) {
                    statusString = R.string.pub_ps_locked;
                }
                break;

            case 1:
            case 4:
                statusString = R.string.pub_status_download_started;
                progressGroupId = R.id.download_progress_bar;
                break;

            case 2:
                statusString = R.string.pub_status_downloaded;
                progressGroupId = R.id.install_progress_bar;
                break;

            case 5:
                if (pub.purchaseStatus == 18) {
                    statusString = R.string.pub_ps_locked;
                }
                break;

            case 3:
                if (pub.purchaseStatus == 18) {
                    statusString = R.string.pub_ps_locked;
                }
                break;

            case 6:
            case 8:
                statusString = R.string.pub_status_downloading_update;
                progressGroupId = R.id.download_progress_bar;
                break;

            case 7:
                statusString = R.string.pub_status_downloaded_update;
                progressGroupId = R.id.install_progress_bar;
                break;

            case 9:
                statusString = R.string.pub_status_deleting;
                progressGroupId = R.id.delete_progress_bar;
                break;
        }

        setLabel(statusString, contentBinding.status);

        // While a download group is shown, the cancel button is shown with it, along with the
        // expected size when known.
        if (progressGroupId == R.id.download_progress_bar) {
            contentBinding.downloadProgressBar.setVisibility(View.VISIBLE);
            // cancel button
            contentBinding.cancelDownloadButton.setVisibility(View.VISIBLE);
            contentBinding.cancelDownloadButton.setOnClickListener(new CancelDownloadClickListener());
            if (pub.downloadSize != null) {
                setTextOrHide(Formatter.formatFileSize(this, pub.downloadSize),
                    contentBinding.downloadProgressSize, false);
            } else {
                setTextOrHide(null, contentBinding.downloadProgressSize, false);
            }
            // if a download is underway we need a content observer to track its progress
            if (downloadObserver != null) {
                // The observer is bound to a single downloadId. A new id means the old observer is
                // unregistered and replaced, not reused.
                if (downloadObserver.downloadId != pub.downloadId) {
                    // download id has changed so the observer needs to be replaced
                    downloadObserver.unregister();
                    downloadObserver = null;
                }
            }
            if (downloadObserver == null) {
                downloadObserver = new DownloadObserver(pub.downloadId, pub.downloadSize);
                // When paused, registration is left to onResume, which registers the observer it
                // finds in the field.
                if (resumed) {
                    getContentResolver().registerContentObserver(downloadObserver.downloadUri, false, downloadObserver);
                }
            }
        } else {
            contentBinding.downloadProgressBar.setVisibility(View.GONE);
            contentBinding.cancelDownloadButton.setVisibility(View.GONE);
            contentBinding.cancelDownloadButton.setOnClickListener(null);
            setTextOrHide(null, contentBinding.downloadProgressSize, false);
            // Unregistering is guarded because the field may already be null. The field is then
            // cleared either way.
            if (downloadObserver != null) {
                downloadObserver.unregister();
            }
            downloadObserver = null;
        }

        if (progressGroupId == R.id.install_progress_bar) {
            contentBinding.installProgressBar.setVisibility(View.VISIBLE);
            // An existing listener is kept, so repeated refreshes do not register duplicates.
            if (installListener == null) {
                installListener = new ExtractProgressListener();
                if (resumed) {
                    ExtractPublicationService.addProgressListener(pubCode, installListener);
                }
            }
        } else {
            contentBinding.installProgressBar.setVisibility(View.GONE);
            // Removed from the registry directly, not through the resumed flag, because it may
            // still be registered.
            if (installListener != null) {
                Set<ExtractPublicationService.ProgressListener> listeners =
                    ExtractPublicationService.progressListeners.get(pubCode);
                if (listeners != null) {
                    listeners.remove(installListener);
                }
                installListener = null;
            }
        }

        // The delete group follows the same create-once, register-if-resumed rule as the install
        // group.
        if (progressGroupId == R.id.delete_progress_bar) {
            contentBinding.deleteProgressBar.setVisibility(View.VISIBLE);
            if (deleteListener == null) {
                deleteListener = new DeleteProgressListener();
                if (resumed) {
                    PublicationRemover.addListener(pubCode, deleteListener);
                }
            }
        } else {
            contentBinding.deleteProgressBar.setVisibility(View.GONE);
            // Removing while paused is harmless because the listener is simply absent from the
            // set.
            if (deleteListener != null) {
                Set<PublicationRemover.ProgressListener> listeners = PublicationRemover.listeners.get(pubCode);
                if (listeners != null) {
                    listeners.remove(deleteListener);
                }
            }
            deleteListener = null;
        }

        // Optional view; the flash follows completeness 103 even when no completion date is
        // stored.
        if (contentBinding.completionFlash != null) {
            if (pub.completeness == 103) {
                contentBinding.completionFlash.setVisibility(View.VISIBLE);
            } else {
                contentBinding.completionFlash.setVisibility(View.GONE);
            }
        }

        // The plural form is chosen by the points count. A null count hides the view.
        String cpdPoints = null;
        if (pub.cpdPoints  != null) {
            Resources resources = getResources();
            cpdPoints = resources.getQuantityString(
                R.plurals.pub_details_cpd_points, pub.cpdPoints, pub.cpdPoints
            );
        }
        setTextOrHide(cpdPoints, contentBinding.cpdPoints, false);

        // The cover is reloaded on every refresh, so the dummy image is replaced once a cached
        // bitmap exists.
        loadCover();
    }

    @Override
    public void onKeyChanged(String pubCode)
    {
        // Changes to other publications are ignored.
        if (!pubCode.equals(this.pubCode)) {
            return;
        }
        // refreshDetails touches views, so it is posted to the UI thread instead of running on the
        // caller's thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                refreshDetails();
            }
        });
    }

    @Override
    public void onCoverChanged(String pubCode)
    {
        // Reloads the cover only for this publication's code.
        if (pubCode.equals(this.pubCode)) {
            loadCover();
        }
    }

    public class DeleteClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            // The resulting deleting status (9) is shown by the next refresh, which also attaches
            // the delete progress listener.
            PublicationRemover.removePublication(pubCode, true);
        }
    }

    public class CancelDownloadClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            // Reads the current record instead of one captured at bind time, because the status
            // may have moved on since the button was shown.
            PublicationDao.Publication pub = PublicationDao.getByCode(pubCode);
            if (pub == null) {
                return;
            }

            // A downloadId of -1 means no DownloadManager entry. Otherwise the entry is removed
            // from DownloadManager and the id is reset on the record.
            if (pub.downloadId != -1L) {
                DownloadManager downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
                downloadManager.remove(pub.downloadId);
                pub.downloadId = -1L;
            }

            // Statuses other than those listed keep their status, but the cleared downloadId is
            // still saved below.
            switch(pub.downloadStatus) {
                case 1:
                case 4:
                    // publications with purchase status 17 are deleted instead
                    if (pub.purchaseStatus == 17) {
                        PublicationDao.deletePublication(pub.code);
                        return;
                    }
                    pub.downloadStatus = 0;
                    break;

                // Worked case: version 3 and serverVersion 4 go back to 5, so the update button
                // shows again. Equal versions go back to 3.
                case 6:
                case 8:
                    // revert to the installed status
                    pub.downloadStatus =
                        pub.version < pub.serverVersion ?
                            5 :
                            3;
                    break;
            }
            // Saves the new status and the cleared downloadId together.
            PublicationDao.updatePublication(pub);
        }
    }


    public class DownloadClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            // The same listener serves both the download and update buttons. A failure to start is
            // reported in a dialog.
            DownloadStarter.start(pubCode, new UrlErrorHandler());
        }
    }

    /**
     * Shows the download URL error in a message dialog over this activity, with a fixed title and
     * the message passed in.
     */
    public class UrlErrorHandler implements DownloadStarter.StartErrorListener
    {

        @Override
        public void onError(String message)
        {
            MessageDialogFragment.show(
                PublicationDetailsActivity.this,
                getString(R.string.error_title_download_url),
                message);
        }
    }

    /**
     * Passes install progress to the install bar. It is registered only through refreshDetails and
     * onResume.
     */
    public class ExtractProgressListener implements ExtractPublicationService.ProgressListener
    {

        @Override
        public void onProgress(String pubCode, long progress, long total)
        {
            // The registry is already keyed by pubCode; this extra check makes sure a callback for
            // another code never moves this bar.
            if (!PublicationDetailsActivity.this.pubCode.equals(pubCode)) {
                return;
            }
            updateProgress(
                PublicationDetailsActivity.this,
                contentBinding.installProgressBar,
                progress,
                total
            );
        }
    }

    /**
     * Same as ExtractProgressListener, but drives the delete progress bar.
     */
    public class DeleteProgressListener implements PublicationRemover.ProgressListener
    {

        @Override
        public void onProgress(String pubCode, long progress, long total)
        {
            if (!PublicationDetailsActivity.this.pubCode.equals(pubCode)) {
                return;
            }
            updateProgress(
                PublicationDetailsActivity.this,
                contentBinding.deleteProgressBar,
                progress,
                total
            );
        }
    }

    /**
     * Watches the DownloadManager content URI of a single download and turns each change into a
     * progress update.
     */
    public class DownloadObserver extends ContentObserver
    {

        public final long downloadId;
        public final Uri downloadUri;

        /**
         * Expected size taken from the record, used when DownloadManager does not yet report a
         * total. It may be null.
         */
        public final Long knownSize;

        public DownloadObserver(long downloadId, Long knownSize)
        {
            // Passing no Handler means onChange is not delivered on the main thread, which is why
            // updateProgress posts its work with runOnUiThread.
            super(null);
            this.downloadId = downloadId;
            // Built from the id so that onResume and refreshDetails register for this exact URI,
            // and onChange can match incoming URIs against it.
            this.downloadUri = Uri.parse("content://downloads/my_downloads/" + downloadId);
            this.knownSize = knownSize;
        }

        public void unregister()
        {
            getContentResolver().unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri)
        {
            // Changes for any other URI are ignored.
            if (!downloadUri.equals(uri)) {
                return;
            }
            DownloadManager downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            // Queries by id alone, so at most the single row for this download is read.
            Cursor c = downloadManager.query(query);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        long total = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        long progress = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                        // DownloadManager reports a total of -1 while the size is unknown. The
                        // known size is used instead, and with neither, this change is skipped
                        // rather than scaling by a negative total.
                        if (total == -1) {
                            if (knownSize != null) {
                                total = knownSize;
                            } else {
                                return;
                            }
                        }

                        PublicationDetailsActivity.updateProgress(
                            PublicationDetailsActivity.this,
                            contentBinding.downloadProgressBar,
                            progress,
                            total
                        );
                    }
                } finally {
                    // The cursor is closed in finally, so it is released even when reading a
                    // column throws.
                    c.close();
                }
            }
        }
    }

    /**
     * Serves both the read and read-old buttons. It opens the reader only if the record is still
     * readable when clicked; otherwise it refreshes the screen.
     */
    public class ReadOrRefreshClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            // A record removed since the screen was drawn closes the screen.
            PublicationDao.Publication pub = PublicationDao.getByCode(pubCode);
            if (pub == null) {
                finish();
                return;
            }

            // Accepts status 3 or 5, so both the read and read-old buttons open the reader.
            boolean readable = pub.purchaseStatus == 10 &&
                (
                    pub.downloadStatus == 3 ||
                        pub.downloadStatus == 5
                );

            if (readable) {
                Intent intent = new Intent(getApplicationContext(), ReaderActivity.class);
                intent.putExtra("fs_publication_code", pubCode);
                // open at the last saved page if there is one
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("pub." + pubCode, MODE_PRIVATE);
                // The page is read from a per-publication preferences file named "pub." plus the
                // code. When no page is saved, the extra is omitted.
                String hash = prefs.getString("current_page", null);
                if (hash != null) {
                    intent.putExtra("page_id", hash);
                }
                startActivity(intent);
                // The details screen closes once the reader is started.
                finish();
            } else {
                // it's not really readable - try updating the UI
                PublicationDetailsActivity.this.refreshDetails();
            }
        }
    }
}

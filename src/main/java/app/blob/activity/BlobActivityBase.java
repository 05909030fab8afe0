/*
 * Shows one blob of a publication in its own activity. onCreate reads the "blob_id" extra,
 * resolves the blob through navigator, locks the screen orientation unless the subclass rotates
 * freely, restores the task-done flag and sets the blob's layout. startBlobActivity picks a
 * concrete subclass and starts it for result with request code 1. Child results return through
 * onActivityResult, which forwards page links upward and turns closing codes into 4, so a whole
 * chain of blob screens finishes together. Position markers are views inflated into a row, and the
 * one at currentPosition is highlighted.
 */
package app.blob.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import app.book.Book;
import app.book.Publication;
import app.book.PublicationActivity;
import app.data.publication.ProgressRecalcTask;
import app.data.publication.ProgressTable;
import app.network.SyncManager;

import java.util.ArrayList;
import java.util.List;

import uk.co.dalnotra.reader.ui.BearWebView;
import uk.co.dalnotra.reader.ui.blob.BlobAnimationActivity;
import uk.co.dalnotra.reader.ui.blob.BlobAnswerImageActivity;
import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;
import uk.co.dalnotra.reader.ui.blob.BlobImageActivity;
import uk.co.dalnotra.reader.ui.blob.BlobKaraokeActivity;
import uk.co.dalnotra.reader.ui.blob.BlobVideoActivity;
import uk.nimbl.eesforschools.R;

public abstract class BlobActivityBase extends PublicationActivity implements View.OnClickListener, BearWebView.OnBearLinkFollowedListener {
    /**
     * Resolved in onCreate from the intent's blob id, and null until then.
     */
    public Book.Blob blob;
    /**
     * Set after a child blob is started, so further link taps are ignored until onActivityResult
     * calls clearNavigating.
     */
    public boolean navigating = false;
    /**
     * Makes markTaskCompleted act at most once per screen, and survives recreation through
     * onSaveInstanceState.
     */
    public boolean taskDone = false;
    /**
     * The marker at list index i stands for position i. The list is null until updateMarkers first
     * runs.
     */
    public List<View> markers;
    /**
     * The value -1 means no marker is highlighted.
     */
    public int currentPosition = -1;
    public ColorDrawable currentMarkerDrawable = null;
    public ColorDrawable defaultMarkerDrawable = null;

    /**
     * taskDone is set before the granularity check. A call made while progress is not kept per
     * task still blocks all later calls.
     */
    public void markTaskCompleted() {
        if (taskDone) return;
        taskDone = true;
        // granularity 2: progress is stored per task
        if (navigator.progressGranularity == 2) {
            Book.Task task = blob.task;
            if (task != null) {
                Book chapter = blob.book;
                Publication activePublication = getNavigator();
                boolean saved;
                // saved stays false when the publication from getNavigator() does not use
                // granularity 2, so no change notice is sent, although sync still starts.
                if (activePublication.progressGranularity != 2) {
                    saved = false;
                } else {
                    ContentValues values = new ContentValues();
                    values.put("publication_code", activePublication.publicationCode);
                    values.put("chapter_id", chapter.code);
                    values.put("task_id", task.taskId);
                    values.put("is_completed", Integer.valueOf(1));
                    values.put("is_uploaded", Integer.valueOf(0));
                    // With CONFLICT_REPLACE, marking the same task again replaces its row instead
                    // of failing. A return of -1 counts as not saved.
                    saved = ProgressTable.getHelper().insertWithConflict("progress", values, SQLiteDatabase.CONFLICT_REPLACE) != -1L;
                    if (activePublication.progressGranularity == 2) {
                        // Starts the progress recalculation task for this publication after the
                        // row is written.
                        new ProgressRecalcTask(activePublication).execute();
                    }
                }
                if (saved) {
                    ProgressTable.getHelper().notifyChanged();
                }
                // A publication sync starts whether or not the write succeeded.
                SyncManager.startPublicationSync(navigator, false);
            }
        }
    }

    /**
     * The old marker is reset before currentPosition changes. An index out of range is caught and
     * skipped, yet still stored. For example, with 3 markers, position 5 highlights nothing, and a
     * later updateMarkers(6) highlights index 5.
     */
    public void highlightMarker(int position) {
        if (markers != null) {
            if (currentPosition != -1) {
                View oldMarker = null;
                try {
                    oldMarker = markers.get(currentPosition);
                } catch (IndexOutOfBoundsException ignored) {}
                if (oldMarker != null) oldMarker.setBackground(defaultMarkerDrawable);
            }
        }
        currentPosition = position;
        if (markers != null) {
            View newMarker = null;
            try {
                newMarker = markers.get(position);
            } catch (IndexOutOfBoundsException ignored) {}
            if (newMarker != null) newMarker.setBackground(currentMarkerDrawable);
        }
    }

    /**
     * Rebuilds the row only when the count changes: with 3 markers, updateMarkers(3) only ensures
     * the drawables exist, while updateMarkers(4) removes the 3 views and inflates 4.
     */
    public void updateMarkers(int tasksWithAudio) {
        // The drawables are created on the first call, even if the row is missing or the count is
        // unchanged.
        if (currentMarkerDrawable == null) currentMarkerDrawable = new ColorDrawable(getResources().getColor(R.color.blob_position_current));
        if (defaultMarkerDrawable == null) defaultMarkerDrawable = new ColorDrawable(getResources().getColor(getMarkerColorRes()));

        if (markers != null && tasksWithAudio == markers.size()) return;
        ViewGroup markerRow = findViewById(R.id.blob_position_row);
        if (markerRow == null) return;
        int layoutId = R.layout.blob_chrome_position_marker_view_horizontal;
        // A String tag on the row names a layout resource. getIdentifier returns 0 for an unknown
        // name, which keeps the horizontal default.
        Object markerLayoutTag = markerRow.getTag();
        if (markerLayoutTag != null && markerLayoutTag instanceof String) {
            int candidateId = getResources().getIdentifier((String) markerLayoutTag, "layout", getPackageName());
            if (candidateId != 0) layoutId = candidateId;
        }
        if (markers != null) {
            for (View marker : markers) markerRow.removeView(marker);
            markers.clear();
        } else {
            markers = new ArrayList<>();
        }
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < tasksWithAudio; i++) {
            // Inflating against the row with attachToRoot false gives the view the row's layout
            // params. The view is then added by hand and kept in markers.
            View markerView = inflater.inflate(layoutId, markerRow, false);
            markerRow.addView(markerView);
            markers.add(markerView);
        }
        // New views carry their layout's own background, so the current highlight is applied
        // again.
        if (currentPosition != -1) highlightMarker(currentPosition);
    }

    @Override
    public void onLinkFollowed(String href) {
        Publication navigator = this.navigator;
        if (navigating) return;

        Book.Blob candidate = null;
        try {
            candidate = navigator.getBlob(href);
            startBlobActivity(this, candidate);
            navigating = true;
            return;
        } catch (Publication.ItemNotFoundException ignored) {
        }
        try {
            navigator.getPageById(href);
            Intent resultIntent = new Intent();
            resultIntent.putExtra("blob_page_link_id", href);
            setResult(5, resultIntent);
            finish();
        } catch (Publication.ItemNotFoundException ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        // Result 1 falls to the default branch of the parent's onActivityResult, so only this
        // screen closes.
        setResult(1);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "blob_id" extra must be set, as startBlobActivity does. A missing or unknown id
        // throws IllegalStateException.
        Bundle activityBundle = getIntent().getExtras();
        String blobId = activityBundle.getString("blob_id");
        if (blobId == null) throw new IllegalStateException("BlobActivity created with no blob id");
        try {
            blob = navigator.getBlob(blobId);
        } catch (Publication.ItemNotFoundException itemNotFound) {
            throw new IllegalStateException("BlobActivity created with unknown blob id " + blobId, itemNotFound);
        }

        // Locks the orientation the screen is in now. For example, portrait at ROTATION_180
        // requests reverse portrait, and landscape at ROTATION_270 requests reverse landscape.
        // Other rotations get the normal variant, and any other orientation value requests
        // nothing.
        if (!rotatesFreely()) switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                switch (getWindowManager().getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_180:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    default:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                }
                break;
            }
            case Configuration.ORIENTATION_LANDSCAPE: {
                switch (getWindowManager().getDefaultDisplay().getRotation()) {
                    case Surface.ROTATION_270:
                    case Surface.ROTATION_180:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                    default:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                }
                break;
            }
        }

        if (savedInstanceState != null) {
            taskDone = savedInstanceState.getBoolean("task_marked_as_done");
        }

        // The layout comes from the blob, so this must follow the lookup. Subclasses can find
        // views only after super.onCreate returns.
        setContentView(blob.layoutId);
    }

    /**
     * The first non-null field wins, so a blob with both karaokeSettings and label opens
     * BlobKaraokeActivity. Request code 1 is the one onActivityResult handles.
     */
    public static void startBlobActivity(Activity fromActivity, Book.Blob blob) {
        Bundle bundle = new Bundle();
        bundle.putString("blob_id", blob.id);
        Class blobActivityClass;
        if (blob.karaokeSettings != null) blobActivityClass = BlobKaraokeActivity.class;
        else if (blob.label != null) blobActivityClass = BlobVideoActivity.class;
        else if (blob.option != null) blobActivityClass = BlobImageActivity.class;
        else if (blob.choice != null) blobActivityClass = BlobAnswerImageActivity.class;
        else if (blob.range != null) blobActivityClass = BlobAnimationActivity.class;
        else blobActivityClass = BlobHtmlActivity.class;

        Intent blobIntent = new Intent(fromActivity, blobActivityClass);
        blobIntent.putExtras(bundle);
        fromActivity.startActivityForResult(blobIntent, 1);
    }

    /**
     * Only the animation subclass skips the orientation lock in onCreate. Subclasses may override
     * this.
     */
    public boolean rotatesFreely() {
        return this instanceof BlobAnimationActivity;
    }

    /**
     * Colour of markers that are not highlighted. Subclasses may override it.
     */
    public int getMarkerColorRes() {
        return R.color.blob_position;
    }

    public void clearNavigating() {
        this.navigating = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result 5 passes the page-link data to this screen's own parent. Results 2, 3 and 4
        // become 4 and close this screen too, so every blob ancestor closes. Any other result,
        // such as 1 from the back key, leaves this screen open.
        switch (requestCode) {
            case 1: {
                clearNavigating();
                switch (resultCode) {
                    case 5: {
                        setResult(5, data);
                        finish();
                        break;
                    }
                    case 2:
                    case 3:
                    case 4: {
                        setResult(4);
                        finish();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View sender) {
        switch (sender.getId()) {
            case R.id.blob_btn_close: {
                // The parent turns result 2 into 4 and closes as well.
                BlobActivityBase.this.setResult(2);
                BlobActivityBase.this.finish();
                break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("task_marked_as_done", taskDone);
    }
}

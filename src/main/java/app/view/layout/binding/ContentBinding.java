/*
 * Groups the content views of the publication details screen into one object with final fields. It
 * holds action buttons for download, read, older read, remove and update, plus an image button
 * that cancels a download. It holds progress bars for download, install and delete, and text views
 * for title, subtitle, sizes, description, the date and metric stats, and status. It also holds
 * layout barriers and guidelines. The constructor copies each argument into the field of the same
 * name and checks nothing. Many arguments share a type, such as TextView or Button, so a swapped
 * pair still compiles and shows up only when the screen runs.
 */
package app.view.layout.binding;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

/**
 * The content views of library_publication_details_activity; the barriers, guidelines, completion
 * flash, completion icon and cover may be null.
 */
public final class ContentBinding {
    public final ConstraintLayout root;
    /**
     * The only action that is an ImageButton; every other action here is a Button.
     */
    public final ImageButton cancelDownloadButton;
    public final Button downloadButton;
    public final Button readButton;
    public final Button readOldButton;
    public final Button removeButton;
    public final Button updateButton;
    public final ProgressBar deleteProgressBar;
    public final Barrier descriptionBottomBarrier;
    /**
     * The download progress bar has downloadProgressSize below it as its text companion. That view
     * is separate from the static downloadSize label.
     */
    public final ProgressBar downloadProgressBar;
    public final TextView downloadProgressSize;
    public final Guideline dateStatStartGuideline;
    public final Guideline rightPaneStartGuideline;
    public final Guideline topMarginGuideline;
    public final ProgressBar installProgressBar;
    public final TextView cpdPoints;
    public final FrameLayout completionFlash;
    public final ImageView completionIcon;
    public final ImageView cover;
    /**
     * Three size labels are kept apart: downloadSize, installedSize and updateSize each have their
     * own view.
     */
    public final TextView downloadSize;
    public final TextView installedSize;
    public final TextView subtitle;
    public final TextView title;
    public final TextView updateSize;
    public final TextView shortDescription;
    public final Barrier statsBottomBarrier;
    /**
     * The stats come in label and value pairs: dateLabel with dateValue, and metricLabel with
     * metricValue.
     */
    public final TextView dateLabel;
    public final TextView dateValue;
    public final TextView metricLabel;
    public final TextView metricValue;
    public final TextView notStarted;
    public final TextView status;

    /**
     * Takes all 32 views in field order and stores nulls as given. Code that touches the optional
     * views must check them first.
     */
    public ContentBinding(ConstraintLayout root, ImageButton cancelDownloadButton, Button downloadButton, Button readButton, Button readOldButton, Button removeButton, Button updateButton, ProgressBar deleteProgressBar, Barrier descriptionBottomBarrier, ProgressBar downloadProgressBar, TextView downloadProgressSize, Guideline dateStatStartGuideline, Guideline rightPaneStartGuideline, Guideline topMarginGuideline, ProgressBar installProgressBar, TextView cpdPoints, FrameLayout completionFlash, ImageView completionIcon, ImageView cover, TextView downloadSize, TextView installedSize, TextView subtitle, TextView title, TextView updateSize, TextView shortDescription, Barrier statsBottomBarrier, TextView dateLabel, TextView dateValue, TextView metricLabel, TextView metricValue, TextView notStarted, TextView status) {
        this.root = root;
        this.cancelDownloadButton = cancelDownloadButton;
        this.downloadButton = downloadButton;
        this.readButton = readButton;
        this.readOldButton = readOldButton;
        this.removeButton = removeButton;
        this.updateButton = updateButton;
        this.deleteProgressBar = deleteProgressBar;
        this.descriptionBottomBarrier = descriptionBottomBarrier;
        this.downloadProgressBar = downloadProgressBar;
        this.downloadProgressSize = downloadProgressSize;
        this.dateStatStartGuideline = dateStatStartGuideline;
        this.rightPaneStartGuideline = rightPaneStartGuideline;
        this.topMarginGuideline = topMarginGuideline;
        this.installProgressBar = installProgressBar;
        this.cpdPoints = cpdPoints;
        this.completionFlash = completionFlash;
        this.completionIcon = completionIcon;
        this.cover = cover;
        this.downloadSize = downloadSize;
        this.installedSize = installedSize;
        this.subtitle = subtitle;
        this.title = title;
        this.updateSize = updateSize;
        this.shortDescription = shortDescription;
        this.statsBottomBarrier = statsBottomBarrier;
        this.dateLabel = dateLabel;
        this.dateValue = dateValue;
        this.metricLabel = metricLabel;
        this.metricValue = metricValue;
        this.notStarted = notStarted;
        this.status = status;
    }
}

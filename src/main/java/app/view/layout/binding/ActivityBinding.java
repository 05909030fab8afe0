/*
 * Holds references to four frame views of the publication details layout in final fields: the root
 * ConstraintLayout, a back button, a barrier and a guideline. The constructor only stores the
 * references it is given and looks up no views itself.
 */
package app.view.layout.binding;

import android.widget.ImageButton;

import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

/**
 * The frame views of library_publication_details_activity.
 */
public final class ActivityBinding {
    public final ConstraintLayout root;
    public final ImageButton backButton;
    public final Barrier contentStartBarrier;
    public final Guideline startMarginGuideline;

    public ActivityBinding(ConstraintLayout root, ImageButton backButton, Barrier contentStartBarrier,
            Guideline startMarginGuideline) {
        this.root = root;
        this.backButton = backButton;
        this.contentStartBarrier = contentStartBarrier;
        this.startMarginGuideline = startMarginGuideline;
    }
}

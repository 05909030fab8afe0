/*
 * Bundles the views of the available-publications tab: a search view, a tag spinner with its
 * holder layout, a recycler, an empty-state text and a use-code button. The constructor stores
 * each given view in the matching final field and does no lookup or null check.
 */
package app.views.generated.binding;

import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The views of library_tab_available_fragment.
 */
public final class AvailableTabBinding {
    public final ConstraintLayout root;
    public final SearchView searchView;
    public final Spinner tagSpinner;
    public final RelativeLayout spinnerHolder;
    public final TextView emptyText;
    public final Button useCodeButton;
    public final RecyclerView recycler;

    /**
     * The arguments follow field order, with tagSpinner coming before spinnerHolder.
     */
    public AvailableTabBinding(ConstraintLayout root, SearchView searchView, Spinner tagSpinner,
            RelativeLayout spinnerHolder, TextView emptyText, Button useCodeButton, RecyclerView recycler) {
        this.root = root;
        this.searchView = searchView;
        this.tagSpinner = tagSpinner;
        this.spinnerHolder = spinnerHolder;
        this.emptyText = emptyText;
        this.useCodeButton = useCodeButton;
        this.recycler = recycler;
    }
}

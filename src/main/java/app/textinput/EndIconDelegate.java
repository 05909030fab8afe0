package app.textinput;

import android.content.Context;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;

import uk.nimbl.eesforschools.R;

/**
 * Base of an end-icon mode of a TextInputLayout (Material keeps its own base package-private).
 */
public abstract class EndIconDelegate {
    public final TextInputLayout textInputLayout;
    public final Context context;
    public final CheckableImageButton endIconView;

    public EndIconDelegate(TextInputLayout textInputLayout) {
        this.textInputLayout = textInputLayout;
        this.context = textInputLayout.getContext();
        // findViewById returns null when the layout holds no view with this id, and the final
        // field keeps that null.
        this.endIconView = textInputLayout.findViewById(R.id.text_input_end_icon);
    }

    /** Sets up the end icon and its listeners on the layout. */
    public abstract void initialize();
}

/*
 * A text view that ignores the typeface passed in and picks an Open Sans file from the app's fonts
 * assets by style, loaded through TypefaceCache.
 */
package uk.co.dalnotra.reader.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.reader.views.TypefaceCache;

public class OpenSansTextView extends AppCompatTextView {

    public OpenSansTextView(Context context) {
        super(context, null);
    }

    public OpenSansTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        // In the layout editor preview no typeface is set at all.
        if (isInEditMode()) {
            return;
        }
        Typeface typeface;
        // Bold maps to Regular, bold-italic to Italic, italic to LightItalic, and plain or any
        // other style to Light; the chosen file carries the look, so super gets no style argument.
        if(style == Typeface.BOLD) {
            typeface = TypefaceCache.loadTypeface(getContext().getAssets(), "fonts/OpenSans-Regular.ttf");
        } else if(style == Typeface.BOLD_ITALIC) {
            typeface = TypefaceCache.loadTypeface(getContext().getAssets(), "fonts/OpenSans-Italic.ttf");
        }  else if (style == Typeface.ITALIC) {
            typeface = TypefaceCache.loadTypeface(getContext().getAssets(), "fonts/OpenSans-LightItalic.ttf");
        }  else {
            typeface = TypefaceCache.loadTypeface(getContext().getAssets(), "fonts/OpenSans-Light.ttf");
        }
        super.setTypeface(typeface);
    }
}

/*
 * Checks that the text view's typeface is the exact cached OpenSans Light instance on creation,
 * and the cached OpenSans Regular instance once bold is set with a null typeface. assertSame means
 * the view must reuse the cache's object, not an equal one.
 */
package uk.co.dalnotra.reader.ui;

import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.reader.views.TypefaceCache;

@RunWith(RobolectricTestRunner.class)
public class OpenSansTextViewTest {

    @Test
    public void typefaceComesFromTheOpenSansAssets() {
        Context context = RuntimeEnvironment.getApplication();
        OpenSansTextView view = new OpenSansTextView(context);
        assertSame(TypefaceCache.loadTypeface(context.getAssets(), "fonts/OpenSans-Light.ttf"), view.getTypeface());

        view.setTypeface(null, Typeface.BOLD);
        assertSame(TypefaceCache.loadTypeface(context.getAssets(), "fonts/OpenSans-Regular.ttf"), view.getTypeface());
    }
}

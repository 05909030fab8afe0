/*
 * Caches one layered icon per pagemark, built from the mark's icon resource over a shared
 * background. Each distinct pagemark is built only once per cache, and every page view that shows
 * it reuses the same drawable.
 */
package app.reader.pages;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.concurrency.ReaderUtils;
import app.data.publication.PageMark;

import java.util.HashMap;
import java.util.Map;

import uk.nimbl.eesforschools.R;

class IconCache {
    Context context;
    Map<PageMark, Drawable> drawableCache;

    public IconCache(Context context) {
        this.context = context;
        drawableCache = new HashMap<>();
    }

    // builds the icon for a pagemark once and reuses it afterwards
    Drawable getDrawable(PageMark mark) {
        // Lookups use PageMark equality. The check uses containsKey rather than a null test, so a
        // null result from createLayeredIcon is also kept and is not rebuilt.
        if (!drawableCache.containsKey(mark)) {
            drawableCache.put(mark, ReaderUtils.createLayeredIcon(context, mark.iconRes, R.drawable.pagemark_display_bg));
        }
        return drawableCache.get(mark);
    }
}

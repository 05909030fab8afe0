package app.reader.annotations;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds drawables keyed by integer, in a normal and a highlighted set.
 */
public class IconCache {
    /**
     * The two maps hold separate entries for the normal and highlighted form of one key.
     */
    public Map<Integer, Drawable> normalIcons;
    public Map<Integer, Drawable> highlightIcons;

    public Context context;

    public IconCache(Context context) {
        this.context = context;
        normalIcons = new HashMap<Integer, Drawable>();
        highlightIcons = new HashMap<Integer, Drawable>();
    }
}

/*
 * Caches typefaces by asset path, so each path is created from assets once and then shared.
 */
package app.reader.views;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.Hashtable;

/**
 * A simple, synchronized cache of Typefaces loaded from assets.
 */
public class TypefaceCache {
    public static final Hashtable<String, Typeface> typefaces = new Hashtable<>();

    public static Typeface loadTypeface(AssetManager assets, String assetPath)
    {
        // Locking the whole check, create and put stops two threads from both creating the same
        // typeface.
        synchronized (typefaces) {
            if (!typefaces.containsKey(assetPath)) {
                Typeface newTypeface = Typeface.createFromAsset(assets, assetPath);
                typefaces.put(assetPath, newTypeface);
            }

            return typefaces.get(assetPath);
        }
    }
}

/*
 * Holds one read-only table, from the extension "epub" to its EPUB media type, in MIME_TYPES.
 */
package app.content;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps file extensions to media types.
 */
public class MimeTypes {
    public static final Map<String, String> MIME_TYPES;
    static {
        HashMap<String, String> mime = new HashMap<>();
        mime.put("epub", "application/epub+zip");

        MIME_TYPES = Collections.unmodifiableMap(mime);
    }
}

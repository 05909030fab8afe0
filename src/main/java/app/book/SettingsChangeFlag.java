package app.book;

/**
 * Set after a change that makes the web views' cached pages stale (grade or font, a publication
 * extracted again or removed); the next web view clears its cache and resets the flag.
 */
public class SettingsChangeFlag {
    /**
     * It starts false each time the process starts.
     */
    public static boolean needsCacheClear = false;
}

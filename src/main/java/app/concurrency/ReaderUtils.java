package app.concurrency;

/** Small helpers shared by the app's classes. */
public class ReaderUtils {
    /** The one single-thread executor on which all network tasks queue, made on first use. */
    private static java.util.concurrent.ExecutorService singleThreadExecutor;

    public static synchronized java.util.concurrent.ExecutorService getSingleThreadExecutor() {
        if (singleThreadExecutor == null) singleThreadExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
        return singleThreadExecutor;
    }

    /** Free text naming the device and its system, sent to the server as device_info. */
    public static String getDeviceInfo() {
        return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " (Android " + android.os.Build.VERSION.RELEASE + ")";
    }

    /** a + b (the build's outlined string concatenation). */
    public static String concat(String a, String b) {
        return a + b;
    }

    // ---- data helpers (notes, pagemarks, publication records) ----

    private static app.data.publication.DatabaseManager notesDatabase;
    private static app.data.publication.DatabaseManager pagemarksDatabase;

    /** The one manager of the notes table: its loaders reload after every notes write. */
    public static synchronized app.data.publication.DatabaseManager getNotesDatabase() {
        if (notesDatabase == null) notesDatabase = new app.data.publication.DatabaseManager();
        return notesDatabase;
    }

    /** The one manager of the pagemarks table: its loaders reload after every pagemarks write. */
    public static synchronized app.data.publication.DatabaseManager getPagemarksDatabase() {
        if (pagemarksDatabase == null) pagemarksDatabase = new app.data.publication.DatabaseManager();
        return pagemarksDatabase;
    }

    /** The notes columns in NoteColumn order, which readNote reads by position. */
    public static String buildNoteSelectQuery() {
        return "SELECT _id,publication_code,page_id,note,created,updated,needs_sync,server_id FROM notes";
    }

    /** The pagemarks columns in PageMarkColumn order, which readPagemark reads by position. */
    public static String buildPagemarkSelectQuery() {
        return "SELECT _id,publication_code,page_id,mark,created FROM pagemarks";
    }

    /** A note row of buildNoteSelectQuery, or null when its page is unknown. A NULL note gives a Note without text. */
    public static app.data.publication.Note readNote(app.book.Publication publication, android.database.Cursor cursor) {
        try {
            return new app.data.publication.Note(cursor.getInt(0), cursor.getString(1),
                    publication.getPageById(cursor.getString(2)), cursor.getString(3), cursor.getInt(4),
                    cursor.getInt(5), cursor.getInt(6) != 0, cursor.isNull(7) ? null : cursor.getInt(7));
        } catch (app.book.Publication.ItemNotFoundException | NullPointerException | IllegalStateException e) {
            return null;
        }
    }

    /** A pagemark row of buildPagemarkSelectQuery, or null when its page or its mark is unknown. */
    public static app.data.publication.PageMarkItem readPagemark(app.book.Publication publication, android.database.Cursor cursor) {
        try {
            app.data.publication.PageMark mark = app.data.publication.PageMark.fromOrdinal(cursor.getInt(3));
            if (mark == null) return null;
            return new app.data.publication.PageMarkItem(cursor.getInt(0), cursor.getString(1),
                    publication.getPageById(cursor.getString(2)), mark, cursor.getInt(4));
        } catch (app.book.Publication.ItemNotFoundException | NullPointerException | IllegalStateException e) {
            return null;
        }
    }

    /** A loader of the pagemarks matching the where clause (without WHERE), reloaded on every pagemarks write. */
    public static app.content.SQLiteCursorLoader queryPagemarks(String where, String[] args) {
        return getPagemarksDatabase().createQuery(buildPagemarkSelectQuery() + " WHERE " + where, args);
    }

    /** The page with the given id, or the first page when the id is unknown. */
    public static app.book.Book.Item findEntryOrFallback(app.book.Publication publication, String pageId) {
        try {
            return publication.getPageById(pageId);
        } catch (app.book.Publication.ItemNotFoundException e) {
            try {
                return publication.getPageAt(0);
            } catch (app.book.Publication.ItemNotFoundException e2) {
                return null;
            }
        }
    }

    /** Inserts a note at once and returns its row id (-1 on failure). */
    public static long insertNote(android.content.ContentValues values) {
        return getNotesDatabase().insertWithConflict("notes", values, android.database.sqlite.SQLiteDatabase.CONFLICT_NONE);
    }

    /** Stores the edited text of a note and marks it for sync. */
    public static void updateNote(String publicationCode, long noteId, String text) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("note", text);
        values.put("updated", (int) (System.currentTimeMillis() / 1000));
        values.put("needs_sync", 1);
        app.data.publication.AppDatabase.getInstance().getWritableDatabase()
                .update("notes", values, "_id = ?", new String[]{String.valueOf(noteId)});
        getNotesDatabase().notifyChanged();
    }

    /** Clears a note's text and marks it for sync, so the deletion reaches the server; the row stays. */
    public static void deleteNote(String publicationCode, long noteId) {
        updateNote(publicationCode, noteId, null);
    }

    /** Removes one mark from a page in the background, then reloads the pagemark loaders. */
    public static void deletePagemark(String publicationCode, String pageId, int markOrdinal) {
        new app.data.publication.TagDeleteTask(getPagemarksDatabase(), "pagemarks",
                "publication_code = ? AND page_id = ? AND mark = ?",
                new String[]{publicationCode, pageId, String.valueOf(markOrdinal)}).execute();
    }

    /** Stores a new publication record from the server's summary. */
    public static void createPublication(app.network.PublicationSummary s, int downloadStatus, int purchaseStatus) {
        app.data.publication.PublicationDao.Publication record = new app.data.publication.PublicationDao.Publication(
                -1L, s.publicationCode, s.title, s.subtitle, s.description, 0, s.serverVersion, -1L, downloadStatus,
                s.progress != null ? s.progress : -1, -1, s.purchaseId, null, purchaseStatus, s.longDescription,
                0, 0, 0, s.sortTitle, 0, false, 0, s.lockMessage, s.completenessCode,
                s.isFavourite != null && s.isFavourite, 201, s.mainTestScore, s.downloadSize, null, s.lastActive, null,
                s.completedTimestamp, app.data.publication.PublicationDao.Publication.joinTags(s.tags), 0, s.cpdPoints, 0);
        app.data.publication.PublicationDao.insertPublication(record);
    }

    /** Copies the server's fields of the summary into the record, flagging it changed only on a real difference. It does not save. */
    public static void updatePublication(app.data.publication.PublicationDao.Publication e, app.network.PublicationSummary s) {
        String tags = app.data.publication.PublicationDao.Publication.joinTags(s.tags);
        if (!android.text.TextUtils.equals(e.title, s.title) || !android.text.TextUtils.equals(e.subtitle, s.subtitle)
                || !android.text.TextUtils.equals(e.description, s.description)
                || !android.text.TextUtils.equals(e.longDescription, s.longDescription)
                || !android.text.TextUtils.equals(e.sortTitle, s.sortTitle) || !android.text.TextUtils.equals(e.tags, tags)
                || !java.util.Objects.equals(e.downloadSize, s.downloadSize)
                || !java.util.Objects.equals(e.cpdPoints, s.cpdPoints != null && s.cpdPoints > 0 ? s.cpdPoints : null)) {
            e.title = s.title;
            e.subtitle = s.subtitle;
            e.displayTitle = s.subtitle == null ? s.title : s.title + " " + s.subtitle;
            e.description = s.description;
            e.longDescription = s.longDescription;
            e.sortTitle = s.sortTitle;
            e.tags = tags;
            e.downloadSize = s.downloadSize;
            e.cpdPoints = s.cpdPoints != null && s.cpdPoints > 0 ? s.cpdPoints : null;
            e.changed = true;
        }
        e.setPurchaseId(s.purchaseId);
        e.setCompleteness(s.completenessCode);
        e.setCompletedTimestamp(s.completedTimestamp);
        e.setServerLastActive(s.lastActive);
        e.setMainTestScore(s.mainTestScore);
    }

    /** Drops a record the server no longer offers: a record never downloaded is deleted, a downloaded one is removed with its files. */
    public static void removePublication(app.data.publication.PublicationDao.Publication e) {
        if (e.downloadStatus == 0) {
            app.data.publication.PublicationDao.deletePublication(e.code);
        } else {
            app.download.PublicationRemover.removePublication(e.code, false);
        }
    }

    /** Deletes a file or a directory with everything in it; true when it is gone. */
    public static boolean deleteRecursively(java.io.File file) {
        java.io.File[] children = file.listFiles();
        if (children != null) {
            for (java.io.File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /** The total size in bytes of the files under a directory, counted recursively. */
    public static long directorySize(java.io.File dir) {
        long size = 0;
        java.io.File[] entries = dir.listFiles();
        if (entries != null)
            for (java.io.File entry : entries)
                size += entry.isDirectory() ? directorySize(entry) : entry.length();
        return size;
    }

    /** Loads the publication list from the server on the single-thread executor; the callback (or null) hears of errors. */
    public static void startLoadTask(app.download.ErrorCallback callback) {
        new app.network.PublicationListTask(false, new app.download.ErrorHandler(callback, null)).executeOnExecutor(getSingleThreadExecutor());
    }

    /** A StringBuilder that starts with the given text. */
    public static StringBuilder newBuilder(String s) {
        return new StringBuilder(s);
    }

    /** a + b + c (the build's outlined string concatenation). */
    public static String concat3(String a, String b, String c) {
        return a + b + c;
    }

    /** The builder with the name and the extension appended, as text. */
    public static String fileName(StringBuilder sb, String name, String extension) {
        return sb.append(name).append(extension).toString();
    }

    /** name + extension. */
    public static String appendExtension(String name, String extension) {
        return name + extension;
    }

    /** Inflates the layout with the inflater of the parent's context. */
    public static android.view.View inflate(android.view.ViewGroup parent, int layout, android.view.ViewGroup root, boolean attach) {
        return android.view.LayoutInflater.from(parent.getContext()).inflate(layout, root, attach);
    }

    /** Deletes everything inside the directory but keeps the directory. */
    public static void deleteContents(java.io.File dir) {
        java.io.File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (java.io.File child : children) {
                deleteRecursively(child);
            }
        }
    }

    /** Text for a DownloadManager COLUMN_REASON value: one of its ERROR_ codes, or an HTTP status. */
    public static String describeErrorCode(int reason) {
        switch (reason) {
            case android.app.DownloadManager.ERROR_CANNOT_RESUME: return "cannot resume";
            case android.app.DownloadManager.ERROR_DEVICE_NOT_FOUND: return "storage not found";
            case android.app.DownloadManager.ERROR_FILE_ALREADY_EXISTS: return "file already exists";
            case android.app.DownloadManager.ERROR_FILE_ERROR: return "file error";
            case android.app.DownloadManager.ERROR_HTTP_DATA_ERROR: return "HTTP data error";
            case android.app.DownloadManager.ERROR_INSUFFICIENT_SPACE: return "insufficient space";
            case android.app.DownloadManager.ERROR_TOO_MANY_REDIRECTS: return "too many redirects";
            case android.app.DownloadManager.ERROR_UNHANDLED_HTTP_CODE: return "unhandled HTTP code";
            case android.app.DownloadManager.ERROR_UNKNOWN: return "unknown error";
            default: return "HTTP status " + reason;
        }
    }

    /** Unzips the open file into targetDir, telling the hook of each entry; the descriptor is left open. */
    public static void extractZipFile(java.io.FileDescriptor fd, java.io.File targetDir, app.content.Hook hook) throws java.io.IOException {
        if (!targetDir.isDirectory() && !targetDir.mkdirs()) throw new java.io.IOException("cannot create " + targetDir);
        String root = targetDir.getCanonicalPath() + java.io.File.separator;
        java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new java.io.BufferedInputStream(new java.io.FileInputStream(fd)));
        byte[] buffer = new byte[16384];
        java.util.zip.ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            java.io.File out = new java.io.File(targetDir, entry.getName());
            if (!out.getCanonicalPath().startsWith(root)) throw new java.io.IOException("zip entry outside the target: " + entry.getName());
            if (entry.isDirectory()) {
                if (!out.isDirectory() && !out.mkdirs()) throw new java.io.IOException("cannot create " + out);
            } else {
                java.io.File parent = out.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) throw new java.io.IOException("cannot create " + parent);
                java.io.OutputStream os = new java.io.FileOutputStream(out);
                try {
                    int n;
                    while ((n = zip.read(buffer)) > 0) os.write(buffer, 0, n);
                } finally {
                    os.close();
                }
            }
            zip.closeEntry();
            if (hook != null) hook.onEntryExtracted(entry);
        }
    }

    // ---- reader screen helpers ----

    /** Hides the soft keyboard shown for the view's window. */
    public static void hideKeyboard(android.view.View view) {
        android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager)
                view.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Walks the ContextWrapper chain to the first context of the given class; null if there is none. */
    public static <T> T unwrapContextAs(android.content.Context context, Class<T> type) {
        while (context != null && !type.isInstance(context) && context instanceof android.content.ContextWrapper)
            context = ((android.content.ContextWrapper) context).getBaseContext();
        return type.isInstance(context) ? type.cast(context) : null;
    }

    /** A tinted copy of the drawable: the primary colour, or the reversed (light) colour for highlighted rows. */
    public static android.graphics.drawable.Drawable loadIcon(android.content.Context context, int drawableRes, boolean reversed) {
        android.graphics.drawable.Drawable icon = androidx.core.content.ContextCompat.getDrawable(context, drawableRes).mutate();
        icon = androidx.core.graphics.drawable.DrawableCompat.wrap(icon);
        androidx.core.graphics.drawable.DrawableCompat.setTint(icon, androidx.core.content.ContextCompat.getColor(context,
                reversed ? uk.nimbl.eesforschools.R.color.label_on_colour : uk.nimbl.eesforschools.R.color.material_primary));
        return icon;
    }

    /** The icon drawn over its background, for the pagemark and note icons on a page. */
    public static android.graphics.drawable.Drawable createLayeredIcon(android.content.Context context, int iconRes, int backgroundRes) {
        return new android.graphics.drawable.LayerDrawable(new android.graphics.drawable.Drawable[] {
                androidx.core.content.ContextCompat.getDrawable(context, backgroundRes),
                androidx.core.content.ContextCompat.getDrawable(context, iconRes) });
    }

    /** Reads the whole stream as UTF-8 text and closes it. */
    public static String readStreamAsString(java.io.InputStream in) throws java.io.IOException {
        try (java.io.InputStream stream = in) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Height in px of the theme's action bar (?android:attr/actionBarSize); 0 if the theme has none. */
    public static int getActionBarHeight(android.content.Context context) {
        android.util.TypedValue value = new android.util.TypedValue();
        if (!context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true))
            return 0;
        return android.util.TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
    }

    /**
     * Reads a karaoke subtitle file in SubStation Alpha form (.ssa, or .ass with Layer for Marked) into one
     * KaraokePage per "Dialogue:" event of the [Events] section, in file order; the events' "Format:" line
     * names the fields (the SSA v4 order when it is missing), "Comment:" events are skipped.
     * <ul>
     * <li>Start/End (h:mm:ss.cc) become startTime/endTime in ms; "Marked=1" sets marked (read alone from here).</li>
     * <li>Text: override blocks {...} are removed, \N and \n become a line break, \h a space; so "\N\N" is the
     * paragraph gap "\n\n". Each karaoke tag \k, \K, \kf or \ko (centiseconds) starts a word: its WordTiming
     * holds the word's start offset in the text and the time its syllable ends (line start plus the tags so far).</li>
     * <li>{\i1} in the text, or a [V4 Styles] style with Italic set, gives fontStyle "italic".</li>
     * <li>{\link=TARGET}words{\link} makes the words a link whose dialog shows TARGET.</li>
     * <li>Effect "pagebreak" makes a page-break entry; Effect "image" or "image-top" / "image-bottom" makes an
     * image entry whose Text is the image's file name (under the blob's image-dir); both have no text.</li>
     * </ul>
     * Events whose text is empty once the blocks are removed are left out.
     */
    public static java.util.List<app.audio.karaoke.KaraokePage> parseSsaSubtitles(java.io.InputStream in) throws java.io.IOException {
        java.util.List<app.audio.karaoke.KaraokePage> pages = new java.util.ArrayList<>();
        java.util.Map<String, Boolean> italicStyles = new java.util.HashMap<>();
        java.util.List<String> styleFormat = null;
        java.util.List<String> eventFormat = java.util.Arrays.asList(
                "marked", "start", "end", "style", "name", "marginl", "marginr", "marginv", "effect", "text");
        String section = "";
        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.replace("\uFEFF", "").trim();
            if (line.startsWith("[")) {
                section = line.toLowerCase(java.util.Locale.ROOT);
                continue;
            }
            int colon = line.indexOf(':');
            if (line.startsWith(";") || colon < 0)
                continue;
            String kind = line.substring(0, colon).trim().toLowerCase(java.util.Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            if (kind.equals("format")) {
                java.util.List<String> names = new java.util.ArrayList<>();
                for (String name : value.split(","))
                    names.add(name.trim().toLowerCase(java.util.Locale.ROOT));
                if (section.startsWith("[events"))
                    eventFormat = names;
                else if (section.contains("styles"))
                    styleFormat = names;
            } else if (kind.equals("style") && styleFormat != null) {
                String[] fields = value.split(",", styleFormat.size());
                int name = styleFormat.indexOf("name"), italic = styleFormat.indexOf("italic");
                if (name >= 0 && italic >= 0 && italic < fields.length)
                    italicStyles.put(fields[name].trim(), !fields[italic].trim().equals("0"));
            } else if (kind.equals("dialogue")) {
                String[] fields = value.split(",", eventFormat.size());
                if (fields.length < eventFormat.size())
                    continue;
                app.audio.karaoke.KaraokePage page = new app.audio.karaoke.KaraokePage();
                int marked = eventFormat.contains("marked") ? eventFormat.indexOf("marked") : eventFormat.indexOf("layer");
                page.marked = marked >= 0 && fields[marked].trim().endsWith("1");
                for (int f = 0; f < 2; f++) {
                    String[] hms = fields[eventFormat.indexOf(f == 0 ? "start" : "end")].trim().split(":");
                    long ms = Math.round(Double.parseDouble(hms[hms.length - 1]) * 1000);
                    for (int unit = hms.length - 2, factor = 60000; unit >= 0; unit--, factor *= 60)
                        ms += Long.parseLong(hms[unit].trim()) * factor;
                    if (f == 0) page.startTime = ms; else page.endTime = ms;
                }
                int style = eventFormat.indexOf("style");
                if (style >= 0 && Boolean.TRUE.equals(italicStyles.get(fields[style].trim())))
                    page.fontStyle = "italic";
                int effectField = eventFormat.indexOf("effect");
                String effect = effectField < 0 ? "" : fields[effectField].trim().toLowerCase(java.util.Locale.ROOT);
                String raw = fields[eventFormat.size() - 1];
                if (effect.equals("pagebreak")) {
                    page.pageBreak = true;
                    pages.add(page);
                    continue;
                }
                if (effect.startsWith("image")) {
                    page.imagePath = raw.trim();
                    page.imageAlign = effect.endsWith("bottom") ? 3 : 1;
                    pages.add(page);
                    continue;
                }
                StringBuilder text = new StringBuilder();
                long wordEnd = page.startTime;
                int linkStart = 0;
                String linkTarget = null;
                for (int i = 0; i < raw.length(); i++) {
                    char c = raw.charAt(i);
                    if (c == '{') {
                        int close = raw.indexOf('}', i);
                        if (close < 0)
                            close = raw.length();
                        for (String tag : raw.substring(i + 1, close).split("\\\\")) {
                            tag = tag.trim();
                            if (tag.matches("(k|K|kf|ko)\\d+")) {
                                wordEnd += 10L * Long.parseLong(tag.replaceAll("\\D", ""));
                                page.wordTimings.add(new app.audio.karaoke.KaraokePage.WordTiming(wordEnd, text.length()));
                            } else if (tag.equals("i1")) {
                                page.fontStyle = "italic";
                            } else if (tag.startsWith("link=")) {
                                linkStart = text.length();
                                linkTarget = tag.substring(5);
                            } else if (tag.equals("link") && linkTarget != null) {
                                page.links.add(new app.audio.karaoke.KaraokePage.Link(linkStart, text.length() - linkStart, linkTarget));
                                linkTarget = null;
                            }
                        }
                        i = close;
                    } else if (c == '\\' && i + 1 < raw.length() && "Nnh".indexOf(raw.charAt(i + 1)) >= 0) {
                        text.append(raw.charAt(++i) == 'h' ? ' ' : '\n');
                    } else {
                        text.append(c);
                    }
                }
                if (text.length() == 0)
                    continue;
                page.text = text.toString();
                pages.add(page);
            }
        }
        return pages;
    }
}

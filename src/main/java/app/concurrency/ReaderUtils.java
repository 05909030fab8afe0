package app.concurrency;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.audio.karaoke.KaraokePage;
import app.book.Book;
import app.book.Publication;
import app.content.Hook;
import app.content.SQLiteCursorLoader;
import app.data.publication.AppDatabase;
import app.data.publication.DatabaseManager;
import app.data.publication.Note;
import app.data.publication.PageMark;
import app.data.publication.PageMarkItem;
import app.data.publication.PublicationDao;
import app.data.publication.DeleteRowsTask;
import app.download.ErrorCallback;
import app.download.ErrorHandler;
import app.download.PublicationRemover;
import app.network.PublicationListTask;
import app.network.PublicationSummary;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import uk.nimbl.eesforschools.R;

/** Small helpers shared by the app's classes. */
public class ReaderUtils {
    /** The one single-thread executor on which all network tasks queue, made on first use. */
    private static ExecutorService singleThreadExecutor;

    /**
     * synchronized so two threads calling at once cannot create two executors. Tasks then run one
     * at a time in submission order.
     */
    public static synchronized ExecutorService getSingleThreadExecutor() {
        if (singleThreadExecutor == null) {
            singleThreadExecutor = Executors.newSingleThreadExecutor();
        }
        return singleThreadExecutor;
    }

    /** Free text naming the device and its system, sent to the server as device_info. */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")";
    }

    // ---- data helpers (notes, pagemarks, publication records) ----

    private static DatabaseManager notesDatabase;
    private static DatabaseManager pagemarksDatabase;

    /** The one manager of the notes table: its loaders reload after every notes write. */
    public static synchronized DatabaseManager getNotesDatabase() {
        // Lazily created under the class lock, like the executor, so there is one manager per
        // table.
        if (notesDatabase == null) {
            notesDatabase = new DatabaseManager();
        }
        return notesDatabase;
    }

    /** The one manager of the pagemarks table: its loaders reload after every pagemarks write. */
    public static synchronized DatabaseManager getPagemarksDatabase() {
        if (pagemarksDatabase == null) {
            pagemarksDatabase = new DatabaseManager();
        }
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
    public static Note readNote(Publication publication, Cursor cursor) {
        try {
            // Column positions 0 to 7 follow buildNoteSelectQuery. A nonzero needs_sync gives true
            // and a NULL server_id gives null.
            return new Note(cursor.getInt(0), cursor.getString(1),
                    publication.getPageById(cursor.getString(2)), cursor.getString(3), cursor.getInt(4),
                    cursor.getInt(5), cursor.getInt(6) != 0, cursor.isNull(7) ? null : cursor.getInt(7));
        } catch (Publication.ItemNotFoundException e) {
            return null;
        }
    }

    /** A pagemark row of buildPagemarkSelectQuery, or null when its page or its mark is unknown. */
    public static PageMarkItem readPagemark(Publication publication, Cursor cursor) {
        try {
            // A stored ordinal with no PageMark gives null, and the row is skipped like one with
            // an unknown page.
            PageMark mark = PageMark.fromOrdinal(cursor.getInt(3));
            if (mark == null) {
                return null;
            }
            return new PageMarkItem(cursor.getInt(0), cursor.getString(1),
                    publication.getPageById(cursor.getString(2)), mark, cursor.getInt(4));
        } catch (Publication.ItemNotFoundException e) {
            return null;
        }
    }

    /** A loader of the pagemarks matching the where clause (without WHERE), reloaded on every pagemarks write. */
    public static SQLiteCursorLoader queryPagemarks(String where, String[] args) {
        // The clause is appended after WHERE as given, and args fill its ? marks, e.g.
        // "publication_code = ? AND mark = ?" with two arguments.
        return getPagemarksDatabase().createQuery(buildPagemarkSelectQuery() + " WHERE " + where, args);
    }

    /** The page with the given id, or the first page when the id is unknown. */
    public static Book.Item findEntryOrFallback(Publication publication, String pageId) {
        // Null only when the first page cannot be found either.
        try {
            return publication.getPageById(pageId);
        } catch (Publication.ItemNotFoundException e) {
            try {
                return publication.getPageAt(0);
            } catch (Publication.ItemNotFoundException e2) {
                return null;
            }
        }
    }

    /** Inserts a note at once and returns its row id (-1 on failure). */
    public static long insertNote(ContentValues values) {
        return getNotesDatabase().insertWithConflict("notes", values, SQLiteDatabase.CONFLICT_NONE);
    }

    /** Stores the edited text of a note and marks it for sync. */
    public static void updateNote(String publicationCode, long noteId, String text) {
        ContentValues values = new ContentValues();
        values.put("note", text);
        // Seconds, truncated from milliseconds: 12999 ms is stored as 12.
        values.put("updated", (int) (System.currentTimeMillis() / 1000));
        values.put("needs_sync", 1);
        AppDatabase.getInstance().getWritableDatabase()
                .update("notes", values, "_id = ?", new String[]{String.valueOf(noteId)});
        // The update runs on the calling thread; the notify makes the notes loaders reload.
        getNotesDatabase().notifyChanged();
    }

    /** Clears a note's text and marks it for sync, so the deletion reaches the server; the row stays. */
    public static void deleteNote(String publicationCode, long noteId) {
        updateNote(publicationCode, noteId, null);
    }

    /** Removes one mark from a page in the background, then reloads the pagemark loaders. */
    public static void deletePagemark(String publicationCode, String pageId, int markOrdinal) {
        // Returns at once; the rows may still be there when this returns.
        new DeleteRowsTask(getPagemarksDatabase(), "pagemarks",
                "publication_code = ? AND page_id = ? AND mark = ?",
                new String[]{publicationCode, pageId, String.valueOf(markOrdinal)}).execute();
    }

    /** Stores a new publication record from the server's summary. */
    public static void createPublication(PublicationSummary s, int downloadStatus, int purchaseStatus) {
        // A null progress is stored as -1 and a null isFavourite as false.
        PublicationDao.Publication record = new PublicationDao.Publication(
                -1L, s.publicationCode, s.title, s.subtitle, s.description, 0, s.serverVersion, -1L, downloadStatus,
                s.progress != null ? s.progress : -1, -1, s.purchaseId, null, purchaseStatus, s.longDescription,
                0, 0, 0, s.sortTitle, 0, false, 0, s.lockMessage, s.completenessCode,
                s.isFavourite != null && s.isFavourite, 201, s.mainTestScore, s.downloadSize, null, s.lastActive, null,
                s.completedTimestamp, PublicationDao.Publication.joinTags(s.tags), 0, s.cpdPoints, 0);
        PublicationDao.insertPublication(record);
    }

    /** Copies the server's fields of the summary into the record, flagging it changed only on a real difference. It does not save. */
    public static void updatePublication(PublicationDao.Publication e, PublicationSummary s) {
        String tags = PublicationDao.Publication.joinTags(s.tags);
        // A cpdPoints of zero or less counts as null, so a stored null and a server 0 match.
        if (!TextUtils.equals(e.title, s.title) || !TextUtils.equals(e.subtitle, s.subtitle)
                || !TextUtils.equals(e.description, s.description)
                || !TextUtils.equals(e.longDescription, s.longDescription)
                || !TextUtils.equals(e.sortTitle, s.sortTitle) || !TextUtils.equals(e.tags, tags)
                || !Objects.equals(e.downloadSize, s.downloadSize)
                || !Objects.equals(e.cpdPoints, s.cpdPoints != null && s.cpdPoints > 0 ? s.cpdPoints : null)) {
            e.title = s.title;
            e.subtitle = s.subtitle;
            // Derived, so not compared: "Maths" and "Book 2" give "Maths Book 2", and a null
            // subtitle gives the title alone.
            e.displayTitle = s.subtitle == null ? s.title : s.title + " " + s.subtitle;
            e.description = s.description;
            e.longDescription = s.longDescription;
            e.sortTitle = s.sortTitle;
            e.tags = tags;
            e.downloadSize = s.downloadSize;
            e.cpdPoints = s.cpdPoints != null && s.cpdPoints > 0 ? s.cpdPoints : null;
            e.changed = true;
        }
        // These setters run on every call, outside the change check.
        e.setPurchaseId(s.purchaseId);
        e.setCompleteness(s.completenessCode);
        e.setCompletedTimestamp(s.completedTimestamp);
        e.setServerLastActive(s.lastActive);
        e.setMainTestScore(s.mainTestScore);
    }

    /** Drops a record the server no longer offers: a record never downloaded is deleted, a downloaded one is removed with its files. */
    public static void removePublication(PublicationDao.Publication e) {
        if (e.downloadStatus == 0) {
            PublicationDao.deletePublication(e.code);
        } else {
            PublicationRemover.removePublication(e.code, false);
        }
    }

    /** Deletes a file or a directory with everything in it; true when it is gone. */
    public static boolean deleteRecursively(File file) {
        // listFiles is null for a plain file or an unreadable directory, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // A child that cannot be deleted makes this directory's delete fail, so false is returned.
        // A file already missing counts as deleted.
        return file.delete() || !file.exists();
    }

    /** The total size in bytes of the files under a directory, counted recursively. */
    public static long directorySize(File dir) {
        long size = 0;
        // A plain file or a missing directory gives 0.
        File[] entries = dir.listFiles();
        if (entries != null) {
            for (File entry : entries) {
                size += entry.isDirectory() ? directorySize(entry) : entry.length();
            }
        }
        return size;
    }

    /** Loads the publication list from the server on the single-thread executor; the callback (or null) hears of errors. */
    public static void startLoadTask(ErrorCallback callback) {
        // Queued behind any earlier network task on the shared executor.
        new PublicationListTask(false, new ErrorHandler(callback, null)).executeOnExecutor(getSingleThreadExecutor());
    }

    /** Deletes everything inside the directory but keeps the directory. */
    public static void deleteContents(File dir) {
        // A null or non-directory argument does nothing.
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
    }

    /** Text for a DownloadManager COLUMN_REASON value: one of its ERROR_ codes, or an HTTP status. */
    public static String describeErrorCode(int reason) {
        switch (reason) {
            case DownloadManager.ERROR_CANNOT_RESUME: return "cannot resume";
            case DownloadManager.ERROR_DEVICE_NOT_FOUND: return "storage not found";
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS: return "file already exists";
            case DownloadManager.ERROR_FILE_ERROR: return "file error";
            case DownloadManager.ERROR_HTTP_DATA_ERROR: return "HTTP data error";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE: return "insufficient space";
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS: return "too many redirects";
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: return "unhandled HTTP code";
            case DownloadManager.ERROR_UNKNOWN: return "unknown error";
            // Any other value is taken as an HTTP status, e.g. 404 gives "HTTP status 404".
            default: return "HTTP status " + reason;
        }
    }

    /** Unzips the open file into targetDir, telling the hook of each entry; the descriptor is left open. */
    public static void extractZipFile(FileDescriptor fd, File targetDir, Hook hook) throws IOException {
        // mkdirs() returns false when the directory already exists, so the isDirectory() check
        // comes first.
        if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
            throw new IOException("cannot create " + targetDir);
        }
        // The stream is never closed, since closing it would also close fd, which stays with the
        // caller.
        ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(fd)));
        byte[] buffer = new byte[16384];
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
            File out = new File(targetDir, entry.getName());
            if (entry.isDirectory()) {
                if (!out.isDirectory() && !out.mkdirs()) {
                    throw new IOException("cannot create " + out);
                }
            } else {
                // Parents are created here too, since a file entry can come before or without its
                // directory entry.
                File parent = out.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("cannot create " + parent);
                }
                OutputStream os = new FileOutputStream(out);
                try {
                    int n;
                    // read returns -1 at the end of the current entry, which ends the copy.
                    while ((n = zip.read(buffer)) > 0) {
                        os.write(buffer, 0, n);
                    }
                } finally {
                    // Closed even when a write fails; the partly written file is left on disk.
                    os.close();
                }
            }
            zip.closeEntry();
            if (hook != null) {
                // The hook hears of an entry only after its data is written and closed.
                hook.onEntryExtracted(entry);
            }
        }
    }

    // ---- reader screen helpers ----

    /** Hides the soft keyboard shown for the view's window. */
    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)
                view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Walks the ContextWrapper chain to the first context of the given class; null if there is none. */
    public static <T> T unwrapContextAs(Context context, Class<T> type) {
        // Stops at the first match, at null, or at a context that is not a wrapper.
        while (context != null && !type.isInstance(context) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return type.isInstance(context) ? type.cast(context) : null;
    }

    /** A tinted copy of the drawable: the primary colour, or the reversed (light) colour for highlighted rows. */
    public static Drawable loadIcon(Context context, int drawableRes, boolean reversed) {
        // mutate() gives this drawable its own state, so the tint does not reach other drawables
        // loaded from the same resource.
        Drawable icon = ContextCompat.getDrawable(context, drawableRes).mutate();
        icon = DrawableCompat.wrap(icon);
        DrawableCompat.setTint(icon, ContextCompat.getColor(context,
                reversed ? R.color.label_on_colour : R.color.material_primary));
        return icon;
    }

    /** The icon drawn over its background, for the pagemark and note icons on a page. */
    public static Drawable createLayeredIcon(Context context, int iconRes, int backgroundRes) {
        // Layers are drawn in array order, so the background comes first and sits underneath.
        return new LayerDrawable(new Drawable[] {
                ContextCompat.getDrawable(context, backgroundRes),
                ContextCompat.getDrawable(context, iconRes) });
    }

    /** Reads the whole stream as UTF-8 text and closes it. */
    public static String readStreamAsString(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // Decoding only after all bytes are read keeps multi-byte characters that straddle two
            // reads intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Height in px of the theme's action bar (?android:attr/actionBarSize); 0 if the theme has none. */
    public static int getActionBarHeight(Context context) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return 0;
        }
        // Converts the dimension to pixels for the screen density, e.g. 56dp at density 2.0 gives
        // 112 px.
        return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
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
     * <li>{\i1} in the text gives fontStyle "italic".</li>
     * <li>{\link=TARGET}words{\link} makes the words a link whose dialog shows TARGET.</li>
     * <li>Effect "pagebreak" makes a page-break entry; Effect "image" or "image-top" / "image-bottom" makes an
     * image entry whose Text is the image's file name (under the blob's image-dir); both have no text.</li>
     * </ul>
     * Events whose text is empty once the blocks are removed are left out.
     */
    public static List<KaraokePage> parseSsaSubtitles(InputStream in) throws IOException {
        List<KaraokePage> pages = new ArrayList<>();
        // Used when the events section has no Format line: the SSA v4 field order.
        List<String> eventFormat = Arrays.asList(
                "marked", "start", "end", "style", "name", "marginl", "marginr", "marginv", "effect", "text");
        String section = "";
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            // A byte order mark is removed wherever it appears, then the line is trimmed.
            line = line.replace("\uFEFF", "").trim();
            if (line.startsWith("[")) {
                // Section names compare in lower case, e.g. "[Events]" becomes "[events]".
                section = line.toLowerCase(Locale.ROOT);
                continue;
            }
            int colon = line.indexOf(':');
            // Comments and lines without a colon, blank ones included, are skipped.
            if (line.startsWith(";") || colon < 0) {
                continue;
            }
            String kind = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(colon + 1).trim();
            if (kind.equals("format")) {
                List<String> names = new ArrayList<>();
                for (String name : value.split(",")) {
                    names.add(name.trim().toLowerCase(Locale.ROOT));
                }
                // Format lines of other sections, such as the styles, are read but not used.
                if (section.startsWith("[events")) {
                    eventFormat = names;
                }
            } else if (kind.equals("dialogue")) {
                // The limit keeps commas in the last field: with ten fields, "...,Hello, world"
                // leaves Text as "Hello, world". Events with fewer fields are skipped.
                String[] fields = value.split(",", eventFormat.size());
                if (fields.length < eventFormat.size()) {
                    continue;
                }
                KaraokePage page = new KaraokePage();
                // Marked is preferred over Layer. Both "Marked=1" and a Layer of 1 end in 1 and
                // set marked.
                int marked = eventFormat.contains("marked") ? eventFormat.indexOf("marked") : eventFormat.indexOf("layer");
                page.marked = marked >= 0 && fields[marked].trim().endsWith("1");
                for (int f = 0; f < 2; f++) {
                    String[] hms = fields[eventFormat.indexOf(f == 0 ? "start" : "end")].trim().split(":");
                    // Example: "0:01:02.50" gives 2500 ms for seconds, plus 1 * 60000 for minutes
                    // and 0 * 3600000 for hours: 62500 ms. A malformed time throws
                    // NumberFormatException and ends the whole parse.
                    long ms = Math.round(Double.parseDouble(hms[hms.length - 1]) * 1000);
                    for (int unit = hms.length - 2, factor = 60000; unit >= 0; unit--, factor *= 60) {
                        ms += Long.parseLong(hms[unit].trim()) * factor;
                    }
                    if (f == 0) {
                        page.startTime = ms;
                    } else {
                        page.endTime = ms;
                    }
                }
                int effectField = eventFormat.indexOf("effect");
                String effect = effectField < 0 ? "" : fields[effectField].trim().toLowerCase(Locale.ROOT);
                // The text is always the last field by position, whatever the Format line calls
                // it.
                String raw = fields[eventFormat.size() - 1];
                if (effect.equals("pagebreak")) {
                    page.pageBreak = true;
                    pages.add(page);
                    continue;
                }
                if (effect.startsWith("image")) {
                    page.imagePath = raw.trim();
                    // image-bottom gives 3; image and image-top give 1.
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
                        // An unclosed block runs to the end of the text; the loop's i++ then steps
                        // past the closing brace.
                        int close = raw.indexOf('}', i);
                        if (close < 0) {
                            close = raw.length();
                        }
                        // Split on backslashes: "{\k20\i1}" gives "", "k20" and "i1".
                        for (String tag : raw.substring(i + 1, close).split("\\\\")) {
                            tag = tag.trim();
                            if (tag.matches("(k|K|kf|ko)\\d+")) {
                                // Centiseconds to ms: \k20 on a line starting at 62500 ms moves
                                // wordEnd to 62700. The offset is the text length before the word.
                                wordEnd += 10L * Long.parseLong(tag.replaceAll("\\D", ""));
                                page.wordTimings.add(new KaraokePage.WordTiming(wordEnd, text.length()));
                            } else if (tag.equals("i1")) {
                                page.fontStyle = "italic";
                            } else if (tag.startsWith("link=")) {
                                linkStart = text.length();
                                linkTarget = tag.substring(5);
                            } else if (tag.equals("link") && linkTarget != null) {
                                // A closing {\link} with no open link is ignored; a second link=
                                // before it restarts the link.
                                page.links.add(new KaraokePage.Link(linkStart, text.length() - linkStart, linkTarget));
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
                // Its word timings and links are dropped with it.
                if (text.length() == 0) {
                    continue;
                }
                page.text = text.toString();
                pages.add(page);
            }
        }
        return pages;
    }
}

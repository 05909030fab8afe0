/*
 * Supplies the ViewPager with one view per book page. Each view holds a BearWebView loading that
 * page's file, a title label and a strip of pagemark and note icons. In right-to-left mode pager
 * positions are mirrored against page indices. Holders of the pages currently instantiated are
 * kept by pager position. This lets cursor updates from the fragment redraw icons on pages already
 * shown, and lets highlightPage fade the current page's title. Pagemarks and notes are grouped per
 * page in two maps that are rebuilt wholesale from each new cursor.
 */
package app.reader.pages;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import app.audio.AudioPlayer;
import app.audio.LongAudioPlayer.LongAudioState;
import app.book.Book;
import app.book.PolarJsBridge;
import app.book.Publication;
import app.book.PublicationActivity;
import app.concurrency.ReaderUtils;
import app.data.publication.Note;
import app.data.publication.PageMarkItem;
import app.data.publication.PublicationDao;
import app.data.publication.SelfEvaluationStore;
import app.network.SyncManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.dalnotra.reader.ui.BearWebView;
import uk.nimbl.eesforschools.R;

/**
 * The page that will be inserted in the pager
 * <WebView>
 * <WebView/>
 * <TextView id="@id/page_title_fader">{page title that fades out momentarily after display }</TextView>
 * <ViewGroup id="@id/pagemarks_notes_holder">
 * <!-- this is where pagemark and notes icons are going to appear -->
 * <ImageView alt="pagemark" />
 * <ImageView alt="note" />
 * </ViewGroup>
 */
public class ReaderPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

    /**
     * Contains only positions currently instantiated: entries are added in instantiateItem and
     * removed in destroyItem.
     */
    private SparseArray<PageHolder> holders = new SparseArray<>();
    private Publication book;
    private final boolean rtl;
    private final PublicationActivity activity;

    /**
     * Keyed by Book.Item, so icon lookups depend on items read from cursors being equal to those
     * returned by getPageAt.
     */
    private final PagemarkMultiMap pagemarks = new PagemarkMultiMap();
    private final NoteMultiMap notes = new NoteMultiMap();

    // the grain at which to display the title
    private int titleMode; // 100 shows the book title, 101 the page title

    /**
     * One params object, an s by s square with margin m on left and right, is given to every icon.
     */
    private ViewGroup.MarginLayoutParams iconParams;
    private IconCache iconCache;

    /**
     * Built lazily at the first note icon, then shared by every note icon.
     */
    private Drawable editIcon;

    public ReaderPagerAdapter(final PublicationActivity activity, final PagerFragment.PagerCallbacks listener, boolean rtl) {
        this.activity = activity;
        this.book = activity.navigator;
        this.listener = listener;
        this.rtl = rtl;

        iconCache = new IconCache(activity);

        Resources resources = activity.getResources();

        int s = resources.getDimensionPixelSize(R.dimen.pager_note_or_pagemark_icon_size);
        int m = resources.getDimensionPixelSize(R.dimen.pager_note_or_pagemark_icon_margin);
        iconParams = new ViewGroup.MarginLayoutParams(s, s);
        iconParams.setMargins(m, 0, m, 0);

        // titleMode comes from the publication's contents granularity and picks which title a page
        // shows.
        titleMode = book.contentsGranularity;
    }

    /**
     * Returns null instead of throwing when the position has no page.
     */
    public Book.Item getItem(int pageLoc) {
        try {
            return book.getPageAt(translatePosition(pageLoc));
        } catch (Publication.ItemNotFoundException x) {
            return null;
        }
    }

    // pager position of the given item; items without a valid index map to the first position
    int indexOf(Book.Item item) {
        // For example, with 10 pages in right-to-left mode, index 2 gives position 10 - 1 - 2 = 7.
        // A negative index returns 0 untranslated, which in right-to-left mode is the last page.
        int index = item.index;
        if (index < 0) {
            return 0;
        }
        return translatePosition(index);
    }

    public PageHolder getHolderFor(int position) {
        return holders.get(position);
    }

    /**
     * Mirrors positions in right-to-left mode and is its own inverse: with 10 pages, 0 maps to 9
     * and 9 back to 0. In left-to-right mode it returns the value unchanged.
     */
    private int translatePosition(int unsafePos) {
        if (rtl) {
            return book.getPageCount() - 1 - unsafePos;
        } else {
            return unsafePos;
        }
    }

    // creates the page view for a position
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Book.Item page;
        String url;
        try {
            page = book.getPageAt(translatePosition(position));
            // A missing page falls back to the error page, and that page gets no script bridge,
            // title or icons.
            url = page.path + "/" + page.fileName;
        } catch (Publication.ItemNotFoundException x) {
            page = null;
            url = "error/error.html";
        }

        View root = LayoutInflater.from(container.getContext()).inflate(R.layout.pager_page, container, false);
        PageHolder holder = new PageHolder((ViewGroup) root);
        holder.setPagemarkHolder(root.findViewById(R.id.pagemarks_notes_holder));
        holder.setTitleView(root.findViewById(R.id.page_title_fader));
        holder.setWebView(root.findViewById(R.id.page_web_view));
        // Registered before loading so that loader updates and highlighting can reach this page at
        // once.
        holders.put(position, holder);

        // Links followed inside the page go to the fragment's callbacks.
        holder.getWebView().setOnBearLinkFollowedListener(listener);
        holder.getWebView().loadUrl(activity.files.toUri(url));
        if (page != null) {
            WebView wv2 = holder.getWebView();
            // The bridge is exposed to page scripts as "polar" and receives this page and the
            // publication.
            wv2.addJavascriptInterface(new PolarJsBridge(new WebViewBridge(wv2, page), wv2.getContext(), book, page, null), "polar");
            TextView tv = holder.getTitleView();
            // Any titleMode other than the two handled leaves the layout's own title text.
            switch (titleMode) {
                case 100:
                    tv.setText(page.book.title);
                    break;
                case 101:
                    tv.setText(page.title);
                    break;
            }
            addMarkIcons(holder, page);
        }

        container.addView(root);
        return root;
    }

    /**
     * Rebuilds the icon strip from scratch, so it is safe to call again whenever the maps change.
     * Pagemarks come first, then notes, each in list order. If the layout has no holder view,
     * nothing is drawn.
     */
    private void addMarkIcons(final PageHolder holder, final Book.Item page) {
        ViewGroup pmHolder = holder.getPagemarkHolder();
        if (pmHolder == null) {
            return;
        }
        pmHolder.removeAllViews();
        if (pagemarks.containsKey(page)) {
            for (PageMarkItem pm : pagemarks.get(page)) {
                ImageView pmIcon = new ImageView(activity);
                pmIcon.setLayoutParams(iconParams);
                pmIcon.setImageDrawable(iconCache.getDrawable(pm.mark));
                pmIcon.setOnClickListener(new PagemarkClickListener(this, pm));
                pmHolder.addView(pmIcon);
            }
        }
        if (notes.containsKey(page)) {
            for (Note note : notes.get(page)) {
                Context context = pmHolder.getContext();
                ImageView noteIcon = new ImageView(context);
                noteIcon.setLayoutParams(iconParams);
                // Built on first need from the strip's context, then reused for every later note.
                if (editIcon == null) {
                    editIcon = ReaderUtils.createLayeredIcon(context, R.drawable.maticon_edit_black_24dp, R.drawable.notes_display_bg);
                }
                noteIcon.setImageDrawable(editIcon);
                pmHolder.addView(noteIcon);
                noteIcon.setOnClickListener(new NoteClickListener(this, note));
            }
        }
    }

    // removes the page view of a position
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The returned root is the page key, so removing it undoes instantiateItem. The web view
        // is then detached and destroyed to release it; a position with no holder stops after the
        // view removal.
        container.removeView((View) object);
        PageHolder holder = holders.get(position);
        if (holder == null) {
            return;
        }
        holders.remove(position);
        holder.getRoot().removeView(holder.getWebView());
        holder.getWebView().destroy();
    }

    // number of pages
    @Override
    public int getCount() {
        return book.getPageCount();
    }

    // whether the view belongs to the object
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page's root view as its key, so identity comparison is
        // enough.
        return view == object;
    }

    /**
     * Set from the constructor argument and read at tap or script time by the click listeners and
     * WebViewBridge.
     */
    PagerFragment.PagerCallbacks listener;

    void updatePagemarks(Publication book, Cursor cursor) {
        PageMarkItem item;
        pagemarks.clear();
        // Rewinds the cursor, because a redelivered cursor may already have been read to its end.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            // Rows that readPagemark cannot turn into an item are skipped.
            item = ReaderUtils.readPagemark(book, cursor);
            if (item != null) {
                if (!pagemarks.containsKey(item.page)) {
                    pagemarks.put(item.page, new ArrayList<>());
                }
                pagemarks.get(item.page).add(item);
            }
        }
        // Redraws icons on every live page, translating each pager position back into a page index
        // before lookup.
        for (int i = 0, s = holders.size(); i < s; ++i) {
            try {
                Book.Item page = this.book.getPageAt(translatePosition(holders.keyAt(i)));
                addMarkIcons(holders.valueAt(i), page);
            } catch (Publication.ItemNotFoundException pxc) {
                // item is gone - no update to be done
            }
        }
    }

    void updateNotes(Cursor cursor) {
        Note item;
        notes.clear();
        // Rewinds the cursor before reading, as in updatePagemarks.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            item = ReaderUtils.readNote(book, cursor);
            if (item != null) {
                if (!notes.containsKey(item.page)) {
                    notes.put(item.page, new ArrayList<>());
                }
                notes.get(item.page).add(item);
            }
        }
        // Same redraw as for pagemarks, since one strip shows both kinds of icon.
        for (int i = 0, s = holders.size(); i < s; ++i) {
            try {
                Book.Item page = book.getPageAt(translatePosition(holders.keyAt(i)));
                addMarkIcons(holders.valueAt(i), page);
            } catch (Publication.ItemNotFoundException pxc) {
                // item is gone - no update to be done
            }
        }
    }

    /**
     * The title whose fade is in progress, kept so that stopHighlight can cancel it and restore
     * its opacity.
     */
    private View highlightedView = null;

    void stopHighlight() {
        if (highlightedView != null) {
            highlightedView.animate().cancel();
            highlightedView.setAlpha(1);
        }
        highlightedView = null;
    }

    /**
     * Fades the title to transparent over 300 ms after a 500 ms delay. Stopping first resets any
     * earlier title, and a missing holder simply leaves nothing highlighted.
     */
    void highlightPage(int position) {
        stopHighlight();
        PageHolder holder = holders.get(position);
        TextView title = holder == null ? null: holder.getTitleView();
        highlightedView = title;
        if (title != null) {
            title.animate().setStartDelay(500).setDuration(300).alpha(0);
        }
    }

    /**
     * Groups the views of one instantiated page so that later updates can reach them without
     * searching the layout again.
     */
    public static class PageHolder {
        private ViewGroup root;

        PageHolder(ViewGroup root) {
            this.root = root;
        }

        // the view where the page title container is located in layouts
        private TextView titleView;

        // the view that shows the web contents
        private BearWebView webView;

        // the view where pagemark and note icons are displayed
        private ViewGroup pagemarkHolder;

        public ViewGroup getRoot() {
            return root;
        }

        public ViewGroup getPagemarkHolder() {
            return pagemarkHolder;
        }

        public void setPagemarkHolder(ViewGroup pagemarkHolder) {
            this.pagemarkHolder = pagemarkHolder;
        }

        public TextView getTitleView() {
            return titleView;
        }

        public void setTitleView(TextView titleView) {
            this.titleView = titleView;
        }

        public BearWebView getWebView() {
            return webView;
        }

        public void setWebView(BearWebView webView) {
            this.webView = webView;
        }
    }

    /**
     * Host for the page's script bridge. Only evaluateScript and recordSelfEvaluation do any work.
     * The other methods are empty, return null, or return a fixed long-audio state.
     */
    private class WebViewBridge implements PolarJsBridge.PolarHost {
        private WebView webView;
        private Book.Item page;

        WebViewBridge(WebView webView, Book.Item page) {
            this.webView = webView;
            this.page = page;
        }

        // runs the script in the page on the UI thread
        @Override
        public void evaluateScript(final String script) {
            // Routed through the listener so that the script runs on the UI thread, whatever
            // thread calls it.
            listener.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A "javascript:" URL runs the script inside the already loaded page.
                    webView.loadUrl("javascript:" + script);
                }
            });
        }

        @Override
        public String loadState() {
            return null;
        }

        @Override
        public void saveState(String s) {

        }

        @Override
        public void showCaption(String s) {

        }

        @Override
        public void markTaskAsDone() {

        }

        @Override
        public void setPositionCount(int i) {

        }

        @Override
        public void showButton(String s) {

        }

        @Override
        public void setCurrentPosition(int i) {

        }

        @Override
        public void hideButton(String s) {

        }

        @Override
        public void playAudio(String s) {

        }

        @Override
        public void highlightButton(String s, boolean b) {

        }

        @Override
        public void cancelAudio() {

        }

        @Override
        public void pauseLongAudio(String s) {

        }

        @Override
        public void continueLongAudio(String s) {

        }

        @Override
        public void playLongAudioFrom(String s, double v) {

        }

        @Override
        public LongAudioState queryLongAudioState(String recordingId) {
            return new LongAudioState(null, "invalid", 0);
        }

        @Override
        public void prepareLongAudio(String recordingId, AudioPlayer.PrepareCallback callback) {
            // no op
        }

        @Override
        public void releaseLongAudio(String s) {

        }

        @Override
        public void closeBlob() {

        }

        @Override
        public void restartBlob() {

        }

        @Override
        public PolarJsBridge.HostHandle getHost() {
            return null;
        }

        @Override
        public void recordSelfEvaluation(final int statementNumber, final int rating) {
            // Saves the rating for the page's book, marks the publication as a favourite by its
            // code, then starts a sync. ReaderPagerAdapter.this.book is needed because the local
            // variable hides the field.
            Book book = page.book;
            SelfEvaluationStore.saveEvaluation(activity, book, statementNumber, rating, false);
            PublicationDao.setFavouriteByCode(activity.publicationCode);
            SyncManager.startPublicationSync(ReaderPagerAdapter.this.book, false);
        }

        @Override
        public void recordAssessment(int score, int maxScore) {

        }
    }

    // convenience: multimap from Item to list of Pagemarks
    private static class PagemarkMultiMap extends HashMap<Book.Item, List<PageMarkItem>> {

    }


    // convenience: multimap from Item to list of Notes
    private static class NoteMultiMap extends HashMap<Book.Item, List<Note>> {

    }
}

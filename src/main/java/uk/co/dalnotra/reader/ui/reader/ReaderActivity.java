/*
 * Hosts the reading screen for one publication: a pager fragment tagged "page" shows the pages,
 * and a sidebar in an optional drawer lists chapters, a chapter's chunks and notes, all notes,
 * pagemarks and a note editor. onCreate builds the toolbar, drawer, sidebar adapters and pager,
 * then picks the first page. Page changes go through showPage or the pager callback into
 * setCurrentPage, which updates currentPage, the back history and the sidebar selection. Saved
 * state carries the page, the history, the sidebar mode and the bound chapter across recreation.
 * Back presses unwind the sidebar first, then the drawer, then the page history.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;

import app.book.Book;
import app.book.Publication;
import app.book.PublicationActivity;
import app.data.publication.Note;
import app.data.publication.PageMark;
import app.data.publication.PageMarkItem;
import app.reader.views.BaseDialogFragment;
import app.blob.activity.BlobActivityBase;
import app.reader.pages.PagerFragment;
import app.reader.pages.ReaderPagerAdapter;
import app.reader.annotations.ChapterListAdapter;
import app.reader.annotations.ChunkListAdapter;
import app.reader.annotations.GlobalListAdapter;
import app.reader.annotations.IconCache;
import app.reader.annotations.NoteEditorView;
import app.reader.annotations.NoteListAdapter;
import app.reader.annotations.PageHistory;
import app.reader.annotations.PagemarkAdapter;
import app.reader.annotations.ReaderDataLoaders;
import app.reader.annotations.ReaderHolder;
import app.reader.annotations.ReaderMenu;
import app.reader.annotations.SampleDataSeeder;
import app.reader.annotations.SidebarCallbacks;
import app.reader.annotations.SidebarDrawerListener;
import app.reader.annotations.TickScheduler;
import app.reader.annotations.Ticker;
import app.concurrency.ReaderUtils;
import app.content.AppLocator;

import java.util.ArrayList;
import java.util.Map;

import uk.co.dalnotra.reader.ui.BearWebView;
import uk.nimbl.eesforschools.R;

/**
 * Acts as the listener for the pager, the loaders, every sidebar adapter, the menu and the note
 * editor, so those components call back into the methods below.
 */
public class ReaderActivity extends PublicationActivity
    implements PagerFragment.PagerCallbacks, ReaderDataLoaders.Host,
        ChapterListAdapter.ChapterListener, ChunkListAdapter.ChunkListener,
        NoteListAdapter.NoteListener, GlobalListAdapter.GlobalListener,
        PagemarkAdapter.PagemarkListener, ReaderMenu.MenuHost, NoteEditorView.Listener {

    // Activity state
    // --------------

    public ReaderHolder readerState;
    /**
     * Stack of page ids visited before the current one; setCurrentPage pushes onto it and
     * onBackPressed pops from its end.
     */
    public PageHistory pageHistory;

    // Reading UI state
    // ----------------

    // Sidebar
    public SidebarDrawerListener drawerController;
    /**
     * Bound from the layout in onCreate; its currentMode drives back handling and is saved and
     * restored with the instance state.
     */
    public SidebarView sidebar;

    /**
     * Built at the end of the sidebar setup in onCreate, so onCreateOptionsMenu and
     * onOptionsItemSelected rely on onCreate having finished.
     */
    public ReaderMenu menuController;

    // (shortcuts to parts of the sidebar)
    public ChapterListView chapterList;
    /**
     * Its boundChapter is saved as the chapter id, and setCurrentPage rebinds it on every page
     * change except a restore.
     */
    public ChapterContentsView chapterContents;
    public GlobalListAdapter globalNotesAdapter;
    public PagemarkAdapter globalPagemarksAdapter;

    // Currently displayed page
    public Book.Item currentPage;

    /**
     * Its handler and tickRunnable are recreated on each onResume and removed on onPause, so ticks
     * only run while the activity is resumed.
     */
    public TickScheduler refreshHandler;
    /**
     * Holds two maps from pagemark ordinal to drawable, one for normal and one for reversed icons,
     * filled lazily by getPagemarkIcon.
     */
    public IconCache pagemarkIconCache;

    // Public API
    // ----------

    /** Retrieve a (cached) pagemark icon. */
    public static Drawable getPagemarkIcon (Context context, PageMark mark, boolean reverse) {
        // The context may be a wrapper, so the activity is found by unwrapping rather than by a
        // direct cast.
        ReaderActivity activity = findReaderActivity(context);
        if (activity != null) {
            IconCache cache = activity.pagemarkIconCache;
            // The reverse flag chooses the map, so the same mark can have one normal and one
            // reversed icon cached side by side.
            Map<Integer, Drawable> icons = reverse ? cache.highlightIcons : cache.normalIcons;
            Integer key = mark.ordinal();
            // Each icon is loaded once per mark and per map; later calls return the stored
            // drawable.
            if (!icons.containsKey(key))
                icons.put(key, ReaderUtils.loadIcon(cache.context, mark.iconRes, reverse));
            return icons.get(key);
        } else {
            // With no reader activity in the context chain there is no cache, so a plain
            // primary-colour drawable is returned and nothing is stored.
            return new ColorDrawable(ContextCompat.getColor(context, R.color.material_primary));
        }
    }


    // Callbacks
    // ---------

    // Called by the pager when a page becomes visible.
    @Override public void onPageBecameVisible(Book.Item page) {
        // Reason 3 marks a pager-driven change, so the page that was showing is pushed onto the
        // back history.
        setCurrentPage(page, 3);
    }

    // Open a linked page, or the linked blob if no page matches.
    @Override public void onLinkFollowed(String itemId) {
        // Reason 4 is a followed link; openPage returns false only when no page has this id, which
        // is when the id is tried as a blob.
        if (!openPage(itemId, 4)) {
            // Switch to a blob intent if necessary.
            try {
                ReaderHolder holder = readerState;
                // Throws ItemNotFoundException when the id is neither a page nor a blob; the link
                // is then ignored.
                Book.Blob blob = navigator.getBlob(itemId);
                // The blobOpen flag stops a second blob activity from launching while one is open.
                // onActivityResult with request 1 clears it again.
                if (!holder.blobOpen) {
                    BlobActivityBase.startBlobActivity(holder.activity, blob);
                    holder.blobOpen = true;
                }
            } catch (Publication.ItemNotFoundException _e) {
                // Unobserved.
            }
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // When a drawer exists its toggle gets first chance at the item, so the home button opens
        // or closes the sidebar instead of reaching the menu.
        if (!drawerController.noDrawer && drawerController.toggle.onOptionsItemSelected(item))
            return true;
        // Every other item is passed to the menu controller before the default handling runs.
        menuController.onMenuAction(item);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Confirms and deletes one pagemark, using the extra bundle that confirmRemovePagemark puts in
     * its arguments.
     */
    public static class RemovePagemarkDialog extends BaseDialogFragment {
        /**
         * Fragments are recreated through the no-argument constructor, so all data comes from the
         * arguments bundle, not fields.
         */
        public RemovePagemarkDialog () {

        }

        @Override public void onDialogConfirmed (Activity activity) {
            // Keys must match those written by confirmRemovePagemark: "publication-code",
            // "page-id" and "mark-ordinal".
            Bundle extra = getExtraBundle();
            ReaderUtils.deletePagemark(extra.getString("publication-code"),
                    extra.getString("page-id"),
                    extra.getInt("mark-ordinal"));
        }

        @Override public Drawable getIconDrawable () {
            // Shows the normal, non-reversed icon of the mark being removed, looked up through the
            // cache of the hosting activity.
            return ReaderActivity.getPagemarkIcon(this.getActivity(), PageMark.fromOrdinal(this.getExtraBundle().getInt("mark-ordinal")), false);
        }
    }


    // Lifecycle
    // ---------

    @Override public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is not stored; the constructor gets this activity as host, the publication
        // and the loader manager.
        new ReaderDataLoaders(this, navigator, LoaderManager.getInstance(this));

        // Created before the views because onResume starts its ticker from this field.
        this.refreshHandler = new TickScheduler(navigator);

        // Holds the blobOpen flag used by onLinkFollowed and cleared in onActivityResult.
        this.readerState = new ReaderHolder(this);

        // The layout must be set before any findViewById below, or every view lookup would return
        // null.
        this.setContentView(R.layout.reader_activity);
        Toolbar toolbar = findViewById(R.id.reader_appbar);
        // The layout may lack an app bar; the title setup is then skipped and a null toolbar is
        // handed to the drawer and menu controllers.
        if (toolbar != null) {
            this.setSupportActionBar(toolbar);
            if (this.getResources().getBoolean(R.bool.reader_show_title_in_appbar)) {
                ActionBar actionBar = this.getSupportActionBar();
                CharSequence title;
                if (navigator.subtitle != null) {
                    // Title and subtitle are joined by one space; for title "Maths" (5 characters)
                    // and subtitle "Book 2" the text is "Maths Book 2".
                    SpannableString spannableTitle = new SpannableString(
                        navigator.title + ' ' + navigator.subtitle
                    );
                    // The span starts after the space, at title length plus one, so in the example
                    // characters 6 to 12 ("Book 2") get the subtitle style.
                    spannableTitle.setSpan(
                        new TextAppearanceSpan(this, R.style.reader_appbar_pub_subtitle),
                        navigator.title.length() + 1, spannableTitle.length(), 0
                    );
                    title = spannableTitle;
                } else
                    title = navigator.title;
                actionBar.setTitle(title);
            } else
                this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        this.drawerController = new SidebarDrawerListener(
            this, findViewById(R.id.reader_drawer_layout), toolbar
        );

        this.pagemarkIconCache = new IconCache(this);

        {
            // Sidebar
            Publication pub = this.navigator;

            Toolbar sidebarToolbar = findViewById(R.id.reader_sidebar_header_toolbar);
            TextView titleView = findViewById(R.id.reader_sidebar_header_pub_main_title);
            TextView subtitleView = findViewById(R.id.reader_sidebar_header_pub_subtitle);
            titleView.setText(pub.title);

            // A missing subtitle hides its view, so the header collapses instead of showing an
            // empty line.
            if (pub.subtitle != null)
                subtitleView.setText(pub.subtitle);
            else
                subtitleView.setVisibility(View.GONE);

            this.sidebar = findViewById(R.id.reader_sidebar_view);
            // SidebarCallbacks builds the note editor views shown when a note is opened in the
            // sidebar.
            sidebar.setNoteEditorViewFactory(new SidebarCallbacks(this));
            this.chapterList = findViewById(R.id.reader_chapter_list_view);
            this.chapterList.setAdapter(new ChapterListAdapter(pub, this));

            this.chapterContents = findViewById(R.id.reader_chapter_contents_view);
            // The chunk and note adapters are stored on the view as well as attached, so
            // setCurrentPage and the restore code can reach them through chapterContents.
            chapterContents.chunkAdapter = new ChunkListAdapter(this);
            chapterContents.chunkList.setAdapter(chapterContents.chunkAdapter);
            chapterContents.noteAdapter = new NoteListAdapter(this);
            chapterContents.noteList.setAdapter(chapterContents.noteAdapter);

            this.globalNotesAdapter = new GlobalListAdapter(pub, this);
            GlobalNoteListView globalNotesList = findViewById(R.id.reader_global_notes_view);
            globalNotesList.setAdapter(globalNotesAdapter);
            this.globalPagemarksAdapter = new PagemarkAdapter(pub, this);
            GlobalPagemarkListView globalPagemarksList = findViewById(R.id.reader_global_pagemarks_view);
            globalPagemarksList.setAdapter(globalPagemarksAdapter);

            // The drawer controller is created before the sidebar is found, so the sidebar is
            // attached to it afterwards.
            drawerController.sidebar = sidebar;

            // The menu controller gets both the app bar and the sidebar header toolbar, plus a
            // seeder built for this publication.
            this.menuController = new ReaderMenu(
                this, toolbar, sidebarToolbar, new SampleDataSeeder(this, pub), this
            );
        }

        // A fresh history is created on every create; onRestoreInstanceState replaces its ids when
        // a saved list exists.
        this.pageHistory = new PageHistory();

        // Ensure we've got all the pages available at the start.
        if (getSupportFragmentManager().findFragmentByTag("page") == null) {
            // After recreation the fragment manager restores the tagged pager itself, so it is
            // only added when no "page" fragment exists yet.
            Fragment f = new PagerFragment();
            getSupportFragmentManager().beginTransaction()
                .add(R.id.reader_pages_container, f, "page")
                .commit();
        }
        FragmentManager fm = this.getSupportFragmentManager();
        // Runs the add now so that showPage below can find the pager by its tag and move it to the
        // first page.
        fm.executePendingTransactions();

        // Get the page set up if we're going up now. (Otherwise we let onRestoreInstanceState take care of business.)
        if (savedInstanceState == null) {
            Intent i = this.getIntent();
            // A page id from the intent is tried first; an unknown id leaves pageToOpen null.
            String pageItemIdArgument = i.getExtras().getString("page_id");
            Book.Item pageToOpen = null;
            if (pageItemIdArgument != null) {
                try {
                    pageToOpen = navigator.getPageById(pageItemIdArgument);
                } catch (Publication.ItemNotFoundException e) {
                }
            }
            if (pageToOpen == null) {
                // If we haven't got a valid page ID to open, give a chapter ID a go.
                String chapterItemIdArgument = i.getExtras().getString("chapter_id");
                if (chapterItemIdArgument != null) {
                    try {
                        // A chapter id opens the first item of its first section.
                        pageToOpen = navigator.getChapter(chapterItemIdArgument).sections.get(0).items.get(0);
                    } catch (Publication.ItemNotFoundException e) {
                    }
                }
            }
            try {
                // Falls back to the first page; if the publication has none the activity finishes
                // without showing anything.
                if (pageToOpen == null)
                    pageToOpen = navigator.getPageAt(0);
            } catch (Publication.ItemNotFoundException e) {
                this.finish();
                return;
            }
            // Reason 1 is a program request, so nothing is pushed onto the still empty history.
            showPage(pageToOpen, 1);
        }
    }

    @Override public void onPostCreate (Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toggle only exists when there is a drawer, so its icon is synced to the drawer state
        // after the views are restored.
        if (!this.drawerController.noDrawer)
            drawerController.toggle.syncState();
    }

    @Override public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads currentPage.id directly, so a page must have been set by this point.
        outState.putString("page_id", this.currentPage.id);
        outState.putStringArrayList("page_id_history", pageHistory.pageIds);
        outState.putSerializable("sidebar_state", sidebar.currentMode);
        outState.putSerializable("sidebar_history", sidebar.previousMode);

        // If the sidebar is showing a NoteEditorView, we need to save some extra information about the note.
        if (sidebar.currentMode == SidebarView.SidebarMode.SHOWING_NOTE_EDITOR) {
            outState.putLong("note_editor_note_id", sidebar.noteEditorView.noteId);
            outState.putBoolean("note_editor_text_changed", sidebar.noteEditorView.textEdited);
        }

        Book chapter = this.chapterContents.boundChapter;
        // -1 stands for no bound chapter and is the value the restore code skips.
        outState.putSerializable("chapter_info_chapter", chapter == null ? -1 : chapter.id);
        // Stores whether the layout had no drawer; on restore this flag asks for the drawer to be
        // opened again.
        outState.putBoolean("drawer_was_pinned", this.drawerController.noDrawer);
    }

    @Override public void onRestoreInstanceState (Bundle savedInstanceState) {
        // Restore the sidebar view.
        if (savedInstanceState != null) {
            // Each saved mode is shown again; the chapter list mode needs nothing because it is
            // not restored here.
            SidebarView.SidebarMode mode = (SidebarView.SidebarMode) savedInstanceState.getSerializable("sidebar_state");
            if (mode != null) {
                if (mode == SidebarView.SidebarMode.SHOWING_CHAPTER_CONTENTS)
                    sidebar.showPanel(mode);
                else if (mode == SidebarView.SidebarMode.SHOWING_NOTE_EDITOR) {
                    long noteId = savedInstanceState.getLong("note_editor_note_id");
                    boolean textChanged = savedInstanceState.getBoolean("note_editor_text_changed");
                    // The editor is rebuilt from the note id with null text and the saved edited
                    // flag, then previousMode is restored so back returns to the right panel.
                    sidebar.showNoteEditor(new NoteEditorView.NoteData(noteId, null, textChanged));
                    sidebar.previousMode = (SidebarView.SidebarMode) savedInstanceState.getSerializable("sidebar_history");
                } else if (mode == SidebarView.SidebarMode.SHOWING_GLOBAL_NOTES)
                    sidebar.showPanel(mode);
                else if (mode == SidebarView.SidebarMode.SHOWING_GLOBAL_PAGEMARKS)
                    sidebar.showPanel(mode);
            }
        }

        // Restore the chapter shown in the chapter contents view.
        if (savedInstanceState != null) {
            // The restored chapter is bound here; showPage with reason 2 below skips rebinding, so
            // this binding stays in place.
            int chapterIndex = savedInstanceState.getInt("chapter_info_chapter", -1);
            if (chapterIndex != -1) {
                try {
                    Publication pub = chapterContents.publication;
                    Book chapter;
                    try {
                        // An out-of-range index is turned into ItemNotFoundException so both
                        // failure kinds leave the chapter view unchanged.
                        chapter = pub.chapters.get(chapterIndex);
                    } catch (IndexOutOfBoundsException e) {
                        throw new Publication.ItemNotFoundException();
                    }
                    chapterContents.bindChapter(chapter);
                } catch (Publication.ItemNotFoundException e) {
                    // Leave the chapter view as it is.
                }
            }
        }

        // Open the drawer again if it was pinned open before.
        boolean notShowingChapterList = this.sidebar.currentMode != SidebarView.SidebarMode.SHOWING_CHAPTER_LIST;
        // The drawer is reopened only if the sidebar shows something other than the chapter list,
        // the flag was saved as true and a drawer exists now.
        if (notShowingChapterList && savedInstanceState.getBoolean("drawer_was_pinned", false)
                && !drawerController.noDrawer)
            drawerController.drawer.openDrawer(Gravity.START);

        super.onRestoreInstanceState(savedInstanceState);

        // Restore page history.
        ArrayList<String> history = savedInstanceState.getStringArrayList("page_id_history");
        // A missing list keeps the empty history created in onCreate.
        if (history != null)
            pageHistory.pageIds = history;

        // Restore the current page.
        Book.Item currentPage;
        try {
            // An unknown saved page id falls back to the first page, and an empty publication
            // finishes the activity.
            currentPage = this.navigator.getPageById(savedInstanceState.getString("page_id"));
        } catch (Publication.ItemNotFoundException e) {
            try {
                currentPage = this.navigator.getPageAt(0);
            } catch (Publication.ItemNotFoundException e1) {
                this.finish();
                return;
            }
        }
        // Reason 2 keeps the history unchanged and leaves the chapter bound above.
        this.showPage(currentPage, 2);
    }

    @Override public boolean onCreateOptionsMenu (Menu menu) {
        ReaderMenu readerMenu = menuController;
        // The inflater comes from the menu controller's host, and the development item is removed
        // when hideDevel is set.
        readerMenu.fragmentHost.getMenuInflater().inflate(R.menu.reader_menu, menu);
        if (readerMenu.hideDevel)
            menu.removeItem(R.id.reader_menu_devel);
        return true;
    }

    @Override public void onResume () {
        NoteEditorView editor = this.sidebar.noteEditorView;
        // The editor listens to its own text changes only while resumed; onPause removes the same
        // listener.
        if (editor != null)
            editor.editText.addTextChangedListener(editor);
        super.onResume();
        // A new Handler and Ticker are made on each resume and the ticker is posted at once;
        // onPause removes the runnable stored here.
        TickScheduler scheduler = this.refreshHandler;
        (scheduler.handler = new Handler()).post(scheduler.tickRunnable = new Ticker(scheduler));
    }

    @Override public void onPause () {
        NoteEditorView editor = this.sidebar.noteEditorView;
        if (editor != null)
            editor.editText.removeTextChangedListener(editor);
        super.onPause();
        TickScheduler scheduler = this.refreshHandler;
        scheduler.handler.removeCallbacks(scheduler.tickRunnable);
    }

    @Override public void onStop () {
        // Stores the current page id in preferences named "pub." plus the publication code, under
        // "current_page"; apply writes in the background.
        if (this.currentPage != null)
            this.getSharedPreferences("pub." + this.publicationCode, Context.MODE_PRIVATE).edit().
                putString("current_page", this.currentPage.id).apply();

        // Save pending edits of the open note.
        NoteEditorView editor = this.sidebar.noteEditorView;
        // An open editor that has not finished still holds the text, so it is written back here
        // when it was edited and is not empty.
        if (editor != null && !editor.finished) {
            NoteEditorView.Listener listener = editor.listener;
            long noteId = editor.noteId;
            String text = editor.getText();
            boolean textEdited = editor.textEdited;
            PublicationActivity activity = (ReaderActivity) listener;
            if (textEdited && !text.isEmpty())
                ReaderUtils.updateNote(activity.publicationCode, noteId, text);
        }
        super.onStop();
    }

    @Override public void onBackPressed () {
        // First step: while the sidebar is visible, a back press moves within it; from the note
        // editor it returns to the previous panel, from any other panel except the chapter list it
        // shows the chapter list.
        if (drawerController.noDrawer || drawerController.drawer.isDrawerOpen(Gravity.START)) {
            boolean handled;
            SidebarView.SidebarMode mode = sidebar.currentMode;

            if (mode == SidebarView.SidebarMode.SHOWING_NOTE_EDITOR) {
                // Close the note editor and return to the previous sidebar view.
                sidebar.restorePreviousView();
                handled = true;
            } else if (mode == SidebarView.SidebarMode.SHOWING_CHAPTER_LIST) {
                // The chapter list is the top level, so the press falls through to the next steps.
                handled = false;
            } else {
                // Otherwise go back to the chapter list.
                sidebar.showChapterList();
                handled = true;
            }

            if (handled) return;
        }

        // Second, if the drawer is now open, close the drawer.
        if (!drawerController.noDrawer && drawerController.drawer.isDrawerOpen(Gravity.START)) {
            drawerController.drawer.closeDrawers();
            return;
        }

        // Base case: Navigate back to the last page we were at in the document,
        // if we actually have any pages in the stack.
        // Fallthrough case: Leave the activity.
        String last;
        // Third step: pops the newest history id; with history [A, B] the press opens B with
        // reason 5, leaving [A] and not pushing the page being left.
        if (pageHistory.pageIds.isEmpty())
            last = null;
        else {
            ArrayList<String> pageIds = pageHistory.pageIds;
            last = pageIds.get(pageIds.size() - 1);
            pageIds.remove(pageIds.size() - 1);
        }
        // An empty history means there is nowhere back to go, so the activity finishes.
        if (last != null)
            openPage(last, 5);
        else
            this.finish();
    }

    // Configuration
    // -------------

    @Override public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer toggle must see configuration changes to keep its icon right, and exists only
        // with a drawer.
        if (!drawerController.noDrawer)
            drawerController.toggle.onConfigurationChanged(newConfig);
    }

    // Page management
    // ---------------

    public static ReaderActivity findReaderActivity (Context context) {
        // Unwraps wrapper contexts until a ReaderActivity or a non-wrapper is reached; any other
        // context fails the cast and gives null.
        while (! (context instanceof ReaderActivity) && context instanceof ContextWrapper)
            context = ((ContextWrapper) context).getBaseContext();
        try {
            return (ReaderActivity) context;
        } catch (ClassCastException e) {
            return null;
        }
    }

    /**
     * Returns false instead of throwing when the id is not a page, so callers such as
     * onLinkFollowed can try other handling.
     */
    public final boolean openPage (String id, int reason) {
        try {
            showPage(navigator.getPageById(id), reason);
            return true;
        } catch (Publication.ItemNotFoundException e) {
            return false;
        }
    }

    /**
     * State is updated before the pager moves, so when the pager reports the same item as visible
     * setCurrentPage finds it already current and does nothing.
     */
    public final void showPage(Book.Item page, int reason) {
        this.setCurrentPage(page, reason);
        PagerFragment pager = (PagerFragment) getSupportFragmentManager().findFragmentByTag("page");
        pager.goToPage(page);
    }

    // Update the activity and sidebar state for the given page.
    // Reasons: 1 program request, 2 restored state, 3 page became visible,
    // 4 followed link, 5 back navigation.
    public final void setCurrentPage(Book.Item page, int reason) {
        // Pages are compared by reference, so only a different item object updates state.
        if (page != this.currentPage) {
            // Push the last page to history unless this is a program request,
            // a state restore or a back navigation.
            PageHistory history = this.pageHistory;
            // Only reasons 3 (page became visible) and 4 (followed link) push the previous page;
            // requests, restores and back moves leave the history alone.
            if (currentPage != null && reason != 5 && reason != 1 && reason != 2)
                history.pageIds.add(currentPage.id);

            // Modify the UI state to let the user know how their journey is going.
            this.currentPage = page;
            // The sidebar marks the new page so the chapter list follows the reader.
            this.sidebar.selectPage(this.currentPage);

            // Navigate to the correct chapter view, except when restoring saved state.
            if (reason != 2)
                this.chapterContents.bindChapter(this.currentPage.book);
            // The chunk for the page's section is highlighted for every reason, including a
            // restore.
            this.chapterContents.setHighlightedChunk(this.currentPage.section);
        }
    }

    // Sidebar intents
    // ---------------

    // When various ChapterViews get clicked cells mapping to Notes, pop-up the notes
    // in the sidebar for further editing.
    @Override public void onNoteTapped (Note note) {
        openNoteEditor(note);
    }

    public final void openNoteEditor (Note note) {
        // Opens the drawer first when there is one, so the editor shown next is visible.
        if (!drawerController.noDrawer)
            drawerController.drawer.openDrawer(Gravity.START);
        sidebar.showNoteEditor(new NoteEditorView.NoteData(note.id, note.text));
    }

    // Return from the note editor, closing the drawer if the chapter list is shown again.
    public final void closeNoteEditor () {
        sidebar.restorePreviousView();
        // Returning to the chapter list closes the drawer; returning to any other panel keeps it
        // open.
        if (!drawerController.noDrawer && sidebar.currentMode == SidebarView.SidebarMode.SHOWING_CHAPTER_LIST)
            drawerController.drawer.closeDrawers();
    }

    @Override public void onPagemarkTapped(PageMarkItem pagemarkItem) {
        confirmRemovePagemark(pagemarkItem);
    }

    public final void confirmRemovePagemark(PageMarkItem pagemark) {
        Bundle extra = new Bundle();
        // The ordinal, publication code and page id are all the dialog needs, since it is rebuilt
        // from its arguments alone.
        extra.putInt("mark-ordinal", pagemark.mark.ordinal());
        extra.putString("publication-code", this.navigator.publicationCode);
        extra.putString("page-id", pagemark.page.id);

        BaseDialogFragment dialog = new RemovePagemarkDialog();
        Bundle args = new Bundle();
        args.putInt("title", R.string.remove_pagemark_dialog_title);
        // The message format is filled with the mark's label string, so the dialog names the mark
        // type being removed.
        args.putString("message-str",
            String.format(
                this.getString(R.string.remove_pagemark_dialog_message_fmt),
                this.getString(pagemark.mark.labelRes)
            )
        );
        // Nested under "extra", which the dialog reads back with getExtraBundle.
        args.putBundle("extra", extra);
        FragmentManager fm = this.getSupportFragmentManager();
        dialog.setArguments(args);
        dialog.show(fm, "confirmdialog");
    }

    // Integration with other activities
    // ---------------------------------

    // Handle intents from activities that the ReaderActivity triggers.
    @Override public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Request 1: the blob activity was closed.
        if (requestCode == 1) {
            // Clearing the flag lets the next blob link launch a blob activity again.
            readerState.blobOpen = false;

            // Close any players that we might have in the webview.
            PagerFragment f = (PagerFragment) getSupportFragmentManager().findFragmentByTag("page");
            if (f != null) {
                ReaderPagerAdapter adapter = f.adapter;
                // Only the web view of the page now shown gets the "closed-blob" event; the holder
                // or its web view may be missing, which skips the event.
                int currentItem = f.pager.getCurrentItem();
                ReaderPagerAdapter.PageHolder holder = adapter.getHolderFor(currentItem);
                BearWebView wv = holder == null ? null : holder.getWebView();
                if (wv != null)
                    wv.dispatchBearEvent("closed-blob");
            }
        }

        // Result 5: a blob asked to open a linked page.
        if (resultCode == 5)
            openPage(data.getStringExtra("blob_page_link_id"), 4);
    }

    // Forward permission results to the permission helper.
    @Override public void onRequestPermissionsResult (int requestCode, @NonNull String permissions[],
                                       @NonNull int[] grantResults) {
        // Only the request code 2201 is forwarded with the grant results; others are ignored.
        if (requestCode == 2201)
            AppLocator.onPermissionResult(this, grantResults);
    }

}

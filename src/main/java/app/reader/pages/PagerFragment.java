/*
 * Hosts a ViewPager of book pages and builds a ReaderPagerAdapter whenever its view is created.
 * Two loaders feed that adapter cursors of this publication's pagemarks and notes. The host
 * activity receives page, tap and link events if it implements PagerCallbacks; otherwise, and
 * after detach, a no-op listener takes its place. A page requested before the view exists is
 * stored and applied once the pager has its adapter. Scroll state drives title highlighting: when
 * the pager is idle the current title fades out, and any other state stops the fade.
 */
package app.reader.pages;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import app.book.Book;
import app.book.Publication;
import app.book.PublicationActivity;
import app.concurrency.ReaderUtils;
import app.data.publication.Note;
import app.data.publication.PageMarkItem;

import java.util.ArrayList;

import uk.co.dalnotra.reader.ui.BearWebView;
import uk.nimbl.eesforschools.R;

public class PagerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Null before onCreateView and after onDestroyView; goToPage relies on this to decide whether
     * to defer the move.
     */
    public ViewPager pager;
    /**
     * Set in onAttach and handed to the adapter in onCreateView, so the adapter keeps whichever
     * listener was current when the view was built.
     */
    PagerCallbacks listener;
    public ReaderPagerAdapter adapter;

    /**
     * Provide an implementation of this interface to receive notifications about events in the book reader pager.
     */
    public interface PagerCallbacks extends BearWebView.OnBearLinkFollowedListener {
        // call this back one item becomes visible to user
        void onPageBecameVisible(Book.Item item);

        // call in the event a pagemark is tapped
        void onPagemarkTapped(PageMarkItem pagemark);

        // call in the event a note icon is tapped
        void onNoteTapped(Note note);

        /**
         * Used by the adapter's script bridge to run page scripts on the UI thread.
         */
        void runOnUiThread(Runnable runnable);
    }

    // this is noOp listener - it does nothing except to ensure that listener never becomes null
    private static PagerCallbacks noOpListener = new PagerCallbacks() {
        @Override
        public void onPageBecameVisible(Book.Item item) {
        }

        @Override
        public void onPagemarkTapped(PageMarkItem pagemark) {
        }

        @Override
        public void onNoteTapped(Note note) {
        }

        @Override
        public void onLinkFollowed(String url) {
        }

        @Override
        public void runOnUiThread(Runnable runnable) {
        }
    };

    /**
     * Page asked for while no pager existed. It stays set after being applied, so a recreated view
     * moves to it again.
     */
    private Book.Item pendingPage;

    public void goToPage(Book.Item item) {
        if (pager == null) {
            pendingPage = item;
            return;
        }
        // indexOf turns the page into a pager position, mirroring it for right-to-left layouts.
        pager.setCurrentItem(adapter.indexOf(item));
    }

    // creates the pager view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        View view = inflater.inflate(R.layout.pager_pager_fragment, container, false);

        pager = view.findViewById(R.id.pages_webview_pager);

        // add page change listener
        PageChangeListener pageListener = new PageChangeListener();
        pager.addOnPageChangeListener(pageListener);

        // provide adapter
        adapter = new ReaderPagerAdapter((PublicationActivity) getActivity(), listener, container.getContext().getResources().getBoolean(R.bool.is_rtl));
        pager.setAdapter(adapter);

        // This runs after setAdapter because setCurrentItem needs the adapter's page count.
        if (pendingPage != null)
            goToPage(pendingPage);

        // A fresh pager already showing position 0 fires no page-selected event, so the listener
        // is called by hand to report the first page.
        if (pager.getCurrentItem() == 0) {
            pageListener.onPageSelected(0);
        }
        // Posting defers the highlight until the pager has laid out and instantiated its pages, so
        // highlightPage can find the current holder.
        pager.post(new Runnable() {
            @Override
            public void run() {
                adapter.highlightPage(pager.getCurrentItem());
            }
        });

        // initLoader reuses an existing loader with the same id across view recreation and
        // redelivers its last cursor to the new adapter.
        LoaderManager.getInstance(this).initLoader(PAGEMARKS_LOADER_ID, null, this);
        LoaderManager.getInstance(this).initLoader(NOTE_LOADER_ID, null, this);

        return view;
    }

    // view is being destroyed
    @Override
    public void onDestroyView() {
        // Clearing the adapter makes ViewPager call destroyItem for each live page, which destroys
        // their web views.
        pager.setAdapter(null);
        pager = null;
        super.onDestroyView();
    }

    // attached to its host
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the callbacks still works, with every event ignored.
        if (context instanceof PagerCallbacks) {
            listener = (PagerCallbacks) context;
        } else {
            listener = noOpListener;
        }
    }

    // detached from its host
    @Override
    public void onDetach() {
        super.onDetach();
        // Resetting here means later page or tap events reaching this fragment go nowhere instead
        // of to a detached activity.
        listener = noOpListener;
    }

    private Publication currentBook() {
        return Publication.forContext(getActivity());
    }

    private static final int PAGEMARKS_LOADER_ID = 0;

    // creates the loader for the given id
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case PAGEMARKS_LOADER_ID:
                Publication book = currentBook();
                String code = book.publicationCode;
                // Selects pagemark rows whose publication_code equals this book's code.
                return ReaderUtils.queryPagemarks(String.format("%s = ?", "publication_code"), new String[]{code});

            case NOTE_LOADER_ID:
                book = currentBook();
                // Resolves to "publication_code = ? AND note IS NOT NULL", so only rows that
                // actually carry note text are loaded.
                String where = String.format("%s = ? AND %s IS NOT NULL", "publication_code", "note");
                String[] selectArgs = {book.publicationCode};
                String query;
                if (where != null) {
                    query = ReaderUtils.buildNoteSelectQuery() + " WHERE " + where;
                } else {
                    query = ReaderUtils.buildNoteSelectQuery();
                }
                return ReaderUtils.getNotesDatabase().createQuery(query, selectArgs);
        }
        // Any id other than the two loader ids gets no loader.
        return null;
    }

    private static final int NOTE_LOADER_ID = 1;

    // loader delivered its data
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each delivery replaces the adapter's whole map for that kind and redraws icons on the
        // pages currently held.
        switch (loader.getId()) {
            case NOTE_LOADER_ID:
                adapter.updateNotes(data);
                break;
            case PAGEMARKS_LOADER_ID:
                adapter.updatePagemarks(currentBook(), data);
                break;
        }
    }

    // loader reset
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Links pager movement to title highlighting and to page-visibility notifications.
     */
    private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        // scroll state changed
        @Override
        public void onPageScrollStateChanged(int state) {
            // Idle means the pager has settled on a page, so its title starts fading; dragging or
            // settling cancels the fade and restores full opacity.
            if(state == ViewPager.SCROLL_STATE_IDLE){
                adapter.highlightPage(pager.getCurrentItem());
            } else {
                adapter.stopHighlight();
            }
        }

        // page selected
        @Override
        public void onPageSelected(int position) {
            // getItem gives null for positions with no page, and then no visibility callback is
            // made.
            Book.Item item = adapter.getItem(position);
            if (item != null)
                listener.onPageBecameVisible(item);

            ReaderPagerAdapter.PageHolder holder = adapter.getHolderFor(position);
            // The page may not be instantiated yet; when it is, its web view receives a
            // "became-visible" event.
            BearWebView webView = holder == null ? null : holder.getWebView();
            if (webView != null) {
                webView.dispatchBearEvent("became-visible");

            }
        }
    }

}

package app.reader.annotations;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.book.Book;
import app.concurrency.ReaderUtils;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.co.dalnotra.reader.ui.reader.SidebarView;
import uk.nimbl.eesforschools.R;

/**
 * This class:
 *  (1) registers the drawer toggle and itself as listeners on the drawer.
 *  (2) when the drawer closes, hides the keyboard of the {@link Sidebar}
 *      and deletes an empty note still being edited there.
 */
public class SidebarDrawerListener extends DrawerLayout.SimpleDrawerListener {
    /**
     * Created only when a drawer exists; otherwise it stays null.
     */
    public ActionBarDrawerToggle toggle;

    public DrawerLayout drawer;
    public boolean noDrawer;

    public interface Sidebar {
        void showChapterList();
        void selectPage(Book.Item item);
        void showNoteEditor(NoteEditorView.NoteData noteData);
        void restorePreviousView();
    }

    public SidebarDrawerListener(
        Activity activity
        ,DrawerLayout drawer
        ,Toolbar toolbar)
    {
        this.drawer = drawer;
        // With no drawer, nothing is registered and closeDrawer does nothing.
        this.noDrawer = this.drawer == null;

        if (!this.noDrawer) {
            toggle = new ActionBarDrawerToggle(activity, drawer, toolbar, R.string.reader_drawer_open_descres, R.string.reader_drawer_close_descres);
            this.drawer.addDrawerListener(toggle);
            this.drawer.addDrawerListener(this);
        }
    }

    public Sidebar sidebar;

    /**
     * Called when the drawer closes; does nothing if {@link Sidebar} is null.
     * @param drawerView
     */
    @Override
    public void onDrawerClosed(View drawerView) {
        if (sidebar != null) {
            SidebarView view = (SidebarView) sidebar;
            ReaderUtils.hideKeyboard(view);

            // Setting finished first stops the editor's own buttons from acting on the same note
            // again.
            if (view.noteEditorView != null && !view.noteEditorView.finished && view.noteEditorView.getText().isEmpty()) {
                view.noteEditorView.finished = true;
                ReaderActivity activity = (ReaderActivity) view.noteEditorView.listener;
                ReaderUtils.deleteNote(activity.publicationCode, view.noteEditorView.noteId);
                activity.closeNoteEditor();
            }
        }
    }

    public void closeDrawer() {
        if (!noDrawer)
            drawer.closeDrawers();
    }
}

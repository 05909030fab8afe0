package app.reader.annotations;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.concurrency.ReaderUtils;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.co.dalnotra.reader.ui.reader.SidebarView;
import uk.nimbl.eesforschools.R;

/**
 * This class:
 *  (1) registers the drawer toggle and itself as listeners on the drawer.
 *  (2) when the drawer opens, hides the keyboard of the {@link Sidebar}
 *      and deletes an empty note still being edited there.
 */
public class SidebarDrawerListener extends DrawerLayout.f {
    /**
     * Created only when a drawer exists; otherwise it stays null.
     */
    public a.b.c.c_2 toggle;

    public DrawerLayout drawer;
    public boolean noDrawer;

    public interface Sidebar {}

    public SidebarDrawerListener(
        Activity activity
        ,DrawerLayout drawer
        ,Toolbar toolbar)
    {
        this.drawer = drawer;
        // With no drawer, nothing is registered and closeDrawer does nothing.
        this.noDrawer = this.drawer == null;

        if (!this.noDrawer) {
            toggle = new a.b.c.c_2(activity, drawer, toolbar, R.string.reader_drawer_open_descres, R.string.reader_drawer_close_descres);
            this.drawer.a(toggle);
            this.drawer.a(this);
        }
    }

    public Sidebar sidebar;

    /**
     * Called when the drawer opens; does nothing if {@link Sidebar} is null.
     * @param drawerView
     */
    @Override
    public void d(View drawerView) {
        if (sidebar != null) {
            SidebarView view = (SidebarView) sidebar;
            ReaderUtils.hideKeyboard(view);

            // Setting finished first stops the editor's own buttons from acting on the same note
            // again.
            if (view.noteEditorView != null && !view.noteEditorView.finished && view.noteEditorView.getText().isEmpty()) {
                view.noteEditorView.finished = true;
                ReaderActivity activity = (ReaderActivity) view.noteEditorView.listener;
                ReaderUtils.deleteNote(activity.notesDatabase, view.noteEditorView.noteId);
                activity.closeNoteEditor();
            }
        }
    }

    public void closeDrawer() {
        if (!noDrawer)
            drawer.d(false);
    }
}

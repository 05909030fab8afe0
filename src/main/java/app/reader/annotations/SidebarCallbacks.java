/*
 * Hands the reader activity to the sidebar, which takes this object as its NoteEditorViewFactory.
 */
package app.reader.annotations;

import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.co.dalnotra.reader.ui.reader.SidebarView;

public class SidebarCallbacks implements SidebarView.NoteEditorViewFactory {
    public final ReaderActivity activity;

    public SidebarCallbacks(ReaderActivity activity) {
        this.activity = activity;
    }
}

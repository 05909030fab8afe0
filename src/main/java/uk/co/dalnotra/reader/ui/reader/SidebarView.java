/*
 * Runs a reader sidebar that shows either a chapter list under a header view or one panel at a
 * time: chapter contents, global notes, global pagemarks, or a note editor created on demand.
 * currentMode records what is visible, and previousMode records which panel sat beneath an open
 * note editor so that restorePreviousView can return to it. On Lollipop and later, each change
 * starts a delayed transition before it changes visibility, so the framework animates the changes.
 * Panels open only from the chapter list. Leaving the editor saves or deletes its note before the
 * view is removed.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.os.Build;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.concurrency.ReaderUtils;
import app.book.PublicationActivity;
import app.book.Book;
import app.reader.views.RotateVisibility;
import app.reader.annotations.ChapterListAdapter;
import app.reader.annotations.NoteEditorView;
import app.reader.annotations.SidebarCallbacks;
import app.reader.annotations.SidebarDrawerListener;

import uk.nimbl.eesforschools.R;

public class SidebarView extends FrameLayout implements SidebarDrawerListener.Sidebar,
        ChapterContentsView.ChapterContentsListener,
        GlobalNoteListView.GlobalNoteListListener, GlobalPagemarkListView.GlobalPagemarkListListener {
    public enum SidebarMode {
        SHOWING_CHAPTER_LIST,
        SHOWING_CHAPTER_CONTENTS,
        SHOWING_NOTE_EDITOR,
        SHOWING_GLOBAL_NOTES,
        SHOWING_GLOBAL_PAGEMARKS,
    }

    /**
     * showChapterList returns early when already in this mode, so this starting value must match
     * what the inflated layout shows.
     */
    public SidebarMode currentMode = SidebarMode.SHOWING_CHAPTER_LIST;

    public View headedView;
    public ChapterListView chapterListView;
    public NoteEditorView noteEditorView;
    public ChapterContentsView chapterContentsView;
    public GlobalNoteListView globalNoteListView;
    public GlobalPagemarkListView globalPagemarkListView;
    /**
     * Set only by showNoteEditor to the mode it replaced. showChapterList and showPanel clear it
     * to null.
     */
    public SidebarMode previousMode;
    public NoteEditorViewFactory noteEditorViewFactory;

    public SidebarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Attaching to this layout makes the inflated views children of the sidebar, which the
        // findViewById calls below depend on.
        inflater.inflate(R.layout.reader_sidebar_view, this, true);

        chapterContentsView = findViewById(R.id.reader_chapter_contents_view);
        // Registers the sidebar as this panel's finish listener. The other two panels are
        // registered the same way.
        chapterContentsView.setOnFinishListener(this);

        globalNoteListView = findViewById(R.id.reader_global_notes_view);
        globalNoteListView.setOnFinishListener(this);

        globalPagemarkListView = findViewById(R.id.reader_global_pagemarks_view);
        globalPagemarkListView.setOnFinishListener(this);

        headedView = findViewById(R.id.reader_sidebar_headed_view);
        chapterListView = findViewById(R.id.reader_chapter_list_view);
    }

    public void setNoteEditorViewFactory(NoteEditorViewFactory factory) {
        noteEditorViewFactory = factory;
    }

    @Override
    public final void showChapterList() {
        // In this mode getViewForMode would return null, so the early return also keeps a null
        // view away from the steps below.
        if (currentMode == SidebarMode.SHOWING_CHAPTER_LIST)
            return;

        View currentView = getViewForMode(currentMode);

        // beginDelayedTransition records the current state, and the visibility changes that follow
        // are animated. Only the outgoing view fades. On older versions the switch is instant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Fade fade = new Fade();
            fade.addTarget(currentView);
            TransitionManager.beginDelayedTransition(this, fade);
        }

        // The editor is added at runtime, so it is removed rather than hidden. Removing it also
        // saves or deletes its note.
        if (currentMode == SidebarMode.SHOWING_NOTE_EDITOR)
            removeNoteEditor();
        else
            currentView.setVisibility(GONE);

        headedView.setVisibility(VISIBLE);
        chapterListView.setVisibility(VISIBLE);
        previousMode = null;
        currentMode = SidebarMode.SHOWING_CHAPTER_LIST;
    }

    public final void showPanel(SidebarMode newMode) {
        // Requests made while another panel or the editor is showing are ignored.
        if (currentMode != SidebarMode.SHOWING_CHAPTER_LIST)
            return;

        // The editor needs note data and opens through showNoteEditor. The chapter list opens
        // through showChapterList.
        if (newMode == SidebarMode.SHOWING_NOTE_EDITOR || newMode == SidebarMode.SHOWING_CHAPTER_LIST)
            return;

        View newView = getViewForMode(newMode);

        // Animates only when the sidebar is on screen. Otherwise the views switch immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isShown()) {
            Slide slide = new Slide(Gravity.RIGHT);
            slide.addTarget(newView);

            RotateVisibility rotate = new RotateVisibility();
            rotate.addTarget(chapterListView);

            TransitionSet transitionSet = new TransitionSet();
            transitionSet.addTransition(slide).addTransition(rotate);
            TransitionManager.beginDelayedTransition(this, transitionSet);
        }

        newView.setVisibility(VISIBLE);
        headedView.setVisibility(VISIBLE);
        chapterListView.setVisibility(GONE);
        previousMode = null;
        currentMode = newMode;
    }

    @Override
    public void selectPage(Book.Item item) {
        RecyclerView listView = chapterListView;
        // The book id is used directly as the adapter position of the chapter row.
        int position = item.book.id;
        ChapterListAdapter adapter = (ChapterListAdapter) listView.getAdapter();
        int selected = adapter.selectedPosition;

        // Move the highlight from the previously selected chapter to the new one
        if (position != selected) {
            // A negative value means no row was highlighted. For example, moving from 3 to 5
            // redraws row 3 without its highlight, then row 5 with it.
            if (selected >= 0)
                adapter.notifyItemChanged(selected);
            adapter.selectedPosition = position;
            adapter.notifyItemChanged(position);
        }
        // Scrolls even when the selection is unchanged, so the current chapter is brought back
        // into view.
        listView.scrollToPosition(position);
    }

    @Override
    public void showNoteEditor(NoteEditorView.NoteData noteData) {
        // Reopening the note that is already being edited does nothing.
        if (currentMode == SidebarMode.SHOWING_NOTE_EDITOR && noteData.noteId == noteEditorView.noteId)
            return;

        SidebarCallbacks factory = (SidebarCallbacks) noteEditorViewFactory;
        ReaderActivity activity = factory.activity;
        // The activity taken from the factory serves as both the context and the editor's
        // listener.
        NoteEditorView newNoteEditorView = new NoteEditorView(activity, noteData, activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isShown()) {
            Transition transition;

            // Swapping one editor for another cross-fades the two. Opening from a list slides the
            // editor in from the right and rotates the header away.
            if (currentMode == SidebarMode.SHOWING_NOTE_EDITOR) {
                Fade fade = new Fade();
                fade.addTarget(noteEditorView);
                fade.addTarget(newNoteEditorView);
                transition = fade;
            } else {
                Slide slide = new Slide(Gravity.RIGHT);
                slide.addTarget(newNoteEditorView);

                RotateVisibility rotate = new RotateVisibility();
                rotate.addTarget(headedView);

                TransitionSet transitionSet = new TransitionSet();
                transitionSet.addTransition(slide).addTransition(rotate);
                transition = transitionSet;
            }

            TransitionManager.beginDelayedTransition(this, transition);
        }

        // Hides whatever is current. In editor mode, removeNoteEditor saves the old note and
        // clears noteEditorView, so the null check below installs the new editor.
        if (currentMode == SidebarMode.SHOWING_CHAPTER_LIST)
            chapterListView.setVisibility(GONE);
        else if (currentMode == SidebarMode.SHOWING_NOTE_EDITOR)
            removeNoteEditor();
        else
            getViewForMode(currentMode).setVisibility(GONE);

        headedView.setVisibility(GONE);

        if (noteEditorView == null) {
            noteEditorView = newNoteEditorView;
            addView(noteEditorView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        // Keeps the remembered panel across editor swaps. For example, global notes, then editor
        // A, then editor B still leaves previousMode as SHOWING_GLOBAL_NOTES.
        if (currentMode != SidebarMode.SHOWING_NOTE_EDITOR)
            previousMode = currentMode;
        currentMode = SidebarMode.SHOWING_NOTE_EDITOR;
    }

    /**
     * Returns null for the chapter list, which is not one of these panels.
     */
    public final View getViewForMode(SidebarMode mode) {
        if (mode == SidebarMode.SHOWING_NOTE_EDITOR) return noteEditorView;
        if (mode == SidebarMode.SHOWING_CHAPTER_CONTENTS) return chapterContentsView;
        if (mode == SidebarMode.SHOWING_GLOBAL_NOTES) return globalNoteListView;
        if (mode == SidebarMode.SHOWING_GLOBAL_PAGEMARKS) return globalPagemarkListView;
        return null;
    }

    @Override
    public void restorePreviousView() {
        // Both values are read first because showChapterList resets currentMode and clears
        // previousMode.
        boolean wasNoteEditorView = currentMode == SidebarMode.SHOWING_NOTE_EDITOR;
        SidebarMode oldMode = previousMode;
        showChapterList();

        // Reopens the panel that lay under the editor. Editors opened from the chapter list stay
        // on the list.
        if (wasNoteEditorView && oldMode != SidebarMode.SHOWING_CHAPTER_LIST)
            showPanel(oldMode);
    }

    public final void removeNoteEditor() {
        if (noteEditorView == null)
            return;
        // The keyboard is hidden while the editor's text field is still attached.
        ReaderUtils.hideKeyboard(noteEditorView.editText);

        NoteEditorView editor = noteEditorView;
        // The finished flag ensures a note is saved or deleted once per editor.
        if (!editor.finished) {
            editor.finished = true;
            NoteEditorView.Listener listener = editor.listener;
            long noteId = editor.noteId;
            String text = editor.getText();
            boolean changed = editor.textEdited;
            PublicationActivity activity = (ReaderActivity) listener;

            // Save an edited note, or delete it when its text was left empty
            if (changed || text.isEmpty()) {
                if (text.isEmpty())
                    ReaderUtils.deleteNote(activity.publicationCode, noteId);
                else
                    ReaderUtils.updateNote(activity.publicationCode, noteId, text);
            }
        }

        removeView(noteEditorView);
        // Clearing the field tells later calls that no editor is open.
        noteEditorView = null;
    }

    /**
     * Declares no methods. showNoteEditor casts the stored factory to SidebarCallbacks to reach
     * its activity.
     */
    public interface NoteEditorViewFactory {
    }
}

/*
 * Note editor panel: it inflates a layout with a text box and done and delete buttons, fills the
 * box from a NoteData, and writes the result through ReaderUtils before asking the activity to
 * close the editor. The listener passed in is cast to ReaderActivity in both button handlers, so
 * it must be one. The finished flag is also checked and set by the drawer-close path, so only the
 * first of these actions takes effect. The textEdited flag, seeded from NoteData and set by the
 * text watcher, decides whether the done button saves.
 */
package app.reader.annotations;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.concurrency.ReaderUtils;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.eesforschools.R;

@SuppressLint("ViewConstructor")
public class NoteEditorView extends FrameLayout implements TextWatcher {
    /**
     * finished turns true on the first done, delete or drawer-close handling, and any later press
     * is then ignored.
     */
    public boolean finished = false, textEdited = false;
    public static class NoteData {
        public long noteId;
        public String text;
        public boolean textEdited;

        public NoteData(long noteId, String text, boolean textEdited) {
            this.noteId = noteId;
            this.text = text;
            this.textEdited = textEdited;
        }

        public NoteData(long noteId, String text) {
            this.noteId = noteId;
            this.text = text;
            this.textEdited = false;
        }
    }
    public interface Listener {
    }
    public Listener listener;
    public long noteId;
    public final EditText editText;
    public NoteEditorView(Context context, NoteData data, Listener listener) {
        super(context);
        this.listener = listener;
        this.noteId = data.noteId;
        this.textEdited = data.textEdited;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.reader_note_editor_view, this, true);
        editText = findViewById(R.id.reader_note_editor_text);
        if (data.text != null) {
            // The text is set before the watcher is attached below, so filling in existing text
            // does not mark the note as edited.
            editText.setText(data.text);
            // An empty note is a new one, so after the view is laid out the box takes focus and
            // the soft keyboard is shown.
            if (data.text.isEmpty()) {
                editText.post(new Runnable() {
                    @Override
                    public void run() {
                        EditText v = editText;
                        if (v.requestFocus()) {
                            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }
                });
            }
            // The watcher is attached only when text is given. With null text, textEdited keeps
            // whatever value came with the NoteData.
            editText.addTextChangedListener(this);
        }

        findViewById(R.id.reader_note_editor_btn_done).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!finished) {
                    finished = true;
                    String text = getText();
                    ReaderActivity activity = (ReaderActivity) NoteEditorView.this.listener;
                    // an empty note is deleted, an edited one is saved
                    if (textEdited || text.isEmpty()) {
                        // Example: text "  " trims to empty and is deleted even if untouched,
                        // while an unedited "Milk" skips both calls and the editor just closes.
                        if (text.isEmpty())
                            ReaderUtils.deleteNote(activity.publicationCode, noteId);
                        else
                            ReaderUtils.updateNote(activity.publicationCode, noteId, text);
                    }
                    activity.closeNoteEditor();
                }
            }
        });
        findViewById(R.id.reader_note_editor_btn_delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!finished) {
                    finished = true;
                    ReaderActivity activity = (ReaderActivity) NoteEditorView.this.listener;
                    ReaderUtils.deleteNote(activity.publicationCode, noteId);
                    activity.closeNoteEditor();
                }
            }
        });
    }

    /**
     * Whitespace is trimmed, so a note of only spaces reads as empty and is deleted by the done
     * button or a drawer close.
     */
    public final String getText() {
        return editText.getText().toString().trim();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        // Any change counts as an edit, even one that restores the original text.
        textEdited = true;
    }
}

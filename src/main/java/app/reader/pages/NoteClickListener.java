/*
 * Forwards a tap on a note icon to the adapter's listener, passing the note that was captured when
 * the icon was created.
 */
package app.reader.pages;

import android.view.View;

import app.data.publication.Note;

public class NoteClickListener implements View.OnClickListener {
    private final ReaderPagerAdapter owner;
    private final Note note;

    public NoteClickListener(final ReaderPagerAdapter owner, final Note note) {
        this.owner = owner;
        this.note = note;
    }

    @Override
    public void onClick(View v) {
        // The listener is read when the tap happens, not when the icon is built.
        owner.listener.onNoteTapped(note);
    }

}

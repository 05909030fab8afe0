/*
 * Lists notes from the public notes list, each row showing the note text and an icon, and shows a
 * single placeholder row when the list is empty. Each bound row keeps its Note, or null for the
 * placeholder, as view tag. The shared noteClickListener reads that tag to show the note's page
 * and open the note editor, through the listener cast to ReaderActivity.
 */
package app.reader.annotations;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.data.publication.Note;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.eesforschools.R;

public class NoteListAdapter extends RecyclerView.Adapter
{
	public interface NoteListener
	{
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
	{
		final View view = LayoutInflater.from(viewGroup.getContext()).inflate(
				R.layout.reader_note_list_note_item, viewGroup, false);
		final TextView textView = view.findViewById(R.id.reader_note_list_note_item_text);
		final View iconView = view.findViewById(R.id.reader_note_list_note_item_image);
		view.setOnClickListener(noteClickListener);
		return new NoteViewHolder(view, textView, iconView);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i)
	{
		final NoteViewHolder holder = (NoteViewHolder) viewHolder;
		final Note note;
		// An empty list means this is the single placeholder row that getItemCount reports, at
		// position 0.
		if(notes.isEmpty())
		{
			holder.textView.setText(R.string.no_notes);
			holder.iconView.setVisibility(View.INVISIBLE);
			note = null;
		}
		else
		{
			note = notes.get(i);
			holder.textView.setText(note.text);
			holder.iconView.setVisibility(View.VISIBLE);
		}
		// The placeholder gets a null tag, so the click listener's instanceof check skips it.
		holder.rowView.setTag(note);
	}

	@Override
	public int getItemCount()
	{
		final int size = notes.size();
		// An empty list still shows one "no notes" row
		return size == 0 ? 1 : size;
	}

	public NoteListAdapter(NoteListener listener)
	{
		this.listener = listener;
	}

	// Fields -----------------------------------------------------------------

	public List<Note> notes = new ArrayList<>();
	public NoteListener listener;

	// ViewHolder -------------------------------------------------------------

	public static class NoteViewHolder extends RecyclerView.ViewHolder
	{
		public NoteViewHolder(View itemView, TextView textView, View iconView)
		{
			super(itemView);
			this.rowView = itemView;
			this.textView = textView;
			this.iconView = iconView;
		}

		public View rowView;
		public TextView textView;
		public View iconView;
	}

	// Click behaviour --------------------------------------------------------

	public View.OnClickListener noteClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// With no listener set, taps do nothing.
			if(listener != null)
			{
				final Object item = v.getTag();
				if(item instanceof Note)
				{
					final Note note = (Note) item;
					final ReaderActivity activity = (ReaderActivity) listener;
					activity.showPage(note.page, 9);
					activity.openNoteEditor(note);
				}
			}
		}
	};
}

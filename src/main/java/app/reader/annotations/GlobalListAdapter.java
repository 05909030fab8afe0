/*
 * Shows a mixed list of chapter header rows and note rows, which callers build into the public
 * items list of GlobalItem wrappers. Each wrapper's type picks the view type, the layout and the
 * bind branch, and getItemId turns it into stable ids that keep headers and notes apart. Only note
 * rows are clickable: each one holds its Note as tag, and the shared clickListener shows the
 * note's page and opens the note editor through the listener cast to ReaderActivity.
 */
package app.reader.annotations;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.book.Book;
import app.book.Publication;
import app.data.publication.Note;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.eesforschools.R;

public class GlobalListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * Each wrapper fills only the field that matches its type; the other stays null, so code has
	 * to check type before reading either.
	 */
	public static class GlobalItem
	{
		public GlobalItem(Book chapter)
		{
			type = CHAPTER_TYPE;
			this.chapter = chapter;
		}

		public GlobalItem(Note note)
		{
			type = NOTE_TYPE;
			this.note = note;
		}

		public int type;
		public Book chapter = null;
		public Note note = null;
	}

	public interface GlobalListener
	{
	}

	private static final int CHAPTER_TYPE = 0;
	private static final int NOTE_TYPE = 1;

	// Fields -----------------------------------------------------------------

	public List<GlobalItem> items = new ArrayList<>();
	public GlobalListener listener;
	public Publication publication;

	// ViewHolders -------------------------------------------------------------

	public static class GlobalChapterViewHolder extends RecyclerView.ViewHolder
	{
		public GlobalChapterViewHolder(View itemView, TextView textView)
		{
			super(itemView);
			this.textView = textView;
		}

		public TextView textView;
	}

	public static class GlobalNoteViewHolder extends RecyclerView.ViewHolder
	{
		public GlobalNoteViewHolder(View itemView, TextView textView)
		{
			super(itemView);
			this.rowView = itemView;
			this.textView = textView;
		}

		public View rowView;
		public TextView textView;
	}

	// Binding behaviour --------------------------------------------------------

	@Override
	public int getItemViewType(int position)
	{
		return items.get(position).type;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final RecyclerView.ViewHolder holder;

		switch(viewType)
		{
			case CHAPTER_TYPE:
				final View chapterView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.reader_global_list_chapter_item, parent, false);
				final TextView chapterText = chapterView.findViewById(R.id
						.reader_global_list_chapter_item_text);
				holder = new GlobalChapterViewHolder(chapterView, chapterText);
				break;
			case NOTE_TYPE:
				final View noteView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.reader_note_list_note_item, parent, false);
				final TextView noteText = noteView.findViewById(R.id
						.reader_note_list_note_item_text);
				// Only note rows get the click listener; chapter header rows are plain labels.
				noteView.setOnClickListener(clickListener);
				holder = new GlobalNoteViewHolder(noteView, noteText);
				break;
			default:
				// A view type other than the two known ones gives no holder.
				holder = null;
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i)
	{
		final GlobalItem item = items.get(i);
		// The holder's view type came from getItemViewType on this same list, so it matches the
		// item's type at position i.
		final int holderType = viewHolder.getItemViewType();

		switch(holderType)
		{
			case CHAPTER_TYPE:
			{
				final GlobalChapterViewHolder holder = (GlobalChapterViewHolder) viewHolder;
				holder.textView.setText(item.chapter.title);
				break;
			}
			case NOTE_TYPE:
			{
				final GlobalNoteViewHolder holder = (GlobalNoteViewHolder) viewHolder;
				holder.textView.setText(item.note.text);
				// The tag is what the shared click listener reads back to find the note.
				holder.rowView.setTag(item.note);
				break;
			}
		}
	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}

	@Override
	public long getItemId(int position)
	{
		final GlobalItem item = items.get(position);
		final int id;
		switch(item.type)
		{
			case CHAPTER_TYPE:
				// Chapter headers get negative ids below -1
				id = -item.chapter.id - 2;
				break;
			case NOTE_TYPE:
				// Note ids are used as they are, so they have to stay apart from the negative
				// header ids.
				id = item.note.id;
				break;
			default:
				return -1L;
		}
		return id;
	}

	public GlobalListAdapter(Publication publication, GlobalListener listener)
	{
		this.publication = publication;
		this.listener = listener;
		setHasStableIds(true);
	}

	// Click behaviour --------------------------------------------------------

	public View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			final Object item = v.getTag();
			// Views with a null or non-Note tag are ignored.
			if(item instanceof Note)
			{
				final Note note = (Note) item;
				final ReaderActivity activity = (ReaderActivity) listener;
				// Shows the page first, then opens the editor for the same note.
				activity.showPage(note.page, 9);
				activity.openNoteEditor(note);
			}
		}
	};
}

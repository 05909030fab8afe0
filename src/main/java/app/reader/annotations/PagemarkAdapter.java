/*
 * Shows pagemarks grouped under chapter header rows, from a caller-built items list of
 * PagemarkItem wrappers whose type chooses the layout, the bind branch and the stable id. Each
 * pagemark row is labelled with its book title or its section title, depending on displayMode,
 * which starts from the publication's contentsGranularity. Both the row and its close button carry
 * the PageMarkItem as tag: tapping the row shows its page and closes the drawer, and tapping close
 * asks the activity to confirm removal. All callbacks cast listener to ReaderActivity.
 */
package app.reader.annotations;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.book.Book;
import app.book.Publication;
import app.data.publication.PageMarkItem;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.eesforschools.R;

public class PagemarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * Each wrapper fills only the field that matches its type; the other stays null.
	 */
	public static class PagemarkItem
	{
		public PagemarkItem(Book chapter)
		{
			type = CHAPTER_TYPE;
			this.chapter = chapter;
		}

		public PagemarkItem(PageMarkItem pagemark)
		{
			type = PAGMRK_TYPE;
			this.pagemark = pagemark;
		}

		public int type;
		public Book chapter = null;
		public PageMarkItem pagemark = null;
	}

	public interface PagemarkListener
	{
	}

	private static final int CHAPTER_TYPE = 0;
	private static final int PAGMRK_TYPE = 1;

	// Fields -----------------------------------------------------------------

	public List<PagemarkItem> items = new ArrayList<>();
	public PagemarkListener listener;
	public Publication publication;
	/**
	 * Only 100 and 101 set a label in onBindViewHolder; any other value leaves the text view
	 * untouched.
	 */
	public int displayMode;

	// ViewHolders ------------------------------------------------------------

	public static class PagemarkChapterViewHolder extends RecyclerView.ViewHolder
	{
		public PagemarkChapterViewHolder(View itemView, TextView textView)
		{
			super(itemView);
			this.textView = textView;
		}

		public TextView textView;
	}

	public static class PagemarkViewHolder extends RecyclerView.ViewHolder
	{
		public PagemarkViewHolder(View itemView)
		{
			super(itemView);
			this.rowView = itemView;
		}

		public View rowView;
		public ImageView iconView;
		public TextView textView;
		public View closeButton;
	}

	// Binding behaviour -------------------------------------------------------------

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
				// Chapter headers reuse the same layout as the global notes list.
				final View chapterView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.reader_global_list_chapter_item, parent, false);
				final TextView chapterText = chapterView.findViewById(R.id
						.reader_global_list_chapter_item_text);
				holder = new PagemarkChapterViewHolder(chapterView, chapterText);
				break;
			case PAGMRK_TYPE:
				final View pagemarkView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.reader_pagemark_list_pagemark_item, parent, false);
				final PagemarkViewHolder pagemarkHolder = new PagemarkViewHolder(pagemarkView);
				pagemarkHolder.iconView = pagemarkView.findViewById(R.id.reader_pagemark_list_item_icon);
				pagemarkHolder.textView = pagemarkView.findViewById(R.id.reader_pagemark_list_item_chunk_name);
				pagemarkHolder.closeButton = pagemarkView.findViewById(R.id.reader_pagemark_list_item_close_button);

				// Listeners are attached once per holder; which pagemark a tap refers to comes
				// from the tags set on each bind.
				pagemarkView.setOnClickListener(pagemarkClickListener);
				pagemarkHolder.closeButton.setOnClickListener(closeClickListener);

				holder = pagemarkHolder;
				break;
			default:
				holder = null;
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i)
	{
		final PagemarkItem item = items.get(i);
		final int holderType = viewHolder.getItemViewType();

		switch(holderType)
		{
			case CHAPTER_TYPE:
			{
				final PagemarkChapterViewHolder holder = (PagemarkChapterViewHolder) viewHolder;
				holder.textView.setText(item.chapter.title);
				break;
			}
			case PAGMRK_TYPE:
			{
				final PagemarkViewHolder holder = (PagemarkViewHolder) viewHolder;

				final Context context = holder.iconView.getContext();
				final Drawable icon = ReaderActivity.getPagemarkIcon(context, item.pagemark.mark, false);
				holder.iconView.setImageDrawable(icon);

				// Label with the chapter title or the chunk title, depending on the display mode
				switch(displayMode)
				{
					case 100:
						holder.textView.setText(item.pagemark.page.book.title);
						break;
					case 101:
						holder.textView.setText(item.pagemark.page.section.title);
						break;
				}

				// The close button gets its own copy of the tag because its clicks go to
				// closeClickListener, not to the row's listener.
				holder.rowView.setTag(item.pagemark);
				holder.closeButton.setTag(item.pagemark);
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
		final PagemarkItem item = items.get(position);
		final int id;
		switch(item.type)
		{
			case CHAPTER_TYPE:
				// Chapter headers get negative ids below -1
				id = -item.chapter.id - 2;
				break;
			case PAGMRK_TYPE:
				// Pagemark ids are used as they are, so they have to stay apart from the negative
				// header ids.
				id = item.pagemark.id;
				break;
			default:
				return -1L;
		}
		return id;
	}

	public PagemarkAdapter(Publication publication, PagemarkListener listener)
	{
		this.publication = publication;
		this.listener = listener;
		// Copied once here; later changes to the publication's contentsGranularity don't reach
		// this adapter.
		displayMode = this.publication.contentsGranularity;
		setHasStableIds(true);
	}

	// Click behaviour / callback --------------------------------------------------------

	public View.OnClickListener pagemarkClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			final Object item = v.getTag();
			// Views whose tag isn't a PageMarkItem are ignored.
			if(item instanceof PageMarkItem)
			{
				final PageMarkItem pagemark = (PageMarkItem) item;
				final ReaderActivity activity = (ReaderActivity) listener;
				activity.showPage(pagemark.page, 8);
				activity.drawerController.closeDrawer();
			}
		}
	};

	public View.OnClickListener closeClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			final Object item = v.getTag();
			// Removal is left to the activity, which asks for confirmation first.
			if(item instanceof PageMarkItem)
			{
				((ReaderActivity) listener).confirmRemovePagemark((PageMarkItem) item);
			}
		}
	};
}

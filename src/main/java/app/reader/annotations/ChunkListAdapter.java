/*
 * Lists the chunks of one chapter as Book.Section rows, each showing its title and, when pagemark
 * data is set, an icon for the pagemarks in that chunk. Callers fill the public chunks,
 * selectedChunk and pagemarks fields and then rebind; onBindViewHolder reads all three. Each bound
 * row holds its section as the view tag, and the one shared clickListener reads that tag to open
 * the chunk's first item and close the drawer. Stable ids are on and come from chunkNumber.
 */
package app.reader.annotations;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.book.Book;
import app.data.publication.PageMark;
import app.data.publication.PageMarkGroups;
import app.concurrency.ReaderUtils;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.eesforschools.R;

public class ChunkListAdapter extends RecyclerView.Adapter
{
	public interface ChunkListener
	{
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
	{
		final View view = LayoutInflater.from(viewGroup.getContext()).inflate(
				R.layout.reader_chapter_contents_chunk_item, viewGroup, false);
		// One listener serves every row; which chunk was tapped comes from the tag set in
		// onBindViewHolder.
		view.setOnClickListener(clickListener);
		ChunkViewHolder holder = new ChunkViewHolder(view);
		holder.textView = view.findViewById(R.id.reader_chapter_contents_chunk_item_text);
		holder.iconView = view.findViewById(R.id.reader_chapter_contents_chunk_item_pagemark);
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i)
	{
		final ChunkViewHolder holder = (ChunkViewHolder) viewHolder;
		final Book.Section chunk = chunks.get(i);
		holder.textView.setText(chunk.title);
		// The tag has to be set on each bind because holders are recycled across positions.
		holder.rowView.setTag(chunk);
		holder.rowView.setActivated(i == selectedChunk);

		if(null != pagemarks)
		{
			// Pagemarks are looked up by the chunk's number; a chunk with no entry gives null,
			// which this wrapper cannot accept.
			final Set<PageMark> chunkMarks =
					Collections.unmodifiableSet(pagemarks.marksByChunk.get(chunk.chunkNumber));

			if(!chunkMarks.isEmpty())
			{
				final Context context = holder.iconView.getContext();
				final Drawable icon;
				// A single pagemark gets its own icon; two or more share one stacked icon kept in
				// the activity's cache.
				if(chunkMarks.size() == 1)
				{
					icon = ReaderActivity.getPagemarkIcon(context, chunkMarks.iterator().next(), true);
				}
				else
				{
					final ReaderActivity activity = ReaderActivity.findReaderActivity(context);
					if(activity != null)
					{
						final IconCache iconCache = activity.pagemarkIconCache;
						final Map<Integer, Drawable> icons = iconCache.normalIcons;
						// Key -1 holds the shared icon for several pagemarks
						if(!icons.containsKey(-1))
						{
							icons.put(-1, ReaderUtils.loadIcon(iconCache.context,
									R.drawable.maticon_collections_bookmark_black_24dp, true));
						}
						icon = icons.get(-1);
					}
					else
					{
						// Used when no ReaderActivity can be found from the view's context: a
						// plain primary-colour drawable.
						icon = new ColorDrawable(ContextCompat.getColor(context, R.color.material_primary));
					}
				}
				holder.iconView.setImageDrawable(icon);
				holder.iconView.setVisibility(View.VISIBLE);
			}
			else
			{
				// INVISIBLE rather than GONE keeps the icon's space reserved in the row.
				holder.iconView.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			holder.iconView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public int getItemCount()
	{
		return chunks.size();
	}

	@Override
	public long getItemId(int position)
	{
		// Stable ids come from chunkNumber, so it must be unique across chunks or rows will be mixed
		// up.
		return chunks.get(position).chunkNumber;
	}

	public ChunkListAdapter(ChunkListener listener)
	{
		this.listener = listener;
		// Stable ids make RecyclerView call getItemId, which returns each chunk's chunkNumber.
		setHasStableIds(true);
	}

	// Fields -----------------------------------------------------------------

	public List<Book.Section> chunks = new ArrayList<>();
	public ChunkListener listener;
	/**
	 * Compared with the bound position; a value matching no position highlights nothing.
	 */
	public int selectedChunk;
	public PageMarkGroups pagemarks;

	// ViewHolder -------------------------------------------------------------

	public static class ChunkViewHolder extends RecyclerView.ViewHolder
	{
		public ChunkViewHolder(View itemView)
		{
			super(itemView);
			this.rowView = itemView;
		}

		public View rowView;
		public ImageView iconView;
		public TextView textView;
	}

	// Click behaviour --------------------------------------------------------

	public View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// With no listener set, row taps do nothing.
			if(listener != null)
			{
				final Object item = v.getTag();
				// Only rows whose tag was set to a Book.Section in onBindViewHolder react.
				if(item instanceof Book.Section)
				{
					final Book.Section chunk = (Book.Section) item;
					final ReaderActivity activity = (ReaderActivity) listener;
					activity.showPage(chunk.items.get(0), 7);
					activity.drawerController.closeDrawer();
				}
			}
		}
	};
}

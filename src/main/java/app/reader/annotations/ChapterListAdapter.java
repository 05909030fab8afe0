/*
 * Feeds a RecyclerView with one row per chapter of a publication, followed by a single footer row
 * of menu entries. The constructor takes the chapter list from the publication, and getItemCount
 * and getItemViewType both rely on it: every position below chapters.size() is a chapter and the
 * one after is the footer. Chapter rows either open the chapter's first page or show its contents
 * panel. Footer entries are wired to separate listener classes that get this adapter and read its
 * listener field. Every click path casts that listener to ReaderActivity, so the listener passed
 * in has to be that activity.
 */
package app.reader.annotations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.book.Book;
import app.book.Publication;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.co.dalnotra.reader.ui.reader.SidebarView;
import uk.nimbl.eesforschools.R;

public class ChapterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * Marker type with no methods; the click handlers cast whatever is passed as listener straight
	 * to ReaderActivity.
	 */
	public interface ChapterListener
	{
	}

	/**
	 * View type ids returned by getItemViewType and tested again in onCreateViewHolder and
	 * onBindViewHolder.
	 */
	static final int CHAPTER_VIEW_TYPE = 0;
	static final int FOOTER_VIEW_TYPE = 1;

	public List<Book> chapters;
	/**
	 * Completed task count per chapter, indexed by the same position as chapters; while it is null
	 * no progress indicator is shown.
	 */
	public List<Integer> completedCounts;
	/**
	 * Position of the row drawn as activated; the constructor sets -1, which matches no row.
	 */
	public int selectedPosition;
	public boolean showProgress;
	public Publication publication;
	public ChapterListener listener;

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		if(viewType == FOOTER_VIEW_TYPE)
		{
			final Context context = parent.getContext();
			// Inflated with attachToRoot false because RecyclerView attaches the holder's view
			// itself.
			ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.reader_chapter_list_footer_view, parent, false);

			footer.findViewById(R.id.reader_chapter_list_footer_notes_item)
					.setOnClickListener(new NotesClickListener(this));
			footer.findViewById(R.id.reader_chapter_list_footer_pagemarks_item)
					.setOnClickListener(new PagemarksClickListener(this));
			footer.findViewById(R.id.reader_chapter_list_footer_settings_item)
					.setOnClickListener(new SettingsClickListener(this));
			footer.findViewById(R.id.reader_chapter_list_footer_help_item)
					.setOnClickListener(new HelpClickListener(this));

			final View myLibraryItem = footer.findViewById(R.id.reader_chapter_list_footer_my_library_item);
			final View creditsItem = footer.findViewById(R.id.reader_chapter_list_footer_credits_item);

			// Remember the index of "My library", we'll insert the new options before it
			int index = footer.indexOfChild(myLibraryItem);

			// Each reader menu blob becomes one footer row inserted before My library; index grows
			// after each insert so the blobs keep their list order, e.g. two blobs land at index
			// and index+1 and My library moves down by two.
			for(Book.Blob footerItem : publication.readerMenuBlobs)
			{
				View item = inflater.inflate(R.layout.reader_chapter_list_footer_item, footer, false);

				TextView text = item.findViewById(R.id.reader_chapter_list_footer_item_text);
				ImageView image = item.findViewById(R.id.reader_chapter_list_footer_item_image);
				text.setText(footerItem.menu.name);

				final String icon = footerItem.menu.overflowIcon;
				final int drawableId;
				// Comparing from the literal side means a null icon name also falls through to the
				// label icon, as does any unknown name.
				if("icon_help".equals(icon))
				{
					drawableId = R.drawable.maticon_help_outline_black_24dp;
				}
				else if("icon_about".equals(icon))
				{
					drawableId = R.drawable.maticon_info_outline_black_24dp;
				}
				else
				{
					drawableId = R.drawable.maticon_label_outline_black_24dp;
				}
				image.setImageResource(drawableId);

				item.setOnClickListener(new ReaderMenuBlobClickListener(this, context, footerItem));
				footer.addView(item, index);

				index++;
			}

			// My library is wired here rather than with the other fixed entries, after the blob
			// rows have been inserted before it.
			myLibraryItem.setOnClickListener(new CloseClickListener(this));

			// The credits row is dropped from the inflated footer, so it is never shown.
			footer.removeView(creditsItem);

			return new FooterViewHolder(footer);
		}

		View view = inflater.inflate(R.layout.reader_chapter_list_item, parent, false);

		final ChapterViewHolder holder = new ChapterViewHolder(view);

		holder.titleText = view.findViewById(R.id.reader_chapter_list_view_title_text);
		holder.indicator = view.findViewById(R.id.reader_chapter_list_view_completion_indicator);

		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View clickedView)
			{
				// The holder's chapter is the one from its latest bind, so a recycled row opens
				// the chapter it currently shows; this reads the first item of the first section,
				// so a chapter with no sections or items throws here.
				final ReaderActivity activity = (ReaderActivity) listener;
				activity.showPage(holder.chapter.sections.get(0).items.get(0), 6);
				activity.drawerController.closeDrawer();
			}
		});

		view.findViewById(R.id.reader_chapter_list_view_button)
				.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View clickedView)
					{
						final ReaderActivity activity = (ReaderActivity) listener;
						// Binds the chapter's contents panel, then highlights the section of the
						// page being shown, or nothing when no page is current.
						activity.chapterContents.bindChapter(holder.chapter);
						activity.chapterContents.setHighlightedChunk(activity.currentPage == null ? null : activity.currentPage.section);
						activity.sidebar.showPanel(SidebarView.SidebarMode.SHOWING_CHAPTER_CONTENTS);
					}
				});

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		final int viewType = holder.getItemViewType();
		if(viewType == FOOTER_VIEW_TYPE)
		{
			// The footer has no per-position data; all its wiring was done when it was created.
			return;
		}

		ChapterViewHolder chapterViewHolder = (ChapterViewHolder) holder;
		Book chapter = chapters.get(position);

		chapterViewHolder.chapter = chapter;
		chapterViewHolder.titleText.setText(chapter.title);
		// Activated marks the selected chapter; every bind resets it, so recycled rows don't keep
		// an old selection.
		chapterViewHolder.itemView.setActivated(position == selectedPosition);

		if(showProgress && completedCounts != null)
		{
			chapterViewHolder.indicator.setVisibility(View.VISIBLE);

			int totalTasks = chapterViewHolder.chapter.tasks.size();
			int color;
			// A chapter with no tasks gets the untracked colour; otherwise 3 of 5 done gives
			// incomplete and 5 of 5 gives complete.
			if(totalTasks == 0)
			{
				color = R.color.chapter_completion_indicator_untracked;
			}
			else
			{
				color = completedCounts.get(position).intValue() < totalTasks
						? R.color.chapter_completion_indicator_incomplete
						: R.color.chapter_completion_indicator_complete;
			}
			chapterViewHolder.indicator.setBackgroundColor(
					ContextCompat.getColor(chapterViewHolder.indicator.getContext(), color));
		}
		else
		{
			chapterViewHolder.indicator.setVisibility(View.GONE);
		}
	}

	@Override
	public int getItemCount()
	{
		return chapters.size() + 1; // One extra for the footer
	}

	@Override
	public int getItemViewType(int position)
	{
		// With 4 chapters, positions 0 to 3 are chapters and position 4 is the footer.
		return position >= chapters.size() ? FOOTER_VIEW_TYPE : CHAPTER_VIEW_TYPE;
	}


	public ChapterListAdapter(Publication publication, ChapterListener listener)
	{
		this.publication = publication;
		this.chapters = publication.getChapters();
		this.listener = listener;
		selectedPosition = -1;
		// Progress colours appear only when the publication's progressGranularity is 2 and
		// completedCounts has been set.
		showProgress = publication.progressGranularity == 2;
	}

	public static class ChapterViewHolder extends RecyclerView.ViewHolder
	{
		public ChapterViewHolder(View itemView)
		{
			super(itemView);
		}

		public View indicator;
		public TextView titleText;
		public Book chapter;
	}

	public static class FooterViewHolder extends RecyclerView.ViewHolder
	{
		public FooterViewHolder(View view)
		{
			super(view);
		}
	}
}

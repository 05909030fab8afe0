/*
 * Shows one chapter's details in the reader sidebar: its title, a task-progress bar, a score bar,
 * a list of its chunks and a list of its notes. Data arrives separately through setProgressData,
 * setPerformanceData, setNotesData and setPagemarksData, and is kept in fields; bindChapter picks
 * the chapter and redraws from whatever data is already held. Each setter redraws only its own
 * section, and only once a chapter is bound. The child views exist only after onFinishInflate, and
 * chunkAdapter and noteAdapter are assigned from outside this class, so both must be in place
 * before any chapter is bound.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.book.Book;
import app.book.Publication;
import app.data.publication.NoteGroups;
import app.data.publication.PageMarkGroups;
import app.reader.annotations.ChunkListAdapter;
import app.reader.annotations.NoteListAdapter;
import app.reader.annotations.ReaderDataLoaders.PerformanceItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.nimbl.eesforschools.R;

@SuppressWarnings( "CanBeFinal" )
public class ChapterContentsView extends FrameLayout
{
	/**
	 * Read from the publication when the view is built; onFinishInflate and bindChapter branch on
	 * it.
	 */
	public int layoutMode;

	public TextView chapterTitle, progressNumber, performanceNumber;
	public ProgressBar progressBar, performanceBar;
	public View performanceAndProgress, performanceAndProgressDivider;
	public RecyclerView chunkList, noteList;
	public View performanceRow, performanceSpacer1, performanceSpacer2, metricsInnerSpacer;
	public ChunkListAdapter chunkAdapter;
	public NoteListAdapter noteAdapter;

	/**
	 * Stays null until the first bindChapter, which is why the progress and performance setters
	 * return early while it is null.
	 */
	public Book boundChapter = null;
	public Publication publication;

	/**
	 * Indexed by chapter id, holding the number of completed tasks for each chapter.
	 */
	public List<Integer> progressData;
	public List<PerformanceItem> performanceData;
	public NoteGroups notesData;

	/**
	 * Only used by the close button, which casts it to SidebarView, so any listener set here must
	 * be a SidebarView.
	 */
	public ChapterContentsListener onFinishListener;

	/**
	 * Math.rint rounds halves to the even neighbour: 2 of 3 gives 66.67 and shows "67", while 1 of
	 * 8 gives 12.5 and shows "12".
	 */
	public final String formatPercent( int total, int fraction )
	{
		return String.valueOf( (int) Math.rint( fraction * 100.0 / total ) );
	}

	public final void updatePerformance()
	{
		// With no category, the score row is hidden and the two spacers take its place, so the
		// layout keeps its balance.
		if ( boundChapter.category == null )
		{
			// Without a category there is no performance to show.
			performanceRow.setVisibility( View.GONE );
			performanceSpacer1.setVisibility( View.VISIBLE );
			performanceSpacer2.setVisibility( View.VISIBLE );
			metricsInnerSpacer.setVisibility( View.GONE );
			return;
		}
		else
		{
			performanceRow.setVisibility( View.VISIBLE );
			performanceSpacer1.setVisibility( View.GONE );
			performanceSpacer2.setVisibility( View.GONE );
			metricsInnerSpacer.setVisibility( View.VISIBLE );
		}

		if ( performanceData == null )
		{
			// INVISIBLE rather than GONE, so the row keeps its space until the data arrives.
			performanceBar.setVisibility( View.INVISIBLE );
			performanceNumber.setVisibility( View.INVISIBLE );
			return;
		}

		// The list is indexed by chapter id, and an entry may be null for a chapter with no
		// result.
		PerformanceItem result = performanceData.get( boundChapter.id );
		if ( result == null )
		{
			// No result for this chapter.
			performanceBar.setMax( 1 );
			performanceBar.setProgress( 0 );
			performanceNumber.setText( "--" );
		}
		else
		{
			performanceBar.setMax( result.maxScore );
			performanceBar.setProgress( result.score );
			performanceNumber.setText( formatPercent( result.maxScore, result.score ) );
		}
		performanceBar.setVisibility( View.VISIBLE );
		performanceNumber.setVisibility( View.VISIBLE );
	}

	public final void updateProgress()
	{
		// The bar counts completed tasks out of all tasks: 3 of 4 done sets max 4, progress 3, and
		// shows "75".
		final int taskCount = boundChapter.tasks.size();
		if ( taskCount == 0 )
		{
			// No tasks to score in this chapter, thus no progress to consider.
			performanceAndProgress.setVisibility( View.GONE );
			performanceAndProgressDivider.setVisibility( View.GONE );
			return;
		}

		if ( progressData == null )
		{
			progressBar.setVisibility( View.INVISIBLE );
			progressNumber.setVisibility( View.INVISIBLE );
			return;
		}

		// Auto-unboxes the Integer stored for this chapter's id.
		int progress = progressData.get( boundChapter.id );
		progressBar.setMax( taskCount );
		progressBar.setProgress( progress );
		progressNumber.setText( formatPercent( taskCount, progress ) );
		progressBar.setVisibility( View.VISIBLE );
		progressNumber.setVisibility( View.VISIBLE );

		performanceAndProgress.setVisibility( View.VISIBLE );
		performanceAndProgressDivider.setVisibility( View.VISIBLE );
	}

	public final void refreshNotes()
	{
		// An unbound chapter or absent note data leaves the adapter with an empty list; otherwise
		// it gets a read-only view of this chapter's notes.
		List notes =
			boundChapter == null || notesData == null
			? null
			: Collections.unmodifiableList( notesData.notesByChapter.get( boundChapter.id ) );
		noteAdapter.notes = notes == null ? new ArrayList<>() : notes;
		noteAdapter.notifyDataSetChanged();
	}

	public ChapterContentsView( Context context, AttributeSet attrs )
	{
		super( context, attrs );

		// Fixed here at construction, before inflation, so onFinishInflate can already hide the
		// chunk list.
		publication = Publication.forContext( context );
		layoutMode = publication.contentsGranularity;
	}

	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();

		final Context context = getContext();
		// Inflates the layout into this view itself, so every findViewById below searches that
		// layout.
		LayoutInflater.from( context ).inflate( R.layout.reader_chapter_contents_view, this, true );

		chapterTitle = findViewById( R.id.reader_chapter_contents_chapter_title );
		progressNumber = findViewById( R.id.reader_chapter_contents_progress_number );
		performanceNumber = findViewById( R.id.reader_chapter_contents_performance_number );
		progressBar = findViewById( R.id.reader_chapter_contents_progress_bar );
		performanceBar = findViewById( R.id.reader_chapter_contents_performance_bar );

		performanceRow = findViewById( R.id.reader_chapter_contents_performance );
		performanceSpacer1 = findViewById( R.id.reader_chapter_contents_performance_substitute_spacer_1 );
		performanceSpacer2 = findViewById( R.id.reader_chapter_contents_performance_substitute_spacer_2 );
		metricsInnerSpacer = findViewById( R.id.reader_chapter_contents_metrics_inner_spacer );
		performanceRow = findViewById( R.id.reader_chapter_contents_performance );
		performanceAndProgress = findViewById( R.id.reader_chapter_contents_performance_and_progress );
		performanceAndProgressDivider = findViewById( R.id.reader_chapter_contents_performance_and_progress_divider );

		chunkList = findViewById( R.id.reader_chapter_contents_chunk_list );
		LinearLayoutManager chunkLayoutManager = new LinearLayoutManager( getContext() );
		chunkList.setLayoutManager( chunkLayoutManager );
		// With no item animator, the single-row updates from setHighlightedChunk rebind in place
		// without a change animation.
		chunkList.setItemAnimator( null );
		// The list lays out inside an enclosing scroller instead of handling nested scrolling
		// itself.
		chunkList.setNestedScrollingEnabled( false );
		// Layout mode 100 lists chapters only, so the chunk list is hidden.
		if ( layoutMode == 100 )
		{
			chunkList.setVisibility( GONE );
			findViewById( R.id.reader_chapter_contents_chunk_list_divider ).setVisibility( GONE );
		}

		noteList = findViewById( R.id.reader_chapter_contents_note_list );
		LinearLayoutManager noteLayoutManager = new LinearLayoutManager( getContext() );
		noteList.setLayoutManager( noteLayoutManager );
		noteList.setNestedScrollingEnabled( false );
		findViewById( R.id.reader_chapter_contents_note_list_close_button ).setOnClickListener( new OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				if ( onFinishListener != null )
					( (SidebarView) onFinishListener ).showChapterList();
			}

		} );
	}

	public void bindChapter( Book chapter )
	{
		// Rebinding the same chapter returns here, so the current chunk selection and list
		// positions are left as they are.
		if ( chapter == boundChapter )
			return;

		boundChapter = chapter;
		chapterTitle.setText( chapter.title );

		updateProgress();
		updatePerformance();

		// Layout mode 101 lists the chunks of each chapter.
		if ( layoutMode == 101 )
		{
			chunkAdapter.chunks = chapter.sections;
			// A new chapter starts with no chunk highlighted.
			chunkAdapter.selectedChunk = -1;
			chunkAdapter.notifyDataSetChanged();
		}

		refreshNotes();
	}

	public void setPagemarksData( PageMarkGroups pagemarks )
	{
		chunkAdapter.pagemarks = pagemarks;
		chunkAdapter.notifyDataSetChanged();
	}

	public void setHighlightedChunk( Book.Section chunk )
	{
		int index = -1;
		// The chunk counts only if the adapter's list holds that very object at its index; any
		// other chunk, or null, clears the highlight (-1).
		if ( chunk != null && chunk.index < chunkAdapter.chunks.size() && chunkAdapter.chunks.get( chunk.index ) == chunk )
			index = chunk.index;

		int previous = chunkAdapter.selectedChunk;
		// Only the old and new rows are notified, so only those two rows rebind.
		if ( index != previous )
		{
			if ( previous >= 0 )
				chunkAdapter.notifyItemChanged( previous );
			chunkAdapter.selectedChunk = index;
			if ( index >= 0 )
				chunkAdapter.notifyItemChanged( index );
		}
	}

	public void setProgressData( List<Integer> progressData )
	{
		this.progressData = progressData;

		if ( boundChapter == null )
			return;

		updateProgress();
	}

	public void setPerformanceData( List<PerformanceItem> performanceData )
	{
		this.performanceData = performanceData;

		if ( boundChapter == null )
			return;

		updatePerformance();
	}

	public void setNotesData( NoteGroups notesData )
	{
		// Unlike the progress and performance setters, this runs even with no bound chapter, in
		// which case refreshNotes clears the list.
		this.notesData = notesData;
		refreshNotes();
	}

	public void setOnFinishListener( ChapterContentsListener l )
	{
		this.onFinishListener = l;
	}

	public Book getBoundChapter()
	{
		return boundChapter;
	}

	/**
	 * Declares no methods; the close button reaches its listener only through the SidebarView
	 * cast.
	 */
	public interface ChapterContentsListener
	{
	}
}

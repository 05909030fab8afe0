/*
 * Sidebar panel that lists notes from the whole publication. It inflates its own layout into
 * itself when inflation finishes, sets up a vertical RecyclerView and wires a close button; the
 * adapter is supplied later through setAdapter.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.annotations.GlobalListAdapter;

import uk.nimbl.eesforschools.R;

public class GlobalNoteListView extends FrameLayout
{

	@SuppressWarnings( "CanBeFinal" )
	public RecyclerView recyclerView;

	public GlobalNoteListListener finishListener;

	public GlobalNoteListView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();

		Context context = getContext();
		// The RecyclerView and close button exist only after this inflation, so setAdapter must
		// come after onFinishInflate.
		LayoutInflater.from( context ).inflate( R.layout.reader_global_note_list_view, this, true );

		recyclerView = findViewById( R.id.reader_global_note_list_recyclerview );
		LinearLayoutManager layoutManager = new LinearLayoutManager( context );
		recyclerView.setLayoutManager( layoutManager );

		findViewById( R.id.global_note_list_close_button ).setOnClickListener( new OnClickListener()
		{
			public void onClick( View v )
			{
				// The listener is cast to SidebarView, so only a SidebarView may be registered;
				// with no listener the click does nothing.
				if ( finishListener != null )
					( (SidebarView) finishListener ).showChapterList();
			}
		} );
	}

	public void setAdapter( GlobalListAdapter adapter )
	{
		recyclerView.setAdapter( adapter );
	}

	public void setOnFinishListener( GlobalNoteListListener l )
	{
		this.finishListener = l;
	}

	public interface GlobalNoteListListener
	{
	}
}

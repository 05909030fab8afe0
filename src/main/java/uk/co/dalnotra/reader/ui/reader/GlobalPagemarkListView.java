/*
 * Sidebar panel that lists page marks from the whole publication. When inflation finishes it
 * inflates its own layout into itself, gives the RecyclerView a vertical layout and wires a close
 * button; the adapter is supplied later through setAdapter.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.annotations.PagemarkAdapter;

import uk.nimbl.eesforschools.R;

public class GlobalPagemarkListView extends FrameLayout
{

	@SuppressWarnings( "CanBeFinal" )
	public RecyclerView recyclerView;

	public GlobalPagemarkListListener finishListener;

	public GlobalPagemarkListView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();

		Context context = getContext();
		LayoutInflater.from( context ).inflate( R.layout.reader_global_pagemark_list_view, this, true );

		// The RecyclerView is found only after the inflation above, so setAdapter must come after
		// onFinishInflate.
		recyclerView = findViewById( R.id.reader_global_pagemark_list_recyclerview );

		LinearLayoutManager layoutManager = new LinearLayoutManager( context );
		recyclerView.setLayoutManager( layoutManager );

		findViewById( R.id.global_pagemark_list_close_button ).setOnClickListener( new OnClickListener()
		{
			public void onClick( View v )
			{
				// The listener is cast to SidebarView to switch the sidebar back to its chapter
				// list, so only a SidebarView may be registered.
				if ( finishListener != null )
					( (SidebarView) finishListener ).showChapterList();
			}
		} );
	}

	public void setAdapter( PagemarkAdapter adapter )
	{
		recyclerView.setAdapter( adapter );
	}

	public void setOnFinishListener( GlobalPagemarkListListener l )
	{
		this.finishListener = l;
	}

	public interface GlobalPagemarkListListener
	{
	}
}

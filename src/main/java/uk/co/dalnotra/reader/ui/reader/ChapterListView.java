/*
 * Vertical RecyclerView listing chapters, which keeps a typed reference to its ChapterListAdapter
 * so that setProgressData can pass completed-task counts straight to it and redraw every row;
 * setAdapter must therefore run before setProgressData.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reader.annotations.ChapterListAdapter;

import java.util.List;

public class ChapterListView extends RecyclerView
{
	public ChapterListAdapter adapter;

	public ChapterListView( Context context, AttributeSet attrs )
	{
		super( context, attrs );

		setLayoutManager( new LinearLayoutManager( context, LinearLayoutManager.VERTICAL, false ) );
	}

	public void setAdapter( ChapterListAdapter adapter )
	{
		super.setAdapter( adapter );

		this.adapter = adapter;
	}

	public void setProgressData( List<Integer> progressData )
	{
		adapter.completedCounts = progressData;
		adapter.notifyDataSetChanged();
	}
}

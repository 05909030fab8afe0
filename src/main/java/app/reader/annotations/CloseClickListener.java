/*
 * Click handler for the footer's My library row; it finishes the reader activity, reached by
 * casting the adapter's listener.
 */
package app.reader.annotations;

import android.view.View;

import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

public class CloseClickListener implements View.OnClickListener
{
	public final ChapterListAdapter adapter;

	public CloseClickListener(ChapterListAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public void onClick(View view)
	{
		ReaderActivity activity = (ReaderActivity) adapter.listener;
		activity.finish();
	}
}

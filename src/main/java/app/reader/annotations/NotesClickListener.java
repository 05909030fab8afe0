/*
 * Click handler for the footer's notes row; it switches the reader activity's sidebar to the
 * global notes panel, reaching the activity by casting the adapter's listener.
 */
package app.reader.annotations;

import android.view.View;

import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.co.dalnotra.reader.ui.reader.SidebarView;

public class NotesClickListener implements View.OnClickListener
{
	public final ChapterListAdapter adapter;

	public NotesClickListener(ChapterListAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public void onClick(View view)
	{
		final ReaderActivity activity = (ReaderActivity) adapter.listener;
		activity.sidebar.showPanel(SidebarView.SidebarMode.SHOWING_GLOBAL_NOTES);
	}
}

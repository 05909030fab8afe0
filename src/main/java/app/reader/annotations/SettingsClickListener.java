/*
 * Click handler for the footer's settings row; it shows a new GradeOffsetDialogFragment on the
 * reader activity's support fragment manager under the tag "settings", reaching the activity by
 * casting the adapter's listener.
 */
package app.reader.annotations;

import android.view.View;

import app.reader.views.GradeOffsetDialogFragment;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

public class SettingsClickListener implements View.OnClickListener
{
	public final ChapterListAdapter adapter;

	public SettingsClickListener(ChapterListAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public void onClick(View view)
	{
		final ReaderActivity activity = (ReaderActivity) adapter.listener;
		GradeOffsetDialogFragment dialog = new GradeOffsetDialogFragment();
		dialog.show(activity.getSupportFragmentManager(), "settings");
	}
}

/*
 * Click handler for the footer's help row; it starts HelpReaderActivity from the reader activity
 * with an extra asking for the reader help page. The extra key is a literal string, so the help
 * screen has to read that same key.
 */
package app.reader.annotations;

import android.content.Intent;
import android.view.View;

import uk.co.dalnotra.reader.ui.help.HelpReaderActivity;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

public class HelpClickListener implements View.OnClickListener
{
	public final ChapterListAdapter adapter;

	public HelpClickListener(ChapterListAdapter adapter)
	{
		this.adapter = adapter;
	}

	@Override
	public void onClick(View view)
	{
		final ReaderActivity activity = (ReaderActivity) adapter.listener;
		Intent intent = new Intent(activity, HelpReaderActivity.class);
		intent.putExtra("uk.co.dalnotra.reader.helppage", HelpReaderActivity.HelpPage.READER);
		activity.startActivity(intent);
	}
}

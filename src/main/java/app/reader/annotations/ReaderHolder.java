package app.reader.annotations;

import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

public class ReaderHolder
{
	/**
	 * Holds the reader activity; blobOpen starts false and nothing here changes it.
	 */
	public ReaderActivity activity;
	public boolean blobOpen = false;

	public ReaderHolder(ReaderActivity activity)
	{
		this.activity = activity;
	}
}

/*
 * Click handler for a footer row built from a reader menu blob; it unwraps the stored context to a
 * PublicationActivity and starts the blob activity for the stored blob. The context and the blob
 * are fixed at construction, with one listener for each footer row.
 */
package app.reader.annotations;

import android.content.Context;
import android.view.View;

import app.book.Book;
import app.book.PublicationActivity;
import app.blob.activity.BlobActivityBase;
import app.concurrency.ReaderUtils;

public class ReaderMenuBlobClickListener implements View.OnClickListener
{
	@Override
	public void onClick(View view)
	{
		BlobActivityBase.startBlobActivity(
				ReaderUtils.unwrapContextAs(context, PublicationActivity.class), footerItem);
	}

	public ReaderMenuBlobClickListener(ChapterListAdapter adapter, Context context, Book.Blob footerItem)
	{
		this.context = context;
		this.footerItem = footerItem;
	}

	public final Context context;
	public final Book.Blob footerItem;
}

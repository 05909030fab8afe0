/*
 * Handles a click on a completed-list row by opening the code its holder currently carries,
 * through the adapter's listener, which must be a PublicationOpenListener.
 */
package app.library.courses;

import android.view.View;

public class PublicationClickListener implements View.OnClickListener {

	public final CompletedPublicationAdapter adapter;
	public final CompletedPublicationAdapter.PublicationViewHolder holder;

	public PublicationClickListener(CompletedPublicationAdapter adapter,
			CompletedPublicationAdapter.PublicationViewHolder holder) {
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public void onClick(View v) {
		String pubcode = holder.publicationCode;
		// The code is null until onBindViewHolder has bound a publication to the row.
		if (pubcode != null) {
			((LibraryTabFragment.PublicationOpenListener) adapter.listener).openPublication(pubcode);
		}
	}
}

package app.library.courses;

import android.view.View;

/**
 * Opens the publication bound to the holder at click time, not at creation, because holders are
 * rebound to other rows.
 */
public class PublicationClickListener2 implements View.OnClickListener {
    public final PublicationAdapter2 adapter;
    public final PublicationAdapter2.PublicationViewHolder holder;

    public PublicationClickListener2(PublicationAdapter2 adapter, PublicationAdapter2.PublicationViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        // coverUrl stays null until the holder is first bound, so early clicks are ignored.
        if (holder.coverUrl != null)
            ((LibraryTabFragment.PublicationOpenListener) adapter.listener).openPublication(holder.coverUrl);
    }
}

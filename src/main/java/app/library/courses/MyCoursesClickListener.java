package app.library.courses;

import android.view.View;

/**
 * Opens the publication bound to the holder at click time, not at creation, because holders are
 * rebound to other rows.
 */
public class MyCoursesClickListener implements View.OnClickListener {
    public final MyCoursesPublicationAdapter adapter;
    /**
     * The holder whose current publicationCode is read on every click.
     */
    public final MyCoursesPublicationAdapter.PublicationViewHolder holder;

    public MyCoursesClickListener(MyCoursesPublicationAdapter adapter, MyCoursesPublicationAdapter.PublicationViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    /**
     * adapter.listener must be a LibraryTabFragment.PublicationOpenListener. The cast is made per
     * click, so another listener type fails only when a bound row is clicked.
     */
    @Override
    public void onClick(View view) {
        // publicationCode stays null until the holder is first bound, so early clicks are ignored.
        if (holder.publicationCode != null)
            ((LibraryTabFragment.PublicationOpenListener) adapter.listener).openPublication(holder.publicationCode);
    }
}

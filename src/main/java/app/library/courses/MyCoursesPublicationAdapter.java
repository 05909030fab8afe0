/*
 * Binds each publication to a row with a cover image and a progress bar. Each holder is created
 * once with a click listener that reads the holder's current code. onBindViewHolder refills every
 * view on each bind because RecyclerView reuses holders for other rows.
 */
package app.library.courses;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.content.CoverCache;
import app.data.publication.PublicationDao;

import uk.nimbl.eesforschools.R;

public class MyCoursesPublicationAdapter extends BasePublicationAdapter<RecyclerView.ViewHolder> {
    /**
     * Keeps the bound publication code so the row's click listener can tell which publication it
     * shows.
     */
    public static class PublicationViewHolder extends RecyclerView.ViewHolder {
        public String publicationCode;
        public ImageView coverImage;
        public ProgressBar progressBar;

        public PublicationViewHolder(View itemView) {
            super(itemView);
        }
    }

    public MyCoursesPublicationAdapter(
        PublicationAdapterCallbacks publicationOpenListener
    ) {
        super(publicationOpenListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
            LayoutInflater.from(parent.getContext()).inflate(R.layout.library_my_courses_publication_item, parent, false);
        PublicationViewHolder holder = new PublicationViewHolder(view);

        holder.coverImage = view.findViewById(R.id.publication_icon);
        holder.progressBar = view.findViewById(R.id.publication_progress_bar);

        // One listener per holder; it reads holder.publicationCode on each click, so rebinding needs no
        // new listener.
        view.setOnClickListener(new MyCoursesClickListener(this, holder));

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderRaw, int i) {
        PublicationViewHolder holder = (PublicationViewHolder) holderRaw;
        PublicationDao.Publication pub = items.get(i);

        holder.publicationCode = pub.code;

        // loadFromCursor asks CoverCache to load every item's cover. Until a bitmap is cached the
        // placeholder drawable is shown, and a later refreshPublication for that code rebinds the
        // row and picks the bitmap up.
        Bitmap bitmap = CoverCache.getCachedBitmap(holder.publicationCode);
        if (bitmap != null) {
            holder.coverImage.setImageBitmap(bitmap);
        } else {
            Drawable dummy = ResourcesCompat.getDrawable(holder.itemView.getResources(),
                R.drawable.dummy_cover, null);
            holder.coverImage.setImageDrawable(dummy);
        }

        // A progressMetric of -1 hides the bar; any other value is shown as progress, so 40 sets
        // the bar to 40.
        if (pub.progressMetric != -1) {
            holder.progressBar.setProgress(pub.progressMetric);
            holder.progressBar.setVisibility(View.VISIBLE);
        } else {
            // Resets progress so a recycled holder does not keep the previous row's value.
            holder.progressBar.setProgress(0);
            holder.progressBar.setVisibility(View.GONE);
        }
    }
}

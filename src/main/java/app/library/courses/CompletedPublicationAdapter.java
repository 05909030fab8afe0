/*
 * Creates and binds list rows for the publications held by the base adapter, showing title,
 * subtitle, cover, an installed marker, completion date, progress and test score. Each row's click
 * listener reads the code stored in its holder at bind time, so a click opens whichever
 * publication the recycled row currently shows.
 */
package app.library.courses;

import androidx.core.content.res.ResourcesCompat;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.content.CoverCache;
import app.data.publication.PublicationDao;

import java.text.NumberFormat;

import uk.nimbl.eesforschools.R;

public class CompletedPublicationAdapter extends BasePublicationAdapter<RecyclerView.ViewHolder> {

	public CompletedPublicationAdapter(BasePublicationAdapter.PublicationAdapterCallbacks listener) {
		super(listener);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Views are looked up once per holder here, so binding only sets values.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_completed_publication_item,
				parent, false);

		PublicationViewHolder holder = new PublicationViewHolder(view);

		holder.titleView = view.findViewById(R.id.publication_title);
		holder.subtitleView = view.findViewById(R.id.publication_subtitle);
		holder.coverView = view.findViewById(R.id.publication_icon);
		holder.completionFlashView = view.findViewById(R.id.publication_completion_flash);
		holder.installedIconView = view.findViewById(R.id.publication_installed_icon);
		holder.completionDateView = view.findViewById(R.id.publication_completion_date);
		holder.progressView = view.findViewById(R.id.publication_progress);
		holder.scoreView = view.findViewById(R.id.publication_score);

		view.setOnClickListener(new PublicationClickListener(this, holder));

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Every field is set on both branches because holders are recycled; skipping a branch
		// would leave the previous row's text or visibility in place.
		PublicationViewHolder pubHolder = (PublicationViewHolder) holder;

		PublicationDao.Publication publication = items.get(position);

		pubHolder.publicationCode = publication.code;

		pubHolder.titleView.setText(publication.title);

		pubHolder.subtitleView.setText(publication.subtitle);
		// A missing subtitle collapses with GONE, while date, progress and score below use
		// INVISIBLE so they keep their place in the layout.
		if (publication.subtitle == null) {
			pubHolder.subtitleView.setVisibility(View.GONE);
		} else {
			pubHolder.subtitleView.setVisibility(View.VISIBLE);
		}

		// A cache miss shows a placeholder drawable; the CoverCache listener registered by the tab
		// fragment refreshes the row when the cover changes.
		Bitmap cover = CoverCache.getCachedBitmap(publication.code);
		if (cover != null) {
			pubHolder.coverView.setImageBitmap(cover);
		} else {
			pubHolder.coverView.setImageDrawable(
					ResourcesCompat.getDrawable(pubHolder.itemView.getResources(),
							R.drawable.dummy_cover, null));
		}

		pubHolder.completionFlashView.setVisibility(View.VISIBLE);

		// Download statuses 3 and 5 count as installed; forceDownload in the available tab moves
		// downloads to 5.
		boolean installed = publication.downloadStatus == 3
				|| publication.downloadStatus == 5;
		if (installed) {
			pubHolder.installedIconView.setVisibility(View.VISIBLE);
		} else {
			pubHolder.installedIconView.setVisibility(View.GONE);
		}

		if (publication.completedTimestamp != null) {
			pubHolder.completionDateView.setText(publication.getCompletedDate());
			pubHolder.completionDateView.setVisibility(View.VISIBLE);
		} else {
			pubHolder.completionDateView.setText(null);
			pubHolder.completionDateView.setVisibility(View.INVISIBLE);
		}

		// progressMetric is divided by 100 for the percent formatter, so 75 becomes 0.75 and
		// prints as 75% in an English locale; a negative value hides the field.
		if (publication.progressMetric >= 0) {
			pubHolder.progressView.setText(NumberFormat.getPercentInstance()
					.format(publication.progressMetric / 100d));
			pubHolder.progressView.setVisibility(View.VISIBLE);
		} else {
			pubHolder.progressView.setText(null);
			pubHolder.progressView.setVisibility(View.INVISIBLE);
		}

		// The score uses the same scaling, and a null score hides the field.
		if (publication.mainTestScore != null) {
			pubHolder.scoreView.setText(NumberFormat.getPercentInstance()
					.format(publication.mainTestScore / 100d));
			pubHolder.scoreView.setVisibility(View.VISIBLE);
		} else {
			pubHolder.scoreView.setText(null);
			pubHolder.scoreView.setVisibility(View.INVISIBLE);
		}
	}

	public static class PublicationViewHolder extends RecyclerView.ViewHolder {

		/**
		 * Null until the first bind, which PublicationClickListener checks before opening.
		 */
		public String publicationCode;

		public TextView titleView;
		public TextView subtitleView;
		public ImageView coverView;
		public View completionFlashView;
		public View installedIconView;
		public TextView completionDateView;
		public TextView progressView;
		public TextView scoreView;

		public PublicationViewHolder(View itemView) {
			super(itemView);
		}
	}
}

/*
 * Base for the library tab fragments: each subclass decides how a cursor of publications is shown
 * and how one row is refreshed. CursorLoaderCallbacks forwards every finished cursor to
 * onPublicationsLoaded, and PublicationOpenListener opens the details screen for a code.
 * registerListener, paired with onDestroyView, keeps a CoverCache listener registered for the life
 * of the view.
 */
package app.library.courses;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import android.content.Intent;
import android.database.Cursor;

import app.content.CoverCache;

import uk.co.dalnotra.reader.ui.library.LibraryActivity;
import uk.co.dalnotra.reader.ui.library.PublicationDetailsActivity;

public abstract class LibraryTabFragment extends Fragment {

	/**
	 * A cover change for a publication refreshes the row for that code.
	 */
	public class PublicationChangeListener implements CoverCache.CoverListener {

		@Override
		public void onCoverChanged(String pubcode) {
			refreshPublication(pubcode);
		}
	}

	/**
	 * Non-null only while registered with CoverCache.
	 */
	public CoverCache.CoverListener publicationListener;

	public abstract void refreshPublication(String pubcode);

	public abstract void onPublicationsLoaded(Cursor cursor);

	public abstract class CursorLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			onPublicationsLoaded(data);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// no-op
		}
	}

	public class PublicationOpenListener implements BasePublicationAdapter.PublicationAdapterCallbacks {

		public void openPublication(String pubcode) {
			FragmentActivity owner = getActivity();

			// Opens only when hosted by LibraryActivity, passing the code in the "pubcode" extra.
			if (owner instanceof LibraryActivity) {
				LibraryActivity activity = (LibraryActivity) owner;
				activity.startActivity(new Intent(activity.getApplicationContext(),
														 PublicationDetailsActivity.class)
											   .putExtra("pubcode", pubcode));
			}
		}
	}

	public void registerListener()
	{
		// A new listener is made on each call, so each call needs the matching removal in
		// onDestroyView.
		publicationListener = new PublicationChangeListener();
		CoverCache.listeners.add(publicationListener);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// onDestroyView removes the listener; the null check makes a second teardown a no-op.
		if (publicationListener != null) {
			CoverCache.listeners.remove(publicationListener);
			publicationListener = null;
		}
	}
}

/*
 * Lists publications whose completeness column equals 103 with CompletedPublicationAdapter, and
 * shows the empty text when the loaded list has no rows. Cover changes reach the adapter through
 * refreshPublication.
 */
package app.library.courses;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.data.publication.PublicationDao;

import uk.nimbl.eesforschools.R;

public class CompletedTabFragment extends LibraryTabFragment {

	public CompletedPublicationAdapter adapter;
	public View emptyView;

	public CompletedTabFragment() {
		// The adapter is made once per fragment instance, so a recreated view reuses it along with
		// its loaded items.
		adapter = new CompletedPublicationAdapter(new PublicationOpenListener());
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.library_tab_completed_fragment, container, false);

		RecyclerView recyclerView = view.findViewById(R.id.publication_list_recycler);
		emptyView = view.findViewById(R.id.library_tab_empty_list_text);

		recyclerView.setAdapter(adapter);

		registerListener();

		LoaderManager initialLoader = LoaderManager.getInstance(this);
		initialLoader.initLoader(0, null, new CompletedLoaderCallbacks());

		return view;
	}

	@Override
	public void refreshPublication(String pubcode) {
		adapter.refreshPublication(pubcode);
	}

	@Override
	public void onPublicationsLoaded(Cursor cursor) {
		adapter.loadFromCursor(cursor);

		// Recomputed after each load: 0 items shows the empty text, and any other count hides it.
		emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
	}

	public class CompletedLoaderCallbacks extends CursorLoaderCallbacks {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			String sel = "completeness = ?";
			// The value is passed as a bound argument, not joined into the selection string.
			String[] selArgs = new String[] { String.valueOf(103) };
			return PublicationDao.queryPublications(sel, selArgs);
		}
	}
}

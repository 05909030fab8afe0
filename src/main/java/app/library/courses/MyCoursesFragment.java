/*
 * Shows the user's favourite publications in a list with an empty-state text. onCreateView wires
 * the adapter and starts loader 0. When the cursor arrives, onPublicationsLoaded hands it to the
 * adapter and toggles the empty text, and refreshPublication forwards single-row updates to the
 * adapter.
 */
package app.library.courses;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import app.data.publication.PublicationDao;

import uk.nimbl.eesforschools.R;

public class MyCoursesFragment extends LibraryTabFragment {
    public MyCoursesPublicationAdapter adapter = new MyCoursesPublicationAdapter(new PublicationOpenListener());
    public View emptyView;

    public class MyCoursesLoaderCallbacks extends CursorLoaderCallbacks {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Selects favourite rows whose completeness differs from the bound argument; the value
            // itself is passed through whereArgs.
            String whereClause =
                "completeness != ?"
                    + " and " + PublicationDao.PublicationColumn.IS_FAVOURITE + " = 1";

            String[] whereArgs = new String[] {
                String.valueOf(103),
            };

            return PublicationDao.queryPublications(whereClause, whereArgs);
        }
    }

    @Override
    public void refreshPublication(String pubcode) {
        adapter.refreshPublication(pubcode);
    }

    @Override
    public void onPublicationsLoaded(Cursor data) {
        adapter.loadFromCursor(data);

        // Needs emptyView from onCreateView; the text shows only when the cursor produced no
        // items.
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.library_tab_my_courses_fragment, container, false);
        RecyclerView publicationList = view.findViewById(R.id.publication_list_recycler);
        emptyView = view.findViewById(R.id.library_tab_empty_list_text);

        publicationList.setAdapter(adapter);

        registerListener();

        // initLoader reuses an existing loader with id 0 rather than creating another, so a
        // recreated view does not start a second query loader.
        LoaderManager.getInstance(this).initLoader(0, null, new MyCoursesLoaderCallbacks());

        return view;
    }

}

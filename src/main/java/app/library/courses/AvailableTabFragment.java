/*
 * Shows the publication list with a search box, a tag filter spinner, and contextual multi-select
 * actions to force downloads or confirm deletion. onCreateView binds the views, restores the saved
 * selection and tag, and starts a cursor loader. The loader's results arrive in
 * onPublicationsLoaded, which uses the item count and whether tags exist to decide which of the
 * search view, spinner and empty-state views show. searchQuery and selectedTag are the filter
 * state that each listener writes and hands to the adapter. TagStore updates are applied through
 * refreshTagFilter, and the action mode is finished on pause and restarted on resume while a
 * selection remains.
 */
package app.library.courses;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.book.Publication;
import app.download.DownloadStarter;
import app.data.publication.PublicationDao;
import app.data.publication.TagNotifier;
import app.data.publication.TagStore;
import app.reader.views.MessageDialogFragment;
import app.views.generated.binding.AvailableTabBinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.ui.fenmezo.AuthenticatedFenmezoActivity;
import uk.co.dalnotra.reader.ui.library.LibraryActivity;
import uk.nimbl.eesforschools.R;

public class AvailableTabFragment extends LibraryTabFragment {

	public static final int INITIAL_LOADER_ID = 0;

	public AvailableTabBinding binding;
	public PublicationAdapter publicationAdapter;
	public TagSpinnerAdapter tagAdapter;

	/**
	 * Tags shown in the spinner; null until tags are available, and while null or empty the tag
	 * filter is hidden.
	 */
	public List<TagStore.Tag> tags;

	/**
	 * Current search text and tag code passed to the adapter filter; a null tag means no tag
	 * restriction.
	 */
	public String searchQuery = null;
	public String selectedTag = null;

	public ActionMode actionMode;
	public boolean finishingActionMode;
	/**
	 * True only between onResume and onPause; TagsLoadedListener checks it before touching views.
	 */
	public boolean isResumed;

	public TagsLoadedListener tagsListener = new TagsLoadedListener();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.library_tab_available_fragment, container, false);

		// Each required view is looked up in turn, and missingId moves to the next ID just before
		// its lookup. If any lookup returns null, the exception below names the first missing
		// view; for example, a layout without the spinner holder fails with that ID.
		int missingId = R.id.library_searchview_available_pubs;
		SearchView searchView = view.findViewById(R.id.library_searchview_available_pubs);
		if (searchView != null) {
			missingId = R.id.library_spinner_filter_by_tag;
			Spinner tagSpinner = view.findViewById(R.id.library_spinner_filter_by_tag);
			if (tagSpinner != null) {
				missingId = R.id.library_spinner_holder;
				RelativeLayout spinnerHolder = view.findViewById(R.id.library_spinner_holder);
				if (spinnerHolder != null) {
					missingId = R.id.library_tab_empty_list_text;
					TextView emptyText = view.findViewById(R.id.library_tab_empty_list_text);
					if (emptyText != null) {
						missingId = R.id.library_use_code_button;
						Button useCodeButton = view.findViewById(R.id.library_use_code_button);
						if (useCodeButton != null) {
							missingId = R.id.publication_list_recycler;
							RecyclerView recycler = view.findViewById(R.id.publication_list_recycler);
							if (recycler != null) {
								// The cast assumes the layout root is a ConstraintLayout;
								// stretchSearchView depends on that parent, where a width of 0
								// means match constraints.
								ConstraintLayout root = (ConstraintLayout) view;
								binding = new AvailableTabBinding(root, searchView, tagSpinner, spinnerHolder,
										emptyText, useCodeButton, recycler);

								List<TagStore.Tag> loadedTags = null;

								ArrayList<String> selectedKeys = null;
								// Restores the multi-selection and tag filter saved in onSaveInstanceState; on a
								// fresh start both stay empty, so the adapter starts with no
								// selection.
								if (savedInstanceState != null) {
									selectedKeys = savedInstanceState.getStringArrayList("multi-selected-publications");
									CharSequence charSequence = savedInstanceState.getCharSequence("selected-tag-code");
									if (charSequence != null) {
										selectedTag = charSequence.toString();
									} else {
										selectedTag = null;
									}
								}

								publicationAdapter = new PublicationAdapter(selectedKeys, new ActionSelectionListener());

								binding.emptyText.setText(R.string.library_empty_tab_available_codes);

								binding.useCodeButton.setOnClickListener(new ActivateCodeClickListener());

								binding.recycler.setAdapter(publicationAdapter);
								binding.searchView.setOnSearchClickListener(new SearchClickListener());
								binding.searchView.setOnCloseListener(new CloseListener());
								binding.searchView.setOnQueryTextListener(new QueryTextListener());

								// Registered here and removed in onDestroyView, so each view creation pairs
								// with one removal.
								registerListener();

								LoaderManager initialLoader = LoaderManager.getInstance(this);
								// initLoader reuses a loader that survived a view recreation and
								// can deliver its last cursor again, so onPublicationsLoaded can
								// run with old data against a fresh view.
								initialLoader.initLoader(INITIAL_LOADER_ID, null, new PublicationsLoaderCallbacks());

								// Paired with the removal in onDestroyView, so tag updates do not
								// reach a destroyed view.
								TagStore.tagListeners.add(tagsListener);

								// tagAdapter must exist before refreshTagFilter below, which
								// clears and refills it.
								tagAdapter = new TagSpinnerAdapter(root.getContext());
								binding.tagSpinner.setAdapter(tagAdapter);
								binding.tagSpinner.setOnItemSelectedListener(new TagSelectionListener());

								List<TagStore.Tag> storedTags = TagStore.tags;
								// With no cached tags, a load is started and tags stays null for
								// now; onTagsChanged later stores the list and refreshes the
								// spinner. A cached list is wrapped read-only so this fragment
								// cannot alter the shared list.
								if (storedTags == null) {
									TagStore.loadTags(new TagNotifier());
								} else {
									loadedTags = Collections.unmodifiableList(storedTags);
								}
								tags = loadedTags;
								refreshTagFilter();

								return root;
							}
						}
					}
				}
			}
		}
		String resourceName = view.getResources().getResourceName(missingId);
		throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Detaching the query and tag listeners stops the views being torn down from writing
		// filter state back into the fragment.
		binding.searchView.setOnQueryTextListener(null);
		binding.tagSpinner.setOnItemSelectedListener(null);

		TagStore.tagListeners.remove(tagsListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		isResumed = false;
		// The flag tells ActionModeCallback.onDestroyActionMode that this is a pause, not a user
		// dismissal, so the selection is kept and the action mode can be restarted in onResume.
		finishingActionMode = true;
		if (null != actionMode) {
			actionMode.finish();
		}
		finishingActionMode = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		isResumed = true;
		// A selection restored from saved state, or kept through onPause, brings the contextual
		// bar back.
		if (publicationAdapter.hasSelection()) {
			startActionMode();
		}
		refreshTagFilter();
	}

	/**
	 * Finishing the old mode first keeps at most one contextual bar open; hosts that are not an
	 * AppCompatActivity get no action mode.
	 */
	public final void startActionMode() {
		if (null != actionMode) {
			actionMode.finish();
		}

		FragmentActivity owner = getActivity();
		if (owner instanceof AppCompatActivity) {
			AppCompatActivity activity = (AppCompatActivity) owner;
			actionMode = activity.getDelegate()
					.startSupportActionMode(new ActionModeCallback());
		}
	}

	@Override
	public void refreshPublication(String pubcode) {
		publicationAdapter.refreshPublication(pubcode);
	}

	@Override
	public void onPublicationsLoaded(final Cursor cursor) {
		publicationAdapter.loadFromCursor(cursor);

		int publications = publicationAdapter.allItems.size();

		// The empty message and the activate-code button appear only when no items were loaded.
		boolean hasCodes = publications > 0;
		if (hasCodes) {
			binding.emptyText.setVisibility(View.GONE);
			binding.useCodeButton.setVisibility(View.GONE);
		} else {
			binding.emptyText.setVisibility(View.VISIBLE);
			binding.useCodeButton.setVisibility(View.VISIBLE);
		}

		// Search and tag filtering are offered only with 21 or more items. With 20 items the else
		// branch hides both controls and clears searchQuery, selectedTag and the adapter filter,
		// so a shrinking list cannot stay filtered by controls the user can no longer see.
		boolean showSearch = publications >= 21;
		if (showSearch) {
			binding.searchView.setVisibility(View.VISIBLE);

			// With tags, the spinner shares the row with the collapsed search icon and is hidden
			// while the search field is expanded.
			if (tags != null && !tags.isEmpty()) {
				if (binding.searchView.isIconified()) {
					binding.spinnerHolder.setVisibility(View.VISIBLE);
				} else {
					binding.spinnerHolder.setVisibility(View.GONE);
				}
				refreshSearchView();
			} else {
				// Without tags there is nothing to pick, so the tag filter is dropped and the
				// search field stays expanded across the full width.
				binding.spinnerHolder.setVisibility(View.GONE);
				binding.tagSpinner.setSelection(0);
				selectedTag = null;
				publicationAdapter.setQuery(searchQuery, null);

				binding.searchView.setIconifiedByDefault(false);
				stretchSearchView();
			}
		} else {
			binding.searchView.setVisibility(View.GONE);
			binding.searchView.setQuery(null, false);
			binding.spinnerHolder.setVisibility(View.GONE);
			binding.tagSpinner.setSelection(0);
			searchQuery = null;
			selectedTag = null;
			publicationAdapter.setQuery(null, null);
		}
	}

	/**
	 * Inside the ConstraintLayout root a width of 0 means match constraints, so the search view
	 * stretches across the space its constraints allow.
	 */
	public final void stretchSearchView() {
		ViewGroup.LayoutParams layoutParams = binding.searchView.getLayoutParams();
		layoutParams.width = 0;
		binding.searchView.setLayoutParams(layoutParams);
	}

	/**
	 * Makes the search view collapse by default but keeps it expanded while it still holds query
	 * text. It is then sized to wrap content as an icon, or stretched when expanded.
	 */
	public final void refreshSearchView()
	{
		binding.searchView.setIconifiedByDefault(true);
		CharSequence query = binding.searchView.getQuery();
		if (query != null && query.length() > 0) {
			binding.searchView.setIconified(false);
		}

		if(binding.searchView.isIconified()) {
			ViewGroup.LayoutParams layoutParams = binding.searchView.getLayoutParams();
			layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			binding.searchView.setLayoutParams(layoutParams);
		} else {
			stretchSearchView();
		}
	}

	/**
	 * Rebuilds the spinner from tags and restores the selected position. The spinner is hidden
	 * when there are no tags or when the search view is hidden.
	 */
	public final void refreshTagFilter() {
		tagAdapter.clear();

		if (tags == null || tags.isEmpty()) {
			binding.spinnerHolder.setVisibility(View.GONE);
			selectedTag = null;
			publicationAdapter.setQuery(searchQuery, null);

			binding.searchView.setIconifiedByDefault(false);
			stretchSearchView();
		} else {
			refreshSearchView();

			// Position 0 is an All entry with code "*", which TagSelectionListener turns into a
			// null tag.
			tagAdapter.add(new TagStore.Tag("*",
					getString(R.string.library_filter_tag_all)));
			// Real tags start at position 1; for tags A and B with selectedTag equal to B's code,
			// selection ends at 2. A selectedTag that matches no tag leaves selection at 0 and is
			// cleared below.
			int i = 1;
			int selection = 0;
			for (TagStore.Tag tag : tags) {
				if (tag.code.equals(selectedTag)) {
					selection = i;
				}
				tagAdapter.add(tag);
				i++;
			}
			binding.tagSpinner.setSelection(selection);
			if (selection == 0) {
				selectedTag = null;
			}

			// A hidden search view means fewer than 21 items, so the tag filter is cleared, as in
			// onPublicationsLoaded.
			if (binding.searchView.getVisibility() == View.GONE) {
				binding.spinnerHolder.setVisibility(View.GONE);
				selectedTag = null;
				publicationAdapter.setQuery(searchQuery, null);
			} else {
				if (binding.searchView.isIconified()) {
					binding.spinnerHolder.setVisibility(View.VISIBLE);
				} else {
					binding.spinnerHolder.setVisibility(View.GONE);
				}
			}
		}
	}

	public class ActionSelectionListener extends PublicationOpenListener
			implements PublicationAdapter.Callbacks {
		public AvailableTabFragment fragment = AvailableTabFragment.this;

		/**
		 * Invalidating makes the framework call onPrepareActionMode again, which recomputes the
		 * title from the current selection count.
		 */
		public void invalidateActionMode() {
			if (null != actionMode) {
				actionMode.invalidate();
			}
		}
	}

	public class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.library_context_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// For 3 selected keys, the plural form for quantity 3 is chosen and formatted with 3.
			int selectionCount = publicationAdapter.selectedKeys.size();

			String title = getResources().getQuantityString(R.plurals.selected_publication_s,
						selectionCount, selectionCount);

			mode.setTitle(title);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int menuItemId = item.getItemId();

			// Copied so later changes to selectedKeys do not affect the codes being acted on.
			ArrayList<String> pubcodes = new ArrayList<>(publicationAdapter.selectedKeys);

			// Returns true only for the two handled items; both handlers finish the mode
			// themselves.
			boolean doFinish = false;

			if (menuItemId == R.id.pub_list_context_force_download) {
				doFinish = true;
				forceDownload(pubcodes, mode);
			} else if (menuItemId == R.id.pub_list_context_delete) {
				doFinish = true;
				confirmDelete(pubcodes, mode);
			}

			return doFinish;
		}

		private void forceDownload(ArrayList<String> pubcodes, ActionMode mode) {
			// One callback serves the whole batch, so its done flag allows at most one error
			// dialog however many downloads fail to start.
			DownloadCallback callback = new DownloadCallback();
			for (String pubcode : pubcodes) {
				PublicationDao.Publication publication = PublicationDao.getByCode(pubcode);

				// A code with no stored row, or with a purchaseStatus other than 10, is skipped
				// and no download starts.
				if (publication == null) {
					continue;
				}
				if (publication.purchaseStatus != 10) {
					continue;
				}

				int status = publication.downloadStatus;
				// Statuses 1, 2 and 4 drop any DownloadManager entry and reset to 0. Statuses 6, 7
				// and 8 drop the entry and, like 3, move to 5. Status 9 skips the code entirely,
				// and any other status is left unchanged. A downloadId of -1 marks that no entry
				// is held. Every case except 9 then evicts the cached Publication and starts a new
				// download.
				switch (status) {
					case 1:
					case 2:
					case 4:
						if (publication.downloadId != -1L) {
							DownloadManager dm = (DownloadManager) BearApplication.instance
									.getSystemService(Context.DOWNLOAD_SERVICE);
							dm.remove(publication.downloadId);
							publication.downloadId = -1L;
						}
						publication.downloadStatus = 0;
						PublicationDao.updatePublication(publication);
						break;
					case 6:
					case 7:
					case 8:
						if (publication.downloadId != -1L) {
							DownloadManager dm = (DownloadManager) BearApplication.instance
									.getSystemService(Context.DOWNLOAD_SERVICE);
							dm.remove(publication.downloadId);
							publication.downloadId = -1L;
						}
						// falls through
					case 3:
						publication.downloadStatus = 5;
						PublicationDao.updatePublication(publication);
						break;
					case 9:
						continue;
					default:
						break;
				}

				Publication.cache.remove(publication.code);

				DownloadStarter.start(pubcode, callback);
			}

			mode.finish();
		}

		private void confirmDelete(ArrayList<String> pubcodes, ActionMode mode) {
			// The codes travel in a nested extra bundle, and title, message and action are passed
			// as string resource IDs.
			Bundle extra = new Bundle();
			extra.putStringArrayList("pubcodes", pubcodes);
			DeleteDialogFragment dialog = new DeleteDialogFragment();
			Bundle args = new Bundle();
			args.putInt("title", R.string.delete);
			args.putInt("message", R.string.confirm_delete_message);
			args.putInt("action", R.string.delete);
			args.putBundle("extra", extra);
			FragmentManager fragmentManager = AvailableTabFragment.this.getParentFragmentManager();
			dialog.setArguments(args);
			dialog.show(fragmentManager, "confirmdialog");
			// finishingActionMode is false here, so onDestroyActionMode clears the selection; the
			// codes are already in the dialog arguments.
			mode.finish();
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// A pause keeps the selection; any other end of the mode clears it.
			if (!finishingActionMode) {
				if (publicationAdapter.hasSelection()) {
					Set<String> previousSelections = publicationAdapter.selectedKeys;
					// The set is swapped before the rows are refreshed, so each previously
					// selected row redraws against the empty selection.
					publicationAdapter.selectedKeys = new HashSet<>();
					for (String pubcode : previousSelections) {
						publicationAdapter.refreshPublication(pubcode);
					}
				}
			}
			// Clears the field only if it still holds this mode, so a newer mode stored by
			// startActionMode is kept.
			if (actionMode == mode) {
				actionMode = null;
			}
		}
	}

	/**
	 * Reports only the first start error. done is set on every path, including when the fragment
	 * is not added and no dialog shows, so later calls return at once.
	 */
	public class DownloadCallback implements DownloadStarter.StartErrorListener {
		public boolean done = false;

		@Override
		public void onError(String message) {
			if (done) {
				return;
			}

			String title = getString(R.string.error_title_download_url);
			if (isAdded()) {
				FragmentManager fragmentManager;
				try {
					// getParentFragmentManager throws IllegalStateException when the fragment has
					// no fragment manager; in that case the message is dropped.
					fragmentManager = getParentFragmentManager();
				} catch (IllegalStateException e) {
					done = true;
					return;
				}
				MessageDialogFragment.showMessage(fragmentManager, title, message);
			}
			done = true;
		}
	}

	public class TagSelectionListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Object item = parent.getAdapter().getItem(position);
			if (item instanceof TagStore.Tag) {
				TagStore.Tag tag = (TagStore.Tag) item;
				// The All entry's "*" code maps to a null tag, meaning no tag restriction.
				if ("*".equals(tag.code)) {
					selectedTag = null;
				} else {
					selectedTag = tag.code;
				}
				publicationAdapter.setQuery(searchQuery, selectedTag);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			selectedTag = null;
			publicationAdapter.setQuery(searchQuery, null);
		}
	}

	public class QueryTextListener implements SearchView.OnQueryTextListener {

		@Override
		public boolean onQueryTextSubmit(final String query) {
			// Returning false leaves submission to the SearchView's default handling; filtering
			// already runs on each text change.
			return false;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			// Writes the query and current tag straight into the adapter's filter and applies it,
			// so results update on every keystroke; returning true marks the change handled.
			searchQuery = newText;
			PublicationAdapter.PublicationFilter filter = publicationAdapter.filter;
			filter.query = newText;
			filter.tag = selectedTag;
			filter.applyFilter(newText, selectedTag);
			return true;
		}
	}

	public class ActivateCodeClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			FragmentActivity owner = getActivity();
			// Only a LibraryActivity host opens the activation-code form; otherwise the click does
			// nothing.
			if (owner instanceof LibraryActivity) {
				LibraryActivity activity = (LibraryActivity) owner;
				activity.launchFenmezoForm(AuthenticatedFenmezoActivity.FenmezoForm.ACTIVATION_CODE, null);
			}
		}
	}

	public class SearchClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Expanding search resets the tag filter to All and hides the spinner, so this path
			// never combines search with a tag filter.
			binding.spinnerHolder.setVisibility(View.GONE);
			binding.tagSpinner.setSelection(0);
			selectedTag = null;
			publicationAdapter.setQuery(searchQuery, selectedTag);

			stretchSearchView();
		}
	}

	public class CloseListener implements SearchView.OnCloseListener {

		@Override
		public boolean onClose() {
			boolean closed;

			// isIconifiedByDefault exists from Android Q on; older versions call the earlier
			// spelling of the same getter.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				closed = binding.searchView.isIconifiedByDefault();
			} else {
				closed = binding.searchView.isIconfiedByDefault();
			}

			// Only refreshSearchView sets iconified-by-default to true, and it runs only when tags
			// exist, so the spinner returns only when there are tags to pick.
			if (closed) {
				binding.spinnerHolder.setVisibility(View.VISIBLE);

				ViewGroup.LayoutParams layoutParams = binding.searchView.getLayoutParams();
				layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				binding.searchView.setLayoutParams(layoutParams);
			}
			return false;
		}
	}

	public class TagsLoadedListener implements TagStore.TagListener {

		@Override
		public void onTagsChanged(List<TagStore.Tag> tags) {
			// May be called off the UI thread, so the view refresh is posted to the UI thread and
			// only runs while resumed; onResume refreshes otherwise.
			AvailableTabFragment.this.tags = tags;
			if (isResumed) {
				Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshTagFilter();
						}
					});
				}
			}
		}
	}

	public class PublicationsLoaderCallbacks extends CursorLoaderCallbacks {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// No selection is passed; search and tag narrowing happen in the adapter filter, not
			// in the query.
			return PublicationDao.queryPublications(null, null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A Bundle stores a list but not a set, so the keys are copied into an ArrayList under the
		// key that onCreateView reads back.
		ArrayList<String> selectedPublications = new ArrayList<>(publicationAdapter.selectedKeys);
		outState.putStringArrayList("multi-selected-publications", selectedPublications);
		outState.putCharSequence("selected-tag-code", selectedTag);
	}
}

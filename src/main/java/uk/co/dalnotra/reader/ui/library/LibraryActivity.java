package uk.co.dalnotra.reader.ui.library;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager2.widget.ViewPager2;

import app.book.LicenseCheckActivity;
import app.book.Publication;
import app.download.ErrorCallback;
import app.content.AppLocator;
import app.content.CoverCache;
import app.content.PublicationFiles;
import app.data.publication.PublicationDao;
import app.network.BadgeListener;
import app.network.BadgeUrlTask;
import app.network.SyncManager;
import app.network.prefs.SyncSettings;
import app.reader.views.MessageDialogFragment;
import app.reader.views.ResetDialogFragment;
import app.library.courses.CourseTabsController;
import app.library.courses.LibraryPagerAdapter;
import app.concurrency.ReaderUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.core.ExtractPublicationService;
import uk.co.dalnotra.reader.ui.help.HelpReaderActivity;
import uk.co.dalnotra.reader.ui.fenmezo.AuthenticatedFenmezoActivity;
import uk.nimbl.eesforschools.R;

/**
 * The main page of the application - which shows the list of available publications
 * available to the user.
 */
public class LibraryActivity extends LicenseCheckActivity {

	/**
	 * The publication file extractor is handled as part of this class
	 */
	public ExtractPublicationService.DownloadMonitor publicationExtractor;

	public static final int NO_FLAGS = 0;

	public CourseTabsController tabController;

	/**
	 * Configures the ActionBar display properties
	 */
	private void configureActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setLogo(R.drawable.icon_nimbl_text);
		}
	}

	/**
	 * Refreshes the publication list.
	 */
	public void refreshPublicationList(boolean isUserInitiated) {
		// The retrieval time is stored before the refresh runs, so onResume waits another hour
		// even if the load fails.
		SharedPreferences prefs = getSharedPreferences("reader", MODE_PRIVATE);
		prefs.edit().putLong("publist-retrieved", System.currentTimeMillis()).apply();

		if (AppLocator.hasStoragePermission(this)) {

			// get all the modules in external storage
			BearApplication app = BearApplication.instance;
			File moduleRoot = PublicationFiles.externalRoot(app);
			// File.list() returns null when the path is not a readable directory; the empty array
			// keeps the loop safe then.
			String[] list = moduleRoot.isDirectory() ? moduleRoot.list() : new String[0];

			Map<String, PublicationDao.Publication> existingList = PublicationDao.getAllPublications();

			// add modules to db
			for (String moduleId : list) {

				// ignore the module info db - it is not a module
				if (!moduleId.equals("info.db") &&
						!existingList.containsKey(moduleId)) {
					PublicationFiles pubFiles = new PublicationFiles(app, moduleId);

					Publication publication = Publication.load(pubFiles);

					String fullTitle = (publication.subtitle == null) ?
							publication.title :
							String.format("%s\u001f%s", publication.title, publication.subtitle);

					// Publication.load marks an unreadable module with the code "error"; such
					// modules are not inserted.
					if ("error".equals(publication.publicationCode)) {
						continue;
					}

					// record the module found on storage as an installed publication
					PublicationDao.Publication record =
							new PublicationDao.Publication(-1L, publication.publicationCode, publication.title,
									publication.subtitle, publication.description, 1, 1, -1L, 3, -1, -1, null, null, 10,
									null, 0, 0, 0, fullTitle, 0, false, 0, null, 101, false, 201, null, null, null, null,
									null, null, null, 0, null, 0);

					// Only ids missing from the existing list are inserted, so a rerun never
					// duplicates a record already held.
					PublicationDao.insertPublication(record);

				}
			}
		}
		else {
			// load the list - errors are only shown when the user asked for the refresh
			ErrorCallback responseHandler = (isUserInitiated ?
					new ErrorDialogCallback() : new SilentCallback());
			// Without storage permission the list is loaded through the task instead; only
			// user-requested refreshes show errors.
			ReaderUtils.startLoadTask(responseHandler);
		}
	}

	/**
	 * Opens the given form of the Fenmezo web app
	 */
	public void launchFenmezoForm(AuthenticatedFenmezoActivity.FenmezoForm form, String initialError) {
		Context context = getApplicationContext();
		Intent intent = new Intent(context, AuthenticatedFenmezoActivity.class);
		intent.putExtra("uk.co.dalnotra.reader.kodiakform", form);

		if (initialError != null) {
			intent.putExtra("uk.co.dalnotra.reader.kodiakextrapath", initialError);
		}

		// Request code 102 is matched in onActivityResult to refresh the list after an activation.
		startActivityForResult(intent, 102);
	}

	/**
	 * Initialise the activity - called when first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set up the layout
		setContentView(R.layout.library_activity);

		// configure the action bar display properties
		configureActionBar();

		// Initialise the tabs
		LibraryPagerAdapter pagerAdapter = new LibraryPagerAdapter(this);

		ViewPager2 pager = findViewById(R.id.library_tabs_pager);
		pager.setAdapter(pagerAdapter);
		tabController = new CourseTabsController(findViewById(R.id.library_tab_buttons), pager);

		// if the activity is not being recreated - handle the actions
		// requested by the launching intent
		if (savedInstanceState == null) {
			// see if the intent is asking us to launch a Fenmezo form
			String initialMenuAction = getIntent().getStringExtra("auto-menu");

			if ("use_code".equals(initialMenuAction)) {
				final String errorPath = getIntent().getStringExtra("auto-menu-error");

				String basepath = null;

				if (errorPath != null) {
					try {
						// The error path is URL-encoded and given a trailing slash so it can be
						// appended to the form's path as one segment.
						basepath = URLEncoder.encode(errorPath, "utf-8") + "/";
					}
					catch (UnsupportedEncodingException e) {
						// utf-8 is always supported, so this exception should never be thrown
					}
				}

				// A null base path opens the form without an initial error.
				launchFenmezoForm(AuthenticatedFenmezoActivity.FenmezoForm.ACTIVATION_CODE, basepath);
			}

			// if we are responding to a download broadcast to see a details view
			// in response to a status click - open that details
			String showDetailsPubCode = getIntent().getStringExtra("pub_details");

			if (showDetailsPubCode != null) {
				Intent intent = new Intent(getApplicationContext(), PublicationDetailsActivity.class);
				intent.putExtra("pubcode", showDetailsPubCode);
				startActivity(intent);
			}

			// open the My Courses tab if there is an incomplete favourite -
			// otherwise start on the available courses tab
			if (PublicationDao.hasIncompleteFavourite()) {
				// The false argument switches tabs without the scrolling animation.
				tabController.pager.setCurrentItem(tabController.myCoursesIndex, false);
			}
			else {
				tabController.pager.setCurrentItem(tabController.availableIndex, false);
			}
		}

		// The monitor is created on every creation, including recreation, because onPause and
		// onResume dereference it.
		publicationExtractor = new ExtractPublicationService.DownloadMonitor(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.library_menu, menu);

		if (!getResources().getBoolean(R.bool.allow_password_changes)) {
			menu.removeItem(R.id.pub_list_menu_password);
		}

		// no need to offer enabling sync when it already runs automatically
		Context app = BearApplication.instance;
		Account account = SyncSettings.getSyncAccount(app);
		if (account != null
				&& ContentResolver.getSyncAutomatically(account, app.getString(R.string.stub_provider_authority))) {
			// The sync option is only hidden when an account exists and automatic sync is already
			// on for the provider authority.
			menu.removeItem(R.id.pub_list_menu_enable_sync);
		}

		// Development items are always removed from the menu, so their handlers below are not
		// reached from this menu.
		menu.removeItem(R.id.pub_list_menu_dev_simulate_update);
		menu.removeItem(R.id.pub_list_menu_dev_buildinfo);
		menu.removeItem(R.id.pub_list_menu_dev_files);
		menu.removeItem(R.id.pub_list_menu_dev_export);
		menu.removeItem(R.id.pub_list_menu_dev_consume_all);
		menu.removeItem(R.id.pub_list_menu_dev_consume_all);

		if (!getResources().getBoolean(R.bool.show_awards_menu_option)) {
			menu.removeItem(R.id.pub_list_menu_awards);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// break up circular references for garbage collection
		CourseTabsController controller = tabController;
		// The callback is unregistered before the pager reference is dropped so the pager no
		// longer holds the controller.
		controller.pager.unregisterOnPageChangeCallback(controller.pageListener);
		controller.pager = null;
		controller.pageListener = null;
		controller.tabButtons.clear();
		controller.tabButtons = null;

		ExtractPublicationService.DownloadMonitor monitor = publicationExtractor;
		// Clearing the monitor's context and receiver releases this activity; onPause must not run
		// after this point.
		monitor.activity = null;
		monitor.completionReceiver = null;
		publicationExtractor = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.pub_list_menu_refresh) {

			// cover art cache handling
			CoverCache.CoverState unrequested = CoverCache.CoverState.UNREQUESTED;

			// A user refresh re-enables cover fetching and resets failed covers so they are
			// requested again.
			CoverCache.fetchDisabled = false;
			for (Map.Entry<String, CoverCache.CoverState> entry : CoverCache.states.entrySet()) {
				CoverCache.CoverState val = entry.getValue();
				if (val == CoverCache.CoverState.DOWNLOAD_FAILED) {
					entry.setValue(unrequested);
				}
				if (val == CoverCache.CoverState.UPDATE_FAILED) {
					// A failed update keeps the existing bitmap if one is cached, so the old cover
					// stays visible.
					if (CoverCache.bitmaps.containsKey(entry.getKey())) {
						entry.setValue(CoverCache.CoverState.LOADED_LOCAL);
					}
					else {
						entry.setValue(unrequested);
					}
				}
			}

			refreshPublicationList(true);
			return true;
		}
		else if (id == R.id.pub_list_menu_reset) {
			ResetDialogFragment dialog = new ResetDialogFragment();
			dialog.show(getSupportFragmentManager(), "confirmdialog");
			return true;
		}
		else if (id == R.id.pub_list_menu_credits) {
			Intent intent = new Intent(this, HelpReaderActivity.class);
			intent.putExtra("uk.co.dalnotra.reader.helppage", HelpReaderActivity.HelpPage.CREDITS);
			startActivity(intent);
			return true;
		}
		else if (id == R.id.pub_list_menu_dev_simulate_update) {
			// update all publications to version 0, etc.
			// to test handling of available updates.
			Map<String, PublicationDao.Publication> map = PublicationDao.getAllPublications();
			for (PublicationDao.Publication pub : map.values()) {
				// Only publications with download status 3 are changed; setting version 0 makes
				// them look out of date.
				if (pub.downloadStatus == 3) {
					if (pub.version != 0) {
						pub.version = 0;
						pub.changed = true;
					}
					pub.updateDownloadStatus();
					pub.saveIfChanged();
				}
			}
			return true;
		}
		else if (id == R.id.pub_list_menu_dev_buildinfo) {
			String buildInfo = AppLocator.getBuildInfo(this);
			MessageDialogFragment.showMessage(getSupportFragmentManager(), "Build info", buildInfo);
			return true;
		}
		else if (id == R.id.pub_list_menu_dev_files) {
			StringBuilder fileList = new StringBuilder();
			File libPath = PublicationFiles.externalRoot(this);
			fileList.append("Modules directory:\n").append(libPath.getPath()).append("\n\n");

			if (libPath.exists()) {
				File[] files = libPath.listFiles();

				// listFiles() returns null when the path exists but is not a directory.
				if (files == null) {
					fileList.append("not a directory");
				}
				else if (files.length == 0) {
					fileList.append("empty directory");
				}
				else {
					for (File f : files) {
						String fileName = f.getName();
						Date date = new Date(f.lastModified());
						long fileSize = f.length();
						fileList.append(fileName).append("\nlast modified:").append(date).append("\nfile size:").append(fileSize).append("\n\n");
					}
				}
			}
			else {
				fileList.append("directory is missing");
			}

			String list = fileList.toString();
			MessageDialogFragment.showMessage(getSupportFragmentManager(), "File analysis", list);
			return true;
		}
		else if (id == R.id.pub_list_menu_dev_export) {
			AppLocator.exportData(this);
			return true;
		}
		else if (id == R.id.pub_list_menu_dev_consume_all) {
			return true;
		}
		else if (id == R.id.pub_list_menu_account) {
			launchFenmezoForm(AuthenticatedFenmezoActivity.FenmezoForm.ACCOUNT_DETAILS, null);
			return true;
		}
		else if (id == R.id.pub_list_menu_password) {
			launchFenmezoForm(AuthenticatedFenmezoActivity.FenmezoForm.CHANGE_PASSWORD, null);
			return true;
		}
		else if (id == R.id.pub_list_menu_activation_code) {
			launchFenmezoForm(AuthenticatedFenmezoActivity.FenmezoForm.ACTIVATION_CODE, null);
			return true;
		}
		else if (id == R.id.pub_list_menu_enable_sync) {
			SyncSettings.enableSync(BearApplication.instance);
			return true;
		}
		else if (id == R.id.pub_list_help) {
			Intent intent = new Intent(this, HelpReaderActivity.class);
			intent.putExtra("uk.co.dalnotra.reader.helppage", HelpReaderActivity.HelpPage.LIBRARY);
			startActivity(intent);
			return true;
		}
		else if (id == R.id.pub_list_menu_awards) {
			BadgeListener listener = new AwardsCallback();

			BadgeUrlTask task = new BadgeUrlTask(listener);
			task.executeOnExecutor(ReaderUtils.getSingleThreadExecutor());
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		ExtractPublicationService.DownloadMonitor monitor = publicationExtractor;
		// The receiver is unregistered on every pause; resumeQueuedDownloads is expected to
		// register it again in onResume.
		monitor.activity.unregisterReceiver(monitor.completionReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		// have we refreshed data for the list recently?
		SharedPreferences prefs = getSharedPreferences("reader", MODE_PRIVATE);
		// A negative difference means the stored time is in the future, such as after a clock
		// change, and also forces a refresh.
		long lastRetrieved = System.currentTimeMillis() - prefs.getLong("publist-retrieved", 0);

		// 60 * 60 * 1000 is one hour in milliseconds; a stored value of 0 always triggers the
		// first refresh.
		if ((lastRetrieved < 0) || (lastRetrieved > 60 * 60 * 1000)) {
			refreshPublicationList(false);
		}

		// full sync of the whole library once a day
		long now = System.currentTimeMillis();
		long lastFullSync = now - prefs.getLong("tracking-full-sync", 0);

		// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; a full sync also skips the hourly partial
		// sync.
		if ((lastFullSync < 0) || (lastFullSync > 24 * 60 * 60 * 1000)) {
			SyncManager.startSyncAll(true);
			// The true flag records the time under the full-sync entry, which restarts the daily
			// interval.
			SyncSettings.setTrackingSyncTime(this, true);
		}
		else {

			// sync less of the data if we're still syncing often
			long lastPartialSync = now - prefs.getLong("tracking-part-sync", 0);

			// normal sync every hour
			if ((lastPartialSync < 0) || (lastPartialSync > 60 * 60 * 1000)) {
				SyncManager.startSyncAll(false);
				SyncSettings.setTrackingSyncTime(this, false);
			}
		}

		publicationExtractor.resumeQueuedDownloads();
	}

	/**
	 * When the activity is stopped we want it to release all of its
	 * cached bitmap resources
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Cached bitmaps are kept across configuration changes such as rotation, since the
		// activity returns at once.
		if (!isChangingConfigurations()) {
			CoverCache.bitmaps.clear();

			for (Map.Entry<String, CoverCache.CoverState> entry : CoverCache.states.entrySet()) {
				CoverCache.CoverState coverState = entry.getValue();

				// mark all items as unrequested if they're currently ones we loaded
				// or those that failed for refresh
				if ((coverState == CoverCache.CoverState.LOADED_LOCAL) ||
						(coverState == CoverCache.CoverState.DOWNLOAD_COMPLETED) ||
						(coverState == CoverCache.CoverState.UPDATE_FAILED)) {
					// Dropping bitmaps means loaded covers must be requested again, so they are
					// reset to unrequested.
					entry.setValue(CoverCache.CoverState.UNREQUESTED);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 102) {

			// update lists if successfully activated
			if (resultCode == RESULT_FIRST_USER) {
				refreshPublicationList(false);
			}

		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Handle granting permissions
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Request code 2201 identifies the storage permission request handled by AppLocator.
		if (requestCode == 2201) {
			AppLocator.onPermissionResult(this, grantResults);
		}
	}


	/**
	 * An implementation of ErrorCallback that opens an error dialog
	 */
	public class ErrorDialogCallback extends SilentCallback {

		@Override
		public void onError(String message) {

			String errorTitle = getString(R.string.error_title_library_load_failed);
			MessageDialogFragment.show(LibraryActivity.this, errorTitle, message);
		}
	}

	public class SilentCallback extends LibraryListCallback {

		@Override
		public void onError(String message) {
		}
	}

	/**
	 * The base of the list callbacks: the list task reaches this activity through it.
	 */
	public abstract class LibraryListCallback implements ErrorCallback {
		public LibraryActivity activity = LibraryActivity.this;
	}

	public class AwardsCallback implements BadgeListener {

		/** Opens the awards page that the server gave. */
		public void callAwards(Uri uri) {
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}

		/** Shows why the awards page could not be had. */
		public void callAwardsError(String message) {
			MessageDialogFragment.show(LibraryActivity.this, getString(R.string.menu_awards), message);
		}
	}
}

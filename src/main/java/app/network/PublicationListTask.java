/*
 * Fetches the publication list from the server and reconciles the local publication database with
 * it. doInBackground posts the auth token and app version and turns the JSON reply into a
 * PublicationListResult. onPostExecute, on the UI thread, walks each summary to create, update,
 * lock, delete or remove its stored entry, then removes stored entries the server no longer lists.
 * When a preference flag is set it also checks downloaded directories against the database. It
 * then refreshes TagStore and may move the course pager. The listener must be an ErrorHandler,
 * whose callback receives failures.
 */
package app.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import app.book.Publication;
import app.concurrency.ReaderUtils;
import app.content.AppLocator;
import app.data.publication.DatabaseManager;
import app.data.publication.PublicationDao;
import app.data.publication.TagChangeListener;
import app.data.publication.TagLabelWriter;
import app.data.publication.TagStore;
import app.download.ErrorCallback;
import app.download.ErrorHandler;
import app.download.PublicationRemover;
import app.library.courses.CourseTabsController;
import app.network.prefs.SyncSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.ui.library.LibraryActivity;
import uk.nimbl.eesforschools.R;

import app.content.PublicationFiles;

public class PublicationListTask extends AsyncTask<Void, Void, PublicationListResult> {

    /**
     * Cast to ErrorHandler in onPostExecute; when it is null the result is dropped.
     */
    public ErrorReporter listener;
    public boolean canBuy;

    public PublicationListTask(boolean canBuy, ErrorReporter listener) {
        this.canBuy = canBuy;
        this.listener = listener;
    }

    @Override
    public PublicationListResult doInBackground(Void... params) {
        Context context = BearApplication.instance;
        // Without authentication the task reports an error and makes no request.
        if (!AppLocator.isAuthenticated(context)) {
            return PublicationListResult.createError(context.getString(R.string.error_mobapi_authentication_missing));
        }
        List<Pair<String, String>> query = new ArrayList<>();
        query.add(new Pair<>("token", SyncSettings.getAuthToken(context)));
        query.add(new Pair<>("app_version", Integer.toString(context.getResources().getInteger(R.integer.app_version))));
        query.add(new Pair<>("platform", "a"));
        NetworkClient.HttpResponse response;
        try {
            response = NetworkClient.post("list-publications", query);
        } catch (IOException err) {
            String message = err.getMessage();
            if (message == null) message = "An unidentified error occurred";
            return PublicationListResult.createError(message);
        }
        // Any content type other than application/json is an error; a first line starting with
        // ERROR selects the server-error message over the invalid-reply one.
        if (!"application/json".equals(response.contentType)) {
            if (response.firstLine.startsWith("ERROR")) {
                return PublicationListResult.createError(context.getString(R.string.error_mobapi_server_error));
            } else {
                return PublicationListResult.createError(context.getString(R.string.error_mobapi_server_invalid));
            }
        }

        try {
            List<PublicationSummary> publications = new ArrayList<>();
            JSONObject lookup = new JSONObject(response.body);
            // getJSONArray throws when publications is missing or is not an array, and any
            // JSONException in this block turns the whole fetch into the invalid-list error;
            // tag_list is optional.
            JSONArray plist = lookup.getJSONArray("publications");
            for (int i = 0; i < plist.length(); ++i) {
                PublicationSummary pub = new PublicationSummary(plist.getJSONObject(i), canBuy);
                publications.add(pub);
            }
            List<TagStore.Tag> taglist = SyncManager.parsePairs(lookup.optJSONArray("tag_list"));
            return new PublicationListResult(true, publications, null,taglist);
        } catch (JSONException err) {
            return PublicationListResult.createError(context.getString(R.string.error_mobapi_invalid_publication_list));
        }
    }

    @Override
    public void onPostExecute(PublicationListResult result) {
        ErrorReporter listener = this.listener;
        if (listener == null) {
            return;
        }
        if(result.success) {
            List<PublicationSummary> plist = result.publications;
            List<TagStore.Tag> tags = result.tags;
            ErrorHandler handler = (ErrorHandler) listener;
            // A snapshot taken before the loop: entries created below are not in it, so the final
            // sweep cannot remove them.
            Map<String, PublicationDao.Publication> stored = PublicationDao.getAllPublications();
            HashSet<String> seenCodes = new HashSet<>();
            for (PublicationSummary summary : plist) {
                PublicationDao.Publication entry = stored.get(summary.publicationCode);
                // Bring the stored entry in line with the server's view of this publication
                update:
                {
                    // These tests are not exclusive: each that matches runs in order, later ones
                    // overwrite the status set by earlier ones, and break update skips the rest of
                    // the block, the final save included. For example, an existing available,
                    // locked, compatible entry ends with purchase status 18 and the lock message.
                    if ((summary.isAvailable || summary.isAssigned) && summary.isCompatible) {
                        // A missing entry is created through ReaderUtils and the block ends, so
                        // later tests and the final check do not run for it.
                        if (entry == null) {
                            ReaderUtils.createPublication(summary, 0, 10);
                            break update;
                        }
                        entry.setPurchaseStatus(10);
                        entry.setStatusMessage(null);
                        ReaderUtils.updatePublication(entry, summary);
                        entry.setServerVersion(summary.serverVersion);
                    }
                    if (summary.isLocked && summary.isCompatible) {
                        if (entry == null) {
                            ReaderUtils.createPublication(summary, 0, 18);
                            break update;
                        }
                        entry.setPurchaseStatus(18);
                        entry.setStatusMessage(summary.lockMessage);
                        ReaderUtils.updatePublication(entry, summary);
                    }
                    // Incompatible locked publications are never created; an existing entry is
                    // deleted outright if its download status is 0, otherwise it is kept with
                    // purchase status 18 and server version 0.
                    if (summary.isLocked && !summary.isCompatible) {
                        if (entry == null) {
                            break update;
                        }
                        if (entry.downloadStatus == 0) {
                            PublicationDao.deletePublication(entry.code);
                            break update;
                        }
                        entry.setPurchaseStatus(18);
                        entry.setStatusMessage(summary.lockMessage);
                        entry.setServerVersion(0);
                        ReaderUtils.updatePublication(entry, summary);
                    }
                    if (summary.isPurchasable && summary.isAssigned && summary.isCompatible) {
                        if (entry == null) {
                            ReaderUtils.createPublication(summary, 0, 11);
                            break update;
                        }
                        entry.setPurchaseId(summary.purchaseId);
                        int state = entry.purchaseStatus;
                        // Only purchase states 10, 17, 12 and 18 move to 11 and lose their
                        // message; any other state is left as it is.
                        if (state == 10 || state == 17 || state == 12 || state == 18) {
                            entry.setPurchaseStatus(11);
                            entry.setStatusMessage(null);
                        }
                        ReaderUtils.updatePublication(entry, summary);
                    }
                    // With download status 0 the entry is updated as in the test above. Otherwise
                    // it gets purchase status 17 and server version 0. For status 3 or 5 it is
                    // saved, handed to PublicationRemover and the block ends, while other statuses
                    // go on to the final check.
                    if (summary.isUnassigned && summary.isAssigned && summary.isCompatible) {
                        if (entry == null) {
                            ReaderUtils.createPublication(summary, 0, 11);
                            break update;
                        }
                        int status = entry.downloadStatus;
                        if (status == 0) {
                            entry.setPurchaseId(summary.purchaseId);
                            int state = entry.purchaseStatus;
                            if (state == 10 || state == 17 || state == 12 || state == 18) {
                                entry.setPurchaseStatus(11);
                                entry.setStatusMessage(null);
                            }
                            ReaderUtils.updatePublication(entry, summary);
                        } else {
                            if (status == 3 || status == 5) {
                                entry.setServerVersion(0);
                                entry.setPurchaseStatus(17);
                                entry.setStatusMessage(null);
                                // Saved before PublicationRemover runs, since break update skips
                                // the save at the end.
                                entry.saveIfChanged();
                                PublicationRemover.removePublication(entry.code, false);
                                break update;
                            }
                            entry.setPurchaseStatus(17);
                            entry.setStatusMessage(null);
                            entry.setServerVersion(0);
                        }
                    }
                    // The entry is deleted if its download status is 0. Otherwise it is marked 17
                    // with server version 0, and at status 3 or 5 it is also saved and handed to
                    // PublicationRemover.
                    if (summary.isUnassigned && (!summary.isAssigned || !summary.isCompatible)) {
                        if (entry == null) {
                            break update;
                        }
                        if (entry.downloadStatus == 0) {
                            PublicationDao.deletePublication(entry.code);
                            break update;
                        }
                        entry.setPurchaseStatus(17);
                        entry.setStatusMessage(null);
                        entry.setServerVersion(0);
                        int status = entry.downloadStatus;
                        if (status == 3 || status == 5) {
                            entry.saveIfChanged();
                            PublicationRemover.removePublication(entry.code, false);
                            break update;
                        }
                    }
                    // An entry passing this test is saved once with all the changes made above;
                    // otherwise it is removed. For example, an available, compatible,
                    // non-purchasable, not force-deleted summary passes both clauses, while an
                    // available but incompatible one fails the first.
                    if (!summary.isForceDeleted && (!(summary.isAvailable || summary.isAssigned) || summary.isCompatible)
                            && (!summary.isPurchasable || summary.isAssigned && summary.isCompatible)) {
                        entry.saveIfChanged();
                    } else if (entry != null) {
                        ReaderUtils.removePublication(entry);
                    }
                }
                // Reached after any break as well, so handled codes, deleted ones included, are
                // exempt from the sweep below.
                seenCodes.add(summary.publicationCode);
            }
            // Drop stored publications the server no longer lists
            for (String code : stored.keySet()) {
                if (!seenCodes.contains(code)) {
                    ReaderUtils.removePublication(stored.get(code));
                }
            }
            // Read from the reader preferences; when it is set, each directory under the external
            // root is checked against the database.
            boolean softReset = BearApplication.instance.getSharedPreferences("reader", Context.MODE_PRIVATE)
                    .getBoolean("needs-soft-reset-cleanup", false);
            if (softReset) {
                Publication.cache.clear();
                BearApplication app = BearApplication.instance;
                List<PublicationFiles> downloaded = new ArrayList<>();
                for (String name : PublicationFiles.externalRoot(app).list()) {
                    PublicationFiles files = new PublicationFiles(app, name);
                    // Only directories that isPublicationDir accepts are collected; other names
                    // are left untouched.
                    if (PublicationFiles.isPublicationDir(app, files.directory())) {
                        downloaded.add(files);
                    }
                }
                for (PublicationFiles files : downloaded) {
                    PublicationDao.Publication entry = PublicationDao.getByCode(files.publication);
                    // A directory is kept only if its entry has purchase status 10, it loads
                    // without the error code, and its version does not exceed serverVersion. For
                    // example, version 4 against server 5 is kept with download status 3, while
                    // version 6 is deleted.
                    if (entry != null && entry.purchaseStatus == 10) {
                        Publication book = Publication.load(files);
                        if (!"error".equals(book.publicationCode) && book.version <= entry.serverVersion) {
                            entry.setDownloadStatus(3);
                            int version = book.version;
                            if (entry.version != version) {
                                // Assigned directly, so changed is raised by hand for
                                // saveIfChanged to write it.
                                entry.version = version;
                                entry.changed = true;
                            }
                            entry.updateDownloadStatus();
                            entry.saveIfChanged();
                            continue;
                        }
                    }
                    // Reached for any directory that fails the checks, including one with no
                    // entry.
                    ReaderUtils.deleteRecursively(files.directory());
                }
                SyncSettings.setNeedsSoftResetCleanup(BearApplication.instance, false);
            }
            // When tags are already loaded, labels are rewritten in one transaction and
            // republished only if the list differs by List equality, which respects order. When
            // none are loaded, loadTags receives the new list through a TagChangeListener.
            List<TagStore.Tag> currentTags = TagStore.tags;
            if (currentTags != null) {
                if (!currentTags.equals(tags)) {
                    if (TagStore.helper == null) {
                        TagStore.helper = new DatabaseManager();
                    }
                    TagStore.helper.runInTransaction(new TagLabelWriter(tags));
                    TagStore.publishTags(tags);
                }
            } else {
                TagStore.loadTags(new TagChangeListener(tags));
            }
            ErrorCallback callback = handler.listener;
            if (callback != null) {
                LibraryActivity.LibraryListCallback libraryCallback = (LibraryActivity.LibraryListCallback) callback;
                // softReset still holds the value read before the flag was cleared. If the cleanup
                // leaves no publications and the pager shows the my-courses tab, the pager scrolls
                // smoothly to the available tab.
                if (softReset && PublicationDao.isEmpty()) {
                    CourseTabsController tabs = libraryCallback.activity.tabController;
                    if (tabs.pager.getCurrentItem() == tabs.myCoursesIndex) {
                        tabs.pager.setCurrentItem(tabs.availableIndex, true);
                    }
                }
            }
        } else {
            // On failure only the error callback is notified; the database is not touched.
            ErrorCallback callback = ((ErrorHandler) listener).listener;
            if (callback != null) {
                callback.onError(result.errorMessage);
            }
        }
    }
}

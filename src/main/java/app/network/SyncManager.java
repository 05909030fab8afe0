/*
 * Coordinates network work for publications: fetching and enqueuing package downloads, and
 * uploading and reconciling per-publication tracking data. DownloadTask posts to get-download-url,
 * enqueues the returned address with the Android DownloadManager, and on the UI thread moves the
 * matching database row to its next download state or rolls it back on failure. syncProgress
 * gathers unuploaded progress records, self-evaluations, quiz attempts, stored texts and notes for
 * one publication, posts them with the stored sync numbers to submit-tracking-data-2, then merges
 * each returned section in its own transaction before applyServerState copies completeness,
 * timestamps, favourite and reset count onto the row.
 */
package app.network;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import app.data.publication.KeyListenerRegistry;
import app.data.publication.NoteColumn;
import app.data.publication.NoteSyncTask;
import app.data.publication.Note;
import app.data.publication.PerformanceSyncOp;
import app.data.publication.PerformanceTable;
import app.data.publication.ProgressSyncOp;
import app.data.publication.ProgressTable;
import app.data.publication.PublicationDao;
import app.data.publication.PublicationDataReset;
import app.data.publication.SelfEvaluationStore;
import app.data.publication.SelfEvaluationSyncTask;
import app.data.publication.StoredTextStore;
import app.data.publication.StoredTextSyncTask;
import app.data.publication.TagStore;
import app.book.Publication;
import app.book.PolarJsBridge;
import app.download.DownloadStarter;
import app.concurrency.ReaderUtils;
import app.content.AppLocator;
import app.network.prefs.SyncSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.nimbl.eesforschools.R;

public class SyncManager {
    /**
     * Builds a DownloadManager request for the given address and returns its id. A non-null token
     * is sent as a token cookie; the PLAIN: path passes null so no cookie is attached. The request
     * is hidden from the Downloads UI, refused while roaming, and allowed over mobile or Wi-Fi.
     */
    public static long enqueueDownload(String publicationCode, int publicationVersion, String title, String uri, String token, Uri destinationUri) {
        Context context = BearApplication.instance;
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(
                Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(uri));
        if (token != null) {
            request.addRequestHeader("Cookie", "token=" + token);
        }
        // The description joins code and version, e.g. code ABC at version 3 gives ABC_3.
        request.addRequestHeader("X-Bear-Interface-Language", context.getString(R.string.interface_language_code))
                .setDescription(publicationCode + "_" + publicationVersion)
                .setTitle(title)
                .setVisibleInDownloadsUi(false)
                .setAllowedOverRoaming(false)
                .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE |
                        DownloadManager.Request.NETWORK_WIFI)
                .setDestinationUri(destinationUri);
        // The returned id is what onPostExecute stores on the row or passes to
        // DownloadStarter.cancelDownload.
        return downloadManager.enqueue(request);
    }

    /**
     * Has no methods; onPostExecute casts the callback to DownloadStarter to reach the fields it
     * needs.
     */
    public interface DownloadCallback {

    }

    /**
     * Fetches a download address for one publication version and enqueues it off the UI thread,
     * then updates the publication row on the UI thread.
     */
    public static class DownloadTask extends AsyncTask<Void, Void, Boolean> {
        public final String publicationCode;
        public final int publicationVersion;
        public final String title;
        public final Uri destinationUri;
        public final DownloadCallback callback;

        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards.
         */
        public long downloadId;
        public String errorMessage;

        public DownloadTask(String publicationCode, int publicationVersion, String title, Uri destinationUri,
                            DownloadCallback callback) {
            this.publicationCode = publicationCode;
            this.publicationVersion = publicationVersion;
            this.title = title;
            this.destinationUri = destinationUri;
            this.callback = callback;
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            Context context = BearApplication.instance;
            String token = SyncSettings.getAuthToken(context);
            List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
            parameters.add(new Pair<>("token", token));
            parameters.add(new Pair<>("platform", "a"));
            parameters.add(new Pair<>("app_version", Integer.toString(context.getResources().getInteger(R.integer.app_version))));
            parameters.add(new Pair<>("publication_code", publicationCode));
            parameters.add(new Pair<>("publication_version", Integer.toString(publicationVersion)));

            NetworkClient.HttpResponse httpResponse;
            try {
                httpResponse = NetworkClient.post("get-download-url", parameters);
            } catch (IOException e) {
                // An I/O error ends the task with the exception message, or a fixed fallback when
                // the exception has none.
                errorMessage = e.getMessage();
                if (errorMessage == null) {
                    errorMessage = "An unidentified error occurred";
                }
                return false;
            }

            // Only the first response line is inspected; its prefix decides whether the download
            // carries the auth cookie.
            String response = httpResponse.firstLine;

            // A reply of TOKEN:<address> enqueues the address after the prefix with the auth token
            // as a cookie; PLAIN:<address> does the same without the cookie.
            if (response.startsWith("TOKEN:")) {
                downloadId = enqueueDownload(publicationCode, publicationVersion, title,
                        response.substring("TOKEN:".length()), token, destinationUri);
                return true;
            }
            if (response.startsWith("PLAIN:")) {
                downloadId = enqueueDownload(publicationCode, publicationVersion, title,
                        response.substring("PLAIN:".length()), null, destinationUri);
                return true;
            }

            // Any other first line is echoed in the error message shown through the callback.
            errorMessage = "Download failed with error response " + response;
            return false;
        }

        @Override
        public void onPostExecute(Boolean success) {
            if (success) {
                // The row is looked up by the callback's publication code, so the callback must be
                // a DownloadStarter or the cast throws.
                PublicationDao.Publication pub = PublicationDao.getByCode(((DownloadStarter) callback).publicationCode);
                if (pub != null) {
                    int state = pub.downloadStatus;
                    // State 4 moves to 1 and state 8 moves to 6, each storing the new download id
                    // before the row is saved and the method returns.
                    if (state == 4) {
                        pub.downloadStatus = 1;
                        pub.downloadId = downloadId;
                        PublicationDao.updatePublication(pub);
                        return;
                    }
                    if (state == 8) {
                        pub.downloadStatus = 6;
                        pub.downloadId = downloadId;
                        PublicationDao.updatePublication(pub);
                        return;
                    }
                }
                // When the row is missing or in any other state, the download just enqueued is
                // cancelled so no row refers to it.
                DownloadStarter.cancelDownload(downloadId);
            } else {
                DownloadStarter starter = (DownloadStarter) callback;
                PublicationDao.Publication pub = PublicationDao.getByCode(starter.publicationCode);
                if (pub != null) {
                    int state = pub.downloadStatus;
                    // Failing from state 4, a row with purchase status 17 is deleted outright; any
                    // other row goes back to download status 0.
                    if (state == 4) {
                        if (pub.purchaseStatus == 17) {
                            PublicationDao.deletePublication(starter.publicationCode);
                        } else {
                            pub.downloadStatus = 0;
                            PublicationDao.updatePublication(pub);
                        }
                    } else if (state == 8) {
                        // Failing from state 8, the row goes to 5 when its local version is behind
                        // the server version and to 3 otherwise; e.g. version 2 with server
                        // version 4 gives 5.
                        pub.downloadStatus = pub.version < pub.serverVersion ? 5 : 3;
                        PublicationDao.updatePublication(pub);
                    }
                }
                // The error is reported to the starter's callback even when no row was found.
                starter.callback.onError(errorMessage);
            }
        }
    }

    /**
     * Does nothing when not authenticated; otherwise runs a SyncAllTask with the stored token on
     * the executor from ReaderUtils.getSingleThreadExecutor.
     */
    public static void startSyncAll(boolean force) {
        BearApplication application = BearApplication.instance;
        if (!AppLocator.isAuthenticated(application))
            return;

        new SyncAllTask(force, SyncSettings.getAuthToken(application), null).executeOnExecutor(ReaderUtils
                .getSingleThreadExecutor());
    }

    /**
     * Returns null without starting anything for a publication whose code is "error" or when not
     * authenticated; otherwise returns the task already running.
     */
    public static PublicationSyncTask startPublicationSync(Publication publication, boolean force) {
        if (publication.publicationCode.equals("error"))
            return null;

        BearApplication application = BearApplication.instance;
        if (!AppLocator.isAuthenticated(application))
            return null;

        PublicationSyncTask task = new PublicationSyncTask(publication, force, SyncSettings.getAuthToken
                (application), null);
        task.executeOnExecutor(ReaderUtils.getSingleThreadExecutor());
        return task;
    }

    /**
     * Blocks on database queries and a network post, so it must run off the UI thread. Returns
     * false when the publication has no row, on an I/O error, a non-JSON reply or a JSON error
     * while merging, and true otherwise, including when nothing needed sending.
     */
    public static boolean syncProgress(Publication publication, boolean force, String token) {
        PublicationDao.Publication pub = PublicationDao.getByCode(publication.publicationCode);
        if (pub == null)
            return false;

        List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        parameters.add(new Pair<>("token", token));
        parameters.add(new Pair<>("platform", "a"));
        parameters.add(new Pair<>("app_version", Integer.toString(BearApplication.instance.getResources().getInteger(R.integer.app_version))));
        parameters.add(new Pair<>("publication_code", publication.publicationCode));
        parameters.add(new Pair<>("current_time", String.valueOf(System.currentTimeMillis() / 1000)));
        // Each stored sync number is sent, and the number the server returns is handed to the
        // matching merge step below.
        parameters.add(new Pair<>("progress_sync_num", String.valueOf(pub.progressSyncNum)));
        parameters.add(new Pair<>("performance_sync_num", String.valueOf(pub.performanceSyncNum)));
        parameters.add(new Pair<>("self_evaluation_sync_num", String.valueOf(pub.selfEvaluationSyncNum)));
        // text_sync_num and the stored-text upload are only part of the request when the row has
        // converted stored text.
        if (pub.hasConvertedStoredText)
            parameters.add(new Pair<>("text_sync_num", String.valueOf(pub.textSyncNum)));
        parameters.add(new Pair<>("note_sync_num", String.valueOf(pub.noteSyncNum)));

        String favouriteSync = null;
        boolean hasChanges = false;
        // Reason 201 sends the favourite flag without counting as a change, 202 and 203 send it
        // and force the request; any other value leaves both favourite fields out.
        switch (pub.favouriteNeedsSyncReason) {
            case 201:
                favouriteSync = "synced";
                hasChanges = false;
                break;
            case 202:
                hasChanges = true;
                favouriteSync = "activity";
                break;
            case 203:
                hasChanges = true;
                favouriteSync = "explicit";
                break;
        }

        if (favouriteSync != null) {
            parameters.add(new Pair<>("is_favourite", pub.isFavourite ? "true" : "false"));
            parameters.add(new Pair<>("favourite_sync", favouriteSync));
        }

        parameters.add(new Pair<>("reset_count", String.valueOf(pub.resetCount)));

        List<ProgressTable.Record> progress = new ArrayList<>();
        // Picks only this publication's progress rows not yet uploaded, binding the code as a
        // query argument.
        String selection = ProgressTable.selectColumns() + " WHERE " + ProgressTable.ProgressColumn.PUBLICATION_CODE
                + " = ? " +
                " AND " + ProgressTable.ProgressColumn.IS_UPLOADED + "= 0";
        String[] selectionArgs = {publication.publicationCode};
        Cursor cursor = ProgressTable.getHelper().rawQuery(selection, selectionArgs);
        try {
            while (cursor.moveToNext()) {
                ProgressTable.Record item = ProgressTable.readRecord(publication, cursor);
                if (item != null) {
                    progress.add(item);
                }
            }
        } finally {
            // Close failures are swallowed so they cannot replace an exception thrown from the
            // loop.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable ignored) {
                }
            }
        }

        // A serialisation error sets the list to null, so the section is left out of the request
        // and its merge step later receives null instead of the rows.
        if (!progress.isEmpty()) {
            try {
                String jsonProgress = taskProgressToJson(progress);
                parameters.add(new Pair<>("progress", jsonProgress));
                hasChanges = true;
            } catch (JSONException e) {
                progress = null;
            }
        }

        List<SelfEvaluationStore.SelfEvaluation> selfEvals = new ArrayList<>();
        // Same pattern as progress: only this publication's self-evaluations with IS_UPLOADED = 0.
        selection = SelfEvaluationStore.buildSelect() + " WHERE " +
                SelfEvaluationStore.SelfEvaluationColumn.PUBLICATION_CODE
                + " = ? " +
                " AND " + SelfEvaluationStore.SelfEvaluationColumn.IS_UPLOADED + "= 0";
        selectionArgs = new String[]{publication.publicationCode};
        cursor = SelfEvaluationStore.getHelper().rawQuery(selection, selectionArgs);
        try {
            while (cursor.moveToNext()) {
                SelfEvaluationStore.SelfEvaluation selfEval = SelfEvaluationStore.readEvaluation(publication, cursor);
                if (selfEval != null) {
                    selfEvals.add(selfEval);
                }
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable ignored) {
                }
            }
        }
        if (!selfEvals.isEmpty()) {
            try {
                String jsonEvals = selfEvaluationsToJson(selfEvals);
                parameters.add(new Pair<>("self_evaluation", jsonEvals));
                hasChanges = true;
            } catch (JSONException e) {
                selfEvals = null;
            }
        }

        List<PerformanceTable.Attempt> quizAttempts = new ArrayList<>();
        // Picks attempts that have unsynced attempts or a score awaiting sync, ordered by id.
        selection = PerformanceTable.selectColumns() + " WHERE " + PerformanceTable.PerformanceColumn.PUBLICATION_CODE
                + " = ? " +
                " AND (" + PerformanceTable.PerformanceColumn.UNSYNCED_ATTEMPTS + " > 0 " +
                " OR " + PerformanceTable.PerformanceColumn.SCORE_NEEDS_SYNC + " = 1) ORDER BY " + PerformanceTable.PerformanceColumn.ID;
        selectionArgs = new String[]{publication.publicationCode};
        cursor = PerformanceTable.getHelper().rawQuery(selection, selectionArgs);
        try {
            while (cursor.moveToNext()) {
                PerformanceTable.Attempt item = PerformanceTable.readAttempt(publication, cursor);
                if (item != null) {
                    quizAttempts.add(item);
                }
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Throwable ignored) {
                }
            }
        }

        if (!quizAttempts.isEmpty()) {
            try {
                String jsonAttempts = quizAttemptsToJson(quizAttempts);
                parameters.add(new Pair<>("performance", jsonAttempts));
                hasChanges = true;
            } catch (JSONException e) {
                quizAttempts = null;
            }
        }

        // syncedTexts stays null without converted stored text; the stored-text merge is then
        // skipped as well.
        List<StoredTextStore.StoredText> syncedTexts = null;
        if (pub.hasConvertedStoredText) {
            syncedTexts = StoredTextStore.query(StoredTextStore.StoredTextColumn.PUBLICATION_CODE + " = ?" +
                            " AND " + StoredTextStore.StoredTextColumn.NEEDS_SYNC + " = 1;",
                    new String[]{publication.publicationCode});
            if (!syncedTexts.isEmpty()) {
                try {
                    String syncedTextsJson = syncedTextsToJson(syncedTexts);
                    parameters.add(new Pair<>("synced_texts", syncedTextsJson));
                    hasChanges = true;
                } catch (JSONException e) {
                    syncedTexts = null;
                }
            }
        }

        // Notes are picked by their NEEDS_SYNC flag rather than an uploaded flag.
        String syncSelection = NoteColumn.PUBLICATION_CODE + " = ? " +
                "AND " + NoteColumn.NEEDS_SYNC + " = 1;";

        String[] syncSelectionArgs = new String[]{publication.publicationCode};

        String query = ReaderUtils.buildNoteSelectQuery() + " WHERE " + syncSelection + ";";
        List<Note> toSyncNotes = new ArrayList<>();
        cursor = ReaderUtils.getNotesDatabase().rawQuery(query, syncSelectionArgs);
        while (cursor.moveToNext()) {
            Note note = ReaderUtils.readNote(publication, cursor);
            if (note != null)
                toSyncNotes.add(note);
        }
        cursor.close();

        if (!toSyncNotes.isEmpty()) {
            try {
                String jsonNotes = notesToJson(toSyncNotes);
                parameters.add(new Pair<>("notes", jsonNotes));
                hasChanges = true;
            } catch (JSONException e) {
                toSyncNotes = null;
            }
        }

        // Nothing to upload and no forced sync requested
        if (!hasChanges && !force) {
            // A favourite reason of 201 on its own does not cause a request.
            return true;
        }

        NetworkClient.HttpResponse httpResponse;
        try {
            // An I/O error returns before any local state changes, so the same rows are selected
            // again on the next sync.
            httpResponse = NetworkClient.post("submit-tracking-data-2", parameters);
        } catch (IOException e) {
            return false;
        }

        // A reply that is not JSON counts as failure and leaves local data untouched.
        if (!"application/json".equals(httpResponse.contentType)) {
            httpResponse.firstLine.startsWith("ERROR");

            return false;
        }

        try {
            JSONObject result = new JSONObject(httpResponse.body);
            // The reset runs before the merges below, so the returned sections are applied to the
            // emptied data.
            if (result.optBoolean("do_reset")) {
                deletePublicationData(publication.publicationCode);
            }

            // A missing sync number defaults to -1 and is passed to the merge step unchanged, as
            // is a null array for a missing section.
            int newProgressSyncNum = result.optInt("progress_sync_num", -1);
            JSONArray synced = result.optJSONArray("progress");

            // Each store merges in its own runInTransaction call, pairing the list that was
            // uploaded, or null, with the server's array for that section.
            ProgressTable.getHelper().runInTransaction(new ProgressSyncOp(progress, newProgressSyncNum, publication, synced));
            // Progress and scores are recalculated only after their merges, so derived values
            // include the server's data.
            ProgressTable.recalculateProgress(publication);

            int newSelfEvalsSyncNum = result.optInt("self_evaluation_sync_num", -1);
            synced = result.optJSONArray("self_evaluation");
            SelfEvaluationStore.getHelper().runInTransaction(new SelfEvaluationSyncTask(
                    selfEvals, publication, synced, newSelfEvalsSyncNum));


            int newPerformanceSyncNum = result.optInt("performance_sync_num", -1);
            synced = result.optJSONArray("performance");

            PerformanceTable.getHelper().runInTransaction(new PerformanceSyncOp(quizAttempts, publication, synced, newPerformanceSyncNum));
            PerformanceTable.recalculateScores(publication);

            if (pub.hasConvertedStoredText) {
                int newTextSyncNum = result.optInt("text_sync_num", -1);
                synced = result.optJSONArray("synced_texts");
                // Runs under the same condition used when the texts were added to the request.
                StoredTextStore.getHelper().runInTransaction(new StoredTextSyncTask(
                        syncedTexts, synced, publication.publicationCode, newTextSyncNum));
            }

            int newNoteSyncNum = result.optInt("note_sync_num", -1);
            synced = result.optJSONArray("notes");
            JSONArray uids = result.optJSONArray("note_ids");
            // The note merge also receives note_ids from the reply alongside the returned notes.
            ReaderUtils.getNotesDatabase().runInTransaction(new NoteSyncTask(
                    toSyncNotes, uids, synced, publication, newNoteSyncNum));

            // Passes the row as read before the upload, so applyServerState can detect favourite
            // edits made while the request was in flight.
            applyServerState(pub, result);

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Removes local data for one publication: the recordings folder var_/recordings/<code> under
     * external files, database data through a PublicationDataReset transaction, the pub.<code>
     * shared preferences, and the bridge's stored data. Key listeners are notified only when the
     * transaction call returns true.
     */
    public static void deletePublicationData(String publicationCode) {
        Context context = BearApplication.instance;
        File recordingDir = new File(new File(context.getExternalFilesDir(null),
                "var_"), "recordings");
        File publicationRecordingDir = new File(recordingDir, publicationCode);
        ReaderUtils.deleteRecursively(publicationRecordingDir);
        if (PublicationDao.manager().runInTransaction(new PublicationDataReset(publicationCode)))
            KeyListenerRegistry.notifyKey(publicationCode);
        context.getSharedPreferences("pub." + publicationCode,
                Context.MODE_PRIVATE).edit().clear().apply();
        PolarJsBridge.deletePolarDataForPublication(context, publicationCode);
    }

    /**
     * Reloads the row instead of editing oldState, so changes saved since the request was built
     * are kept; oldState is used only for comparison.
     */
    public static void applyServerState(PublicationDao.Publication oldState, JSONObject serverState) {
        PublicationDao.Publication pub = PublicationDao.getByCode(oldState.code);
        if (pub == null)
            return;

        String completeness = serverState.optString("completeness");
        // Both newly-complete and already-complete map to 103; a missing or unknown value leaves
        // completeness unchanged.
        if ("newly-complete".equals(completeness) || "already-complete".equals(completeness)) {
            pub.setCompleteness(103);
        } else if ("incomplete".equals(completeness)) {
            pub.setCompleteness(102);
        } else if ("no-data".equals(completeness)) {
            pub.setCompleteness(101);
        }

        // optInt yields 0 for a missing key, so absence and an explicit 0 both clear the
        // timestamp.
        int responseInt = serverState.optInt("completed_timestamp");
        if (responseInt == 0) {
            pub.setCompletedTimestamp(null);
        } else
            pub.setCompletedTimestamp(responseInt);

        responseInt = serverState.optInt("last_active");
        if (responseInt == 0) {
            pub.setServerLastActive(null);
        } else
            pub.setServerLastActive(responseInt);

        // The server's favourite is applied, and the reason reset to 201, only when neither the
        // flag nor its sync reason changed locally during the request; otherwise the local edit
        // keeps its pending reason.
        if (pub.isFavourite == oldState.isFavourite && pub.favouriteNeedsSyncReason == oldState
                .favouriteNeedsSyncReason) {
            pub.setFavouriteNeedsSyncReason(201);

            if (serverState.has("is_favourite"))
                pub.setFavourite(serverState.optBoolean("is_favourite"));
        }

        // -1 marks a missing reset_count; the counter is written only when it differs, setting
        // changed so saveIfChanged persists it.
        int newResetCount = serverState.optInt("reset_count", -1);
        if (newResetCount >= 0) {
            if (newResetCount >= 0 && pub.resetCount != newResetCount) {
                pub.resetCount = newResetCount;
                pub.changed = true;
            }
        }

        pub.saveIfChanged();
    }

    /**
     * Null server ids and texts become JSON null rather than being left out, so every note object
     * has the same five keys.
     */
    public static String notesToJson(List<Note> notes) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Note n : notes) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("client_id", n.id);
            jsonObject.put("server_id", n.serverId != null ? n.serverId : JSONObject.NULL);
            jsonObject.put("page_id", n.page.id);
            jsonObject.put("content", n.text != null ? n.text : JSONObject.NULL);
            jsonObject.put("timestamp", n.updated);
            jsonArray.put(jsonObject);
        }
        return jsonArray.toString();
    }

    /**
     * score, max_score and timestamp are included only when the score needs syncing; quiz_id and
     * attempts are always sent, e.g. an unscored attempt gives just those two keys.
     */
    public static String quizAttemptsToJson(List<PerformanceTable.Attempt> attempts) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (PerformanceTable.Attempt a : attempts) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("quiz_id", a.quizCode);
            if (a.scoreSyncRequired) {
                jsonObject.put("score", a.score);
                jsonObject.put("max_score", a.maxScore);
                jsonObject.put("timestamp", a.updated);
            }
            jsonObject.put("attempts", a.unsyncedCount);
            jsonArray.put(jsonObject);
        }
        return jsonArray.toString();
    }

    /**
     * Each record becomes an object with task_id and is_completed.
     */
    public static String taskProgressToJson(List<ProgressTable.Record> records) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (ProgressTable.Record r : records) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("task_id", r.task.taskId);
            jsonObject.put("is_completed", r.completed);
            jsonArray.put(jsonObject);
        }
        return jsonArray.toString();
    }

    public static String selfEvaluationsToJson(List<SelfEvaluationStore.SelfEvaluation> selfEvals) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (SelfEvaluationStore.SelfEvaluation s : selfEvals) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("chapter_id", s.chapter.code);
            jsonObject.put("statement_number", s.statementNumber);
            jsonObject.put("rating", s.rating);
            jsonObject.put("timestamp", s.updated);
            jsonArray.put(jsonObject);
        }
        return jsonArray.toString();
    }

    /**
     * A null value or timestamp is sent as JSON null so every entry keeps all three keys.
     */
    public static String syncedTextsToJson(List<StoredTextStore.StoredText> syncedTexts) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (StoredTextStore.StoredText s : syncedTexts) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", s.key);
            jsonObject.put("value", s.value != null ? s.value : JSONObject.NULL);
            jsonObject.put("timestamp", s.updated != null ? s.updated : JSONObject.NULL);
            jsonArray.put(jsonObject);
        }
        return jsonArray.toString();
    }

    /**
     * Turns an array of two-element arrays into tags, skipping malformed entries: e.g.
     * [["a","A"],["b,c","B"],["d"]] yields only a/A, since "b,c" contains a comma and ["d"] has
     * one element. A null array yields an empty list.
     */
    public static List<TagStore.Tag> parsePairs(JSONArray array) {
        List<TagStore.Tag> pairs = new ArrayList<>();

        if (array != null)
            for (int i = 0; i < array.length(); i++) {
                JSONArray pair = array.optJSONArray(i);
                if (pair != null && pair.length() == 2) {
                    String tagName = pair.optString(0);
                    String tagLabel = pair.optString(1);
                    if (tagName != null && !tagName.isEmpty() && !tagName.contains(";") && !tagName.contains(",")
                            && tagLabel != null && !tagLabel.isEmpty())
                        pairs.add(new TagStore.Tag(tagName, tagLabel));
                }
            }

        return pairs;
    }
}

/*
 * Exposes native services to JavaScript running in a WebView: methods marked @JavascriptInterface
 * are called from script, and most forward straight to the PolarHost given at construction.
 * Methods named native... reply by building a call to a window.polar...Response function that
 * carries the caller's callbackId, then hand that script to host.evaluateScript. Key-value data
 * lives in the "reader" SharedPreferences under keys that buildKeyPrefix forms from the
 * publication code, a scope tag and the id of the current chapter, section, page or blob. Stored
 * texts, quiz scores and task statuses come from database stores on AsyncTask background threads,
 * with the reply sent from onPostExecute. Recording calls reach the activity behind the host
 * handle and post runnables to its UI thread.
 */
package app.book;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import app.audio.AudioRecorder;
import app.audio.AudioPlayer;
import app.audio.LongAudioPlayer;
import app.content.PublicationFiles;
import app.data.publication.PerformanceTable;
import app.data.publication.ProgressTable;
import app.data.publication.SelfEvaluationStore;
import app.data.publication.StoredTextStore;
import app.blob.activity.PlayRecordingRunnable;
import app.blob.activity.StartRecordingRunnable;
import app.blob.activity.CancelRecordingRunnable;
import app.blob.activity.StopRecordingRunnable;


import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

public class PolarJsBridge {

    /**
     * Thrown by buildKeyPrefix when the scope name is unknown or the object that scope needs is
     * null. Every caller catches it and does nothing, returns null or replies with an empty
     * object.
     */
    public static class InvalidScopeException extends Exception {
        public InvalidScopeException(AccessTag tag) {}
    }


    /**
     * Receives every forwarded call and runs every generated response script.
     */
    public PolarHost host;

    /**
     * The same private "reader" file that deletePolarDataForPublication clears, matching on the
     * publicationCode + ":" start that every scoped key shares.
     */
    public SharedPreferences prefs;
    public String publicationCode;

    /**
     * Only one of page and blob is set, depending on which constructor ran; chapter is always the
     * book of that page or blob.
     */
    public Publication publication;
    public Book chapter;
    public Book.Item page;
    public Book.Blob blob;

    /**
     * Has no methods; the recording methods cast it to BlobHtmlActivity.BridgeHandlerImpl to reach
     * the activity.
     */
    public interface HostHandle {
    }

    public interface PolarHost {
    	public HostHandle getHost();
    	public void evaluateScript(String script);
    	
    	public void playLongAudioFrom(String fileName, double pos);
        public void continueLongAudio(String fileName);
    	public void prepareLongAudio(String fileName, AudioPlayer.PrepareCallback callback);
    	public LongAudioPlayer.LongAudioState queryLongAudioState(String fileName);
        public void releaseLongAudio(String fileName);
        public void pauseLongAudio(String fileName);

    	public void playAudio(String fileName);
        public void cancelAudio();

    	public void showCaption(String template);
    	public void setCurrentPosition(int index);
    	public void setPositionCount(int count);

        public String loadState();
        public void saveState(String state);

        public void markTaskAsDone();

    	public void showButton(String name);
    	public void hideButton(String name);
    	public void highlightButton(String name, boolean isHighlighted);
    	
    	public void closeBlob();
    	public void restartBlob();
    	
    	public void recordSelfEvaluation(int statementNumber, int score);

        public void recordAssessment(int score, int maxScore);
    }


    /**
     * Example: publicationCode "P1" with scope "page" and page.id 42 gives "P1:pge:42:", and
     * callers append their key to it. The "publication" scope gives "P1:pub::", with an empty id
     * segment. "chunk" uses the page's section id, so every page in one section shares that data.
     * A null scopeName throws NullPointerException from equals rather than InvalidScopeException.
     */
    public final String buildKeyPrefix(String scopeName) throws InvalidScopeException {

        if (scopeName.equals("publication")) {
            return String.format("%s:pub::", publicationCode);
        }
        else if (scopeName.equals("chapter")) {
            if (chapter == null) throw new InvalidScopeException(null);
            return String.format("%s:chp:%s:", publicationCode, chapter.code);
        }
        else if (scopeName.equals("chunk")) {
            if (page == null) throw new InvalidScopeException(null);
            return String.format("%s:chn:%s:", publicationCode, page.section.id);
        }
        else if (scopeName.equals("page")) {
            if (page == null) throw new InvalidScopeException(null);
            return String.format("%s:pge:%s:", publicationCode, page.id);
        }
        else if (scopeName.equals("blob")) {
            if (blob == null) throw new InvalidScopeException(null);
            return String.format("%s:blb:%s:", publicationCode, blob.id);
        }
        // Any scope name other than the five above ends here.
        throw new InvalidScopeException(null);
    }

    /**
     * With this constructor page stays null, so the "chunk" and "page" scopes always throw.
     */
    public PolarJsBridge(PolarHost host, Context context, Publication publication, Book.Blob blob, AccessTag group) {
        // Every instance opens the same file, so bridges for different pages see each other's keys
        // only through matching prefixes.
        this.prefs = context.getSharedPreferences("reader", Context.MODE_PRIVATE);
        this.host = host;
        this.publicationCode = publication.publicationCode;
        this.publication = publication;
        this.chapter = blob.book;
        this.blob = blob;
    }
    
    /**
     * With this constructor blob stays null, so the "blob" scope always throws.
     */
    public PolarJsBridge(PolarHost host, Context context, Publication publication, Book.Item page, AccessTag group) {
        this.prefs = context.getSharedPreferences("reader", Context.MODE_PRIVATE);
        this.host = host;
        this.publicationCode = publication.publicationCode;
        this.publication = publication;
        this.chapter = page.book;
        this.page = page;
    }
    
    
	@JavascriptInterface
	public void cancelAudio() {
    	host.cancelAudio();
    }
	
	@JavascriptInterface
	public void closeBlob() {
    	host.closeBlob();
    }
	
	/**
	 * An invalid scope is ignored without any reply.
	 */
	@JavascriptInterface
	public void delData(String scopeName, String key) {
        String prefsKey = null;
        try {
            prefsKey = buildKeyPrefix(scopeName).concat(key);
        } catch (InvalidScopeException e) {
            return;
        }

		SharedPreferences.Editor editor = this.prefs.edit();
        // commit writes synchronously on the calling bridge thread, and its boolean result is
        // discarded.
        editor.remove(prefsKey).commit();
    }

    public String getData(String scopeName, String key) {
        String prefsKey = null;
        try {
            prefsKey = buildKeyPrefix(scopeName).concat(key);
        } catch (InvalidScopeException e) {
            return null;
        }

        return this.prefs.getString(prefsKey, null);
    }
	
	@JavascriptInterface
    public String getPlatform() {
        return "android";
    }
	
	@JavascriptInterface
    public void hideButton(String buttonName) {
    	host.hideButton(buttonName);
    }
    
	@JavascriptInterface
	public void highlightButton(String buttonName, boolean highlighted) {
    	host.highlightButton(buttonName, highlighted);
    }
	
	@JavascriptInterface
	public String loadState() {
    	return host.loadState();
    }
	
	@JavascriptInterface
    public void markTaskAsDone() {
    	host.markTaskAsDone();
    }
	
	@JavascriptInterface
	public void nativeContinueLongAudio(final String callbackId) {
        host.continueLongAudio(callbackId);
    }
	
	/**
	 * Replies through a script rather than a return value. Example: callbackId "c1" and stored
	 * "ab" give window.polar.getDataResponse("c1", "ab").
	 */
	@JavascriptInterface
    public void nativeGetData(final String scopeName, final String key, final String callbackId) {

		String data = getData(scopeName, key);

		String code;
		// A missing value or an invalid scope reaches script as JavaScript undefined.
		if (data == null) {
			code = "window.polar.getDataResponse(" + JSONObject.quote(callbackId) + ", undefined)";
		}
		else {
			code = "window.polar.getDataResponse(" + JSONObject.quote(callbackId) + ", " + JSONObject.quote(data) + ")";
		}

		host.evaluateScript(code);
	}

	/**
	 * itemIdList is a JSON array string of item ids, and the reply maps each id to {attempts,
	 * score}.
	 */
	@JavascriptInterface
	public void nativeGetQuizScores(final String itemIdList, final String callbackId) {

		AsyncTask<String, String, String> task = new AsyncTask<String, String, String>()
		{
            @Override
			public String doInBackground(String... params) {

				JSONArray itemIds;
				try {
					// Malformed input still produces a reply, with an empty object, so the script
					// callback always fires.
					itemIds = new JSONArray(params[0]);
				} catch (JSONException e) {
					e.printStackTrace();
					return "{}";
				}

				JSONObject collection = new JSONObject();

				for (int i = 0, len = itemIds.length(); i < len; ++i) {
					try {

						String itemId = itemIds.getString(i);
                        JSONObject data = new JSONObject();

                        // The score is a percentage of the latest summary: score 3 of maxScore 4
                        // gives 75.0. An item without a summary gets attempts 0 and no score
                        // field.
                        PerformanceTable.Summary summary = PerformanceTable.findLatest(publication, itemId);
                        if (summary != null) {
                            data.put("attempts", summary.count);
                            // With maxScore 0 the float division gives NaN or Infinity, which
                            // JSONObject.put rejects with JSONException, so that item drops out
                            // through the catch below.
                            data.put("score", (float)summary.score * 100.0f / (float)summary.maxScore);
                        }
                        else {
                            data.put("attempts", 0);
                        }

                        collection.put(itemId, data);
					} catch (JSONException err) {
						err.printStackTrace();
					}
				}

				return collection.toString();
			}

			@Override
			public void onPostExecute(String result) {

				String code = new StringBuilder("window.polar.getQuizScoresResponse(").append(JSONObject.quote(callbackId)).append(",")
						.append(result).append(")").toString();
				host.evaluateScript(code);
			}
		};

		// itemIdList becomes params[0] in doInBackground.
		task.execute(itemIdList);
	}

	/**
	 * Replies with a map from each id to {status}, where status is true only if a progress record
	 * exists and is marked completed.
	 */
	@JavascriptInterface
	public void nativeGetTaskStatuses(final String itemIdList, final String callbackId) {

		AsyncTask<String, String, String> task = new AsyncTask<String, String, String>()
		{
            @Override
			public String doInBackground(String... params) {
				JSONArray itemIds;
				try {
					itemIds = new JSONArray(params[0]);
				} catch (JSONException e) {
					e.printStackTrace();
					return "{}";
				}

				JSONObject collection = new JSONObject();

				for (int i = 0, len = itemIds.length(); i < len; ++i) {
					try {

						String itemId = itemIds.getString(i);
                        JSONObject data = new JSONObject();

                        ProgressTable.Record record = ProgressTable.findByTask(publication, itemId);
                        data.put("status", record != null && record.completed);
						collection.put(itemId, data);
					} catch (JSONException err) {
						err.printStackTrace();
					}
				}

				return collection.toString();
			}

			@Override
			public void onPostExecute(String result) {

				String code = new StringBuilder("window.polar.getTaskStatusesResponse(").append(JSONObject.quote(callbackId)).append(",")
						.append(result).append(")").toString();
				host.evaluateScript(code);
			}
		};

		task.execute(itemIdList);
	}

	/**
	 * Replies with every non-empty stored text of this publication whose key begins with prefix.
	 */
	@JavascriptInterface
	public void nativeListTexts(final String prefix, final String callbackId) {

		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
		{
            @Override
			public String doInBackground(Void... voids) {
				JSONObject collection = new JSONObject();


                // The || '%' concatenation makes the bound prefix a starts-with pattern, so a
                // prefix can be bound as a parameter.
                String where = StoredTextStore.StoredTextColumn.PUBLICATION_CODE + " = ? " +
                        " AND " + StoredTextStore.StoredTextColumn.KEY + " LIKE ? || '%';";
                String[] whereArgs = new String[] { publicationCode, prefix };

                java.util.List<StoredTextStore.StoredText> records = StoredTextStore.query(where, whereArgs);

                for (StoredTextStore.StoredText record : records) {

                    // Null or empty values are treated as absent and left out of the result.
                    if (null == record.value || record.value.isEmpty()) continue;
                    try {
                        collection.put(record.key, record.value);
                    } catch (JSONException err) {
                        err.printStackTrace();
                    }
                }

				return collection.toString();
			}

			@Override
			public void onPostExecute(String result) {

				String code = new StringBuilder("window.polar.listTextsResponse(").append(JSONObject.quote(callbackId)).append(",")
						.append(result).append(")").toString();
				host.evaluateScript(code);
			}
		};

		task.execute();
	}

	/**
	 * Runs synchronously on the bridge thread and scans every key in the preferences file.
	 */
	@JavascriptInterface
	public void nativeListData(final String scopeName, final String prefix, final String callbackId) {

		JSONObject items;
		String prefsKey;

		try {
			items = new JSONObject();
			String keyPrefix = buildKeyPrefix(scopeName);
			// Example: scope "page" gives keyPrefix "P1:pge:42:", and prefix "q" matches
			// "P1:pge:42:q1". That key is returned as "q1", because only keyPrefix.length()
			// characters are cut off, not the caller's prefix.
			prefsKey = keyPrefix + prefix;
			int removeLength = keyPrefix.length();
			Set<String> keys = this.prefs.getAll().keySet();
			for (String key : keys) {
				if (key.startsWith(prefsKey)) {
					try {
						items.put(key.substring(removeLength), this.prefs.getString(key, null));
					} catch (JSONException err) {
						// do nothing
					}
				}
			}
		} catch (InvalidScopeException e) {
			// An invalid scope still replies, with an empty object.
			items = new JSONObject();
		}

		String data = items.toString();
		String code = "window.polar.listDataResponse(" + JSONObject.quote(callbackId) + ", " + data + ")";
		host.evaluateScript(code);
	}

	/**
	 * Every requested id appears in the reply: each is first set to null, then replaced by its
	 * stored value if that value is non-empty. The reply goes to listTextsResponse, the same
	 * function nativeListTexts uses.
	 */
	@JavascriptInterface
	public void nativeLoadTexts(final String textIdsList, final String callbackId) {

		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
		{
			@Override
            public String doInBackground(Void... voids) {
				ArrayList<String> textIds;
				try {
					JSONArray idList = new JSONArray(textIdsList);
					textIds = new ArrayList<>(idList.length()+1/*to avoid resize in arrayList.add*/);

					for (int i = 0, len = idList.length(); i < len; ++i) {
						textIds.add(idList.getString(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return "{}";
				}

				JSONObject collection = new JSONObject();

				for (String textId : textIds) {
					try {
						collection.put(textId, JSONObject.NULL);
					} catch (JSONException err) {
						err.printStackTrace();
					}
				}

                // Example: ids ["a","b"] give "key IN (?,?) AND publication_code = ?" with args a,
                // b, P1.
                String where = StoredTextStore.StoredTextColumn.KEY + " IN (" +
                        TextUtils.join(",", Collections.nCopies(textIds.size(), "?")) + ") AND "
                        + StoredTextStore.StoredTextColumn.PUBLICATION_CODE + " = ?";

				// Appended only after the null-filled collection is built, so the publication code
				// is not treated as a requested id. It goes last to fill the trailing placeholder.
				textIds.add(publicationCode);

                java.util.List<StoredTextStore.StoredText> records = StoredTextStore.query(where,
						textIds.toArray(new String[0]));

				for (StoredTextStore.StoredText record : records) {

					if (null == record.value || record.value.isEmpty()) continue;
					try {
						collection.put(record.key, record.value);
					} catch (JSONException err) {
						err.printStackTrace();
					}
				}

				return collection.toString();
			}

			@Override
			public void onPostExecute(String result) {

				String code = new StringBuilder("window.polar.listTextsResponse(").append(JSONObject.quote(callbackId)).append(",")
						.append(result).append(")").toString();
				host.evaluateScript(code);
			}
		};

		task.execute();
	}
	
	@JavascriptInterface
    public void nativePlayLongAudioFrom(String fileName, double pos) {
        host.playLongAudioFrom(fileName, pos);
    }
	
	/**
	 * The host calls onPrepared later; only then is the script callback run.
	 */
	@JavascriptInterface
    public void nativePrepareLongAudio(String fileName, final String callbackId) {
		AudioPlayer.PrepareCallback callback = new AudioPlayer.PrepareCallback() {
			@Override
			public void onPrepared(boolean success, double duration, String token) {
					StringBuilder code = new StringBuilder("window.polar.prepareLongAudioResponse(").append(JSONObject.quote(callbackId)).append(", ");
					// This literal is used only if building the JSON fails. Its unquoted key works
					// because the reply is evaluated as script, not parsed as JSON.
					String result = "{success:false}";
					
					try {
						JSONObject data = new JSONObject();
						data.put("success", success);
						// length and token are sent only on success.
						if (success) {
							data.put("length", duration);
							data.put("token", token);
						}
						
						result = data.toString();
					} catch (JSONException err) {
						// do nothing
					}

					host.evaluateScript(code.append(result).append(")").toString());
				}
			};
        host.prepareLongAudio(fileName, callback);
    }

	/**
	 * Returns synchronously instead of using a callback. position is left out when the state is
	 * "invalid".
	 */
	@JavascriptInterface
	public String nativeQueryLongAudioState(String fileName) {
		LongAudioPlayer.LongAudioState state = host.queryLongAudioState(fileName);
		try {
			JSONObject data = new JSONObject();
			data.put("state", state.state);
			if (!state.state.equals("invalid"))
				data.put("position", state.positionSeconds);

			return data.toString();
		} catch (JSONException err) {
			return "{state:\"invalid\"}";
		}
	}
	
	@JavascriptInterface
    public void nativeReleaseLongAudio(String fileName) {
        host.releaseLongAudio(fileName);
    }

	@JavascriptInterface
	public void pauseLongAudio(String fileName) {
    	host.pauseLongAudio(fileName);
    }

	@JavascriptInterface
    public void playAudio(String fileName) {
        host.playAudio(fileName);
    }

	@JavascriptInterface
	public void recordAssessment(int score, int maxScore) {
		host.recordAssessment(score, maxScore);
	}

	@JavascriptInterface
	public void recordSelfEvaluationResponse(int statementNumber, int score) {
		host.recordSelfEvaluation(statementNumber, score);
	}

	/* Recording */

	@JavascriptInterface
	public void cancelRecording() {
		// With no handle the call returns and nothing is cancelled.
		HostHandle handle = host.getHost();
		if (handle == null)
			return;

		// The cast assumes the host's handle is a BlobHtmlActivity.BridgeHandlerImpl; any other
		// implementation throws ClassCastException.
		BlobHtmlActivity.BridgeHandlerImpl handler = (BlobHtmlActivity.BridgeHandlerImpl)handle;
		BlobHtmlActivity activity = handler.activity;
		// The parked recording is cleared on this bridge thread before the UI-thread runnable
		// runs.
		activity.pendingRecordingName = null;
		activity.runOnUiThread(new CancelRecordingRunnable(handler));
    }

	/**
	 * With no handle the method returns without a reply, so the script callback never fires.
	 */
	@JavascriptInterface
	public void nativeRecordingIsAvailable(String recordingName, String callbackId) {

		HostHandle handle = host.getHost();
		if (handle == null)
			return;

		BlobHtmlActivity.BridgeHandlerImpl inner = (BlobHtmlActivity.BridgeHandlerImpl)handle;
        PublicationFiles files = inner.activity.files;

        // The path comes from AudioRecorder.createFile for the recordings directory and the ".m4a"
        // suffix, and only its existence is checked, on the bridge thread.
        File recordingFile = AudioRecorder.createFile(files.recordingsDir(), recordingName, ".m4a");
		boolean exists = recordingFile.exists();

		String code = new StringBuilder().append("window.polar.recordingIsAvailableResponse(")
				.append(JSONObject.quote(callbackId)).append(", ").append(exists ? "true" : "false").append(")").toString();

        host.evaluateScript(code);
    }

	/**
	 * Queries synchronously on the bridge thread for all rows of this publication and the current
	 * chapter.
	 */
	@JavascriptInterface
	public void nativeRetrieveSelfEvaluationResponses(String callbackId) {

		Book chapter = this.chapter;

		String where = String.format("%s = ? AND %s = ?", "publication_code", "chapter_id");
		String[] args = new String[] { publication.publicationCode, chapter.code };

		ArrayList<SelfEvaluationStore.SelfEvaluation> evaluations = new ArrayList<>();
		// try-with-resources closes the cursor even if reading a row throws.
		try (Cursor cursor = SelfEvaluationStore.getHelper().rawQuery(SelfEvaluationStore.buildSelect() + " WHERE " + where, args)) {
			while (cursor.moveToNext()) {
				evaluations.add(SelfEvaluationStore.readEvaluation(publication, cursor));
			}
		}

		String data;

		try {
			JSONObject collection = new JSONObject();

			for (SelfEvaluationStore.SelfEvaluation response : evaluations) {
				// Both the statement number and the rating become strings, and a later row with
				// the same statement number overwrites an earlier one.
				collection.put(String.valueOf(response.statementNumber), String.valueOf(response.rating));
			}

			data = collection.toString();
		} catch (JSONException err) {
			// do nothing
			data = "{}";
		}

		// The reply goes to retrieveSelfEvaluationJS, not to a ...Response function.
		String code = "window.polar.retrieveSelfEvaluationJS(" + JSONObject.quote(callbackId) + "," + data + ")";
        host.evaluateScript(code);
    }

	@JavascriptInterface
    public boolean recordingIsImplemented() {
        return true;
    }

	/**
	 * The bridge call returns before the posted runnable runs on the UI thread; a null handle
	 * makes it a no-op.
	 */
	@JavascriptInterface
	public void playRecording(String fileName) {
		HostHandle handle = host.getHost();
		if (handle == null)
			return;

		BlobHtmlActivity.BridgeHandlerImpl handler = (BlobHtmlActivity.BridgeHandlerImpl)handle;
		handler.activity.runOnUiThread(new PlayRecordingRunnable(handler, fileName));
	}

	/**
	 * Starts asynchronously the same way, with a UI-thread runnable; a null handle makes it a
	 * no-op.
	 */
	@JavascriptInterface
	public void startRecording(String fileName) {
		HostHandle handle = host.getHost();
		if (handle == null)
			return;

		BlobHtmlActivity.BridgeHandlerImpl handler = (BlobHtmlActivity.BridgeHandlerImpl)handle;
		handler.activity.runOnUiThread(new StartRecordingRunnable(handler, fileName));
	}

	@JavascriptInterface
	public void stopRecording() {
        HostHandle handle = host.getHost();
        if (handle == null)
            return;

		BlobHtmlActivity.BridgeHandlerImpl handler = (BlobHtmlActivity.BridgeHandlerImpl)handle;
		BlobHtmlActivity activity = handler.activity;
		// Clears the parked name before posting, in the same order as cancelRecording.
		activity.pendingRecordingName = null;
		activity.runOnUiThread(new StopRecordingRunnable(handler));
	}

	@JavascriptInterface
	public void restartBlob() {
		host.restartBlob();
	}

	/**
	 * Differs from saveSyncedText only in the false flag passed to saveText. Both store per
	 * publication code, and nativeListTexts and nativeLoadTexts read the texts back.
	 */
	@JavascriptInterface
	public void saveLocalText(String textId, String textValue) {
        StoredTextStore.saveText(publicationCode, textId, textValue, false);
    }

	@JavascriptInterface
	public void saveState(String stateJson) {
    	host.saveState(stateJson);
    }

	@JavascriptInterface
	public void saveSyncedText(String textId, String textValue) {
        StoredTextStore.saveText(publicationCode, textId, textValue, true);
    }

	@JavascriptInterface
	public void setCurrentPosition(int pos) {
    	host.setCurrentPosition(pos);
    }
	
	/**
	 * An invalid scope is ignored. The value is stored as a string and committed synchronously on
	 * the bridge thread.
	 */
	@JavascriptInterface
    public void setData(String scopeName, String key, String value) {

        String prefsKey;
        try {
            prefsKey = buildKeyPrefix(scopeName).concat(key);
        } catch (InvalidScopeException e) {
            return;
        }

		SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(prefsKey, value).commit();
    }
	
	@JavascriptInterface
	public void setPositionCount(int count) {
    	host.setPositionCount(count);
    }
	
	@JavascriptInterface
    public void showButton(String buttonName) {
    	host.showButton(buttonName);
    }
	
	@JavascriptInterface
    public void showCaption(String template) {
    	host.showCaption(template);
    }
	
	@JavascriptInterface
    public boolean supportsCustomTabUrls() {
        return true;
    }

    /**
     * Removes every bridge key of a publication across all five scopes, because each key that
     * buildKeyPrefix forms begins with the code and a colon.
     */
    public static void deletePolarDataForPublication(Context context, String publicationCode) {

        // The trailing colon keeps "P1" from matching keys of "P10".
        String prefsKey = publicationCode + ":";

        SharedPreferences prefs = context.getSharedPreferences("reader", Context.MODE_PRIVATE);
        Set<String> keys = prefs.getAll().keySet();

        // All removals are collected in one editor and written by the single commit below.
        SharedPreferences.Editor editor = prefs.edit();
        for (String key: keys) {
            if (key.startsWith(prefsKey)) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

}

/*
 * Hosts an HTML/JavaScript blob in a web view and serves its calls through a bridge registered as
 * "polar". JsBridgeListener turns those calls into audio playback, button and caption changes,
 * saved state and score recording, posting view and player work to the UI thread. The activity
 * sends events back to the page with dispatchBearEvent, from tagged buttons, audio callbacks and
 * the permission result. Prepared long clips are tracked by token so that onStop can save each
 * clip's position and release it when the activity finishes or restarts. The audio player is one
 * shared instance kept across activities.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.TextView;

import app.audio.AudioPlayer;
import app.audio.LongAudioPlayer;
import app.blob.activity.BlobActivityBase;
import app.book.Book;
import app.book.PolarJsBridge;
import app.book.Publication;
import app.concurrency.ReaderUtils;
import app.content.PublicationFiles;
import app.data.publication.PerformanceTable;
import app.data.publication.PerformanceUpsert;
import app.data.publication.PublicationDao;
import app.data.publication.ScoreRecalcTask;
import app.data.publication.SelfEvaluationStore;
import app.data.publication.StoredTextStore;
import app.network.SyncManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import uk.co.dalnotra.reader.ui.BearWebView;
import uk.nimbl.eesforschools.R;

/**
 * Blob activity for blobs that use HTML+JS to render/animate the content.
 */
public class BlobHtmlActivity extends BlobActivityBase implements View.OnClickListener {

    public static final int DEFAULT_VALUE = 0;

    public BearWebView webView;
    public ViewGroup buttonBar;
    public TextView captionView;

    public AudioPlayer audioPlayer;
    public AudioCallbacks audioCallbacks;

    public PolarJsBridge jsBridge;
    /**
     * Set before asking for the record permission and consumed in onRequestPermissionsResult,
     * which clears it whatever the outcome.
     */
    public String pendingRecordingName; // recording name waiting for the record permission result

    /**
     * Opaque state string that the page stores through saveState; it survives configuration
     * changes via the saved bundle.
     */
    public String polarState = null;
    /**
     * Set by restartBlob just before recreate(); it stops state from being saved, mutes audio
     * events and makes onStop release every long clip.
     */
    public boolean restartPending = false;
    /**
     * Tokens of long clips that prepared successfully, kept so that onStop can release them.
     */
    public Set<String> longAudioTokens = new HashSet<>();

    @Override
    public boolean rotatesFreely() {
        return true;
    }

    /**
     * Tells the page the blob was closed, but only once the view exists.
     */
    @Override
    public void clearNavigating() {
        navigating = false;
        if (webView != null) {
            webView.dispatchBearEvent("closed-blob");
        }
    }

    /**
     * Saves where a long clip stopped, then frees its player. A finished clip has its stored
     * position cleared, so it starts from 0 next time. Any other clip stores positionSeconds as
     * text, for example "42.5". The position goes to the database when a stored-text list exists,
     * otherwise into the bridge's "blob" data.
     */
    public final void releaseAudioClip(String token) {
        LongAudioPlayer.LongAudioState st = audioPlayer.getPlaybackStatus(token);
        if (st.clipId != null) {
            if ("finished".equals(st.state)) {
                String audioId = st.clipId;
                if (hasAudioList()) {
                    String key = lookupAudioId(audioId);
                    if (key != null) {
                        StoredTextStore.saveText(navigator.publicationCode, key, null, false);
                    }
                } else {
                    jsBridge.delData("blob", "_audio_" + audioId);
                }
            } else {
                String audioId = st.clipId;
                double position = st.positionSeconds;
                if (hasAudioList()) {
                    String key = lookupAudioId(audioId);
                    if (key != null) {
                        StoredTextStore.saveText(navigator.publicationCode, key, Double.toString(position), false);
                    }
                } else {
                    jsBridge.setData("blob", "_audio_" + audioId, Double.toString(position));
                }
            }
        }
        // Clears activePlayer first so that the shared player never keeps a released clip as
        // active; the token is then dropped from the map.
        AudioPlayer player = audioPlayer;
        LongAudioPlayer clip = player.players.get(token);
        if (clip != null) {
            if (clip == player.activePlayer) {
                player.activePlayer = null;
            }
            clip.pause();
            clip.mediaPlayer.reset();
            clip.mediaPlayer.release();
            player.players.remove(token);
        }
    }

    /**
     * Builds "blb:<blob id>:_audio_<raw id>" and maps it through navigator.polarKeys. It returns
     * null when the map or the entry is missing, and callers then skip the save.
     */
    public final String lookupAudioId(String rawAudioId) {
        String key = String.format("blb:%s:_audio_%s", blob.id, rawAudioId);
        Map<String, String> polarKeys = navigator.polarKeys;
        return polarKeys == null ? null : polarKeys.get(key);
    }

    /**
     * True whenever navigator.storedTexts is non-null, even if the list is empty. This picks
     * database storage over bridge data for clip positions.
     */
    public final boolean hasAudioList() {
        List<Publication.StoredText> storedTexts = navigator.storedTexts;
        return (storedTexts == null ? null : Collections.unmodifiableList(storedTexts)) != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the page state and clip tokens, so that clips prepared before a rotation can
        // still be released later.
        if (savedInstanceState != null) {
            polarState = savedInstanceState.getString("polar_state");
            ArrayList<String> audioTokens = savedInstanceState.getStringArrayList("long_audio_tokens");
            if (audioTokens != null) {
                longAudioTokens.addAll(audioTokens);
            }
        }

        buttonBar = findViewById(R.id.blob_button_bar);
        captionView = findViewById(R.id.blob_caption);

        webView = findViewById(R.id.blob_html_webview);
        // A layout can opt into viewport handling by tagging the web view "USES_VIEWPORT", which
        // turns on wide viewport and overview mode.
        if ("USES_VIEWPORT".equals(webView.getTag())) {
            WebSettings settings = webView.getSettings();
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
        }
        webView.setOnBearLinkFollowedListener(this);

        // Created lazily and shared across activities, so playback state lives outside this
        // activity.
        if (AudioPlayer.instance == null) {
            AudioPlayer.instance = new AudioPlayer(this);
        }
        audioPlayer = AudioPlayer.instance;
        audioCallbacks = new AudioCallbacks();

        // Exposed to page scripts as window.polar; its calls reach JsBridgeListener.
        jsBridge = new PolarJsBridge(new JsBridgeListener(), webView.getContext(), navigator, blob, null);
        webView.addJavascriptInterface(jsBridge, "polar");

        final String accessUrl = files.toUri(blob.getPath());
        webView.loadUrl(accessUrl);

        // On KitKat and later the page source is read and its fixed 0.1 scale viewport is
        // rewritten to width 600 with no user scaling. It is then loaded with the access URL as
        // base, so relative asset links still resolve. A read error falls back to loading by URL.
        if ("USES_VIEWPORT".equals(webView.getTag()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                String html = ReaderUtils.readStreamAsString(files.openStream(blob.getPath()));

                html = html.replace("width=600,initial-scale=0.1,maximum-scale=0.1", "width=600,user-scalable=no");
                webView.loadDataWithBaseURL(accessUrl, html, "text/html", "utf-8", accessUrl);
            } catch (IOException e) {
                e.printStackTrace();
                webView.loadUrl(accessUrl);
            }
        } else {
            webView.loadUrl(accessUrl);
        }

        findViewById(R.id.blob_btn_close).setOnClickListener(this);
        bindTagClickListeners(buttonBar);
    }

    /**
     * Walks the whole tree, recursing into nested groups. Each view with a tag, groups included,
     * sends its tag as an event to the page when clicked. The close button, the web view and the
     * position row are left alone.
     */
    public final void bindTagClickListeners(ViewGroup parent) {

        TagClickListener listener = new TagClickListener();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                bindTagClickListeners((ViewGroup)child);
            }
            if (child.getId() == R.id.blob_btn_close || child.getId() == R.id.blob_html_webview || child.getId() == R.id.blob_position_row) {
                continue; // unbound
            }
            if (child.getTag() != null) {
                child.setOnClickListener(listener);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.destroy();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // 201 is the request code this handler expects for the record permission. If it is
            // denied, the page is sent "recording-finished" so it does not keep waiting for a
            // recording.
            case 201: {
                if (pendingRecordingName != null) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        audioPlayer.startRecording(files, pendingRecordingName, audioCallbacks);
                    } else {
                        webView.dispatchBearEvent("recording-finished");
                    }
                }
                pendingRecordingName = null;
                break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved during a restart, so the recreated activity starts with null state and
        // no tokens.
        if (!restartPending) {
            outState.putString("polar_state", polarState);
            outState.putStringArrayList("long_audio_tokens", new ArrayList<>(longAudioTokens));
        }
    }

    @Override public void onStop() {
        super.onStop();
        // Drops the completion callback before pausing, so that stopping playback does not call
        // back into this activity.
        audioPlayer.completionCallback = null;
        audioPlayer.pausePlayback();

        // A rotation only pauses audio; any other stop ends playback.
        if (!isChangingConfigurations()) {
            audioPlayer.stopPlayback(null);
        }

        if (isFinishing() || restartPending) {
            // Releasing saves each clip's position first, so a later visit resumes from it.
            for (String token : longAudioTokens) {
                releaseAudioClip(token);
            }
        }
    }

    public class TagClickListener implements View.OnClickListener {
        @Override public void onClick(View v) {
            if (webView != null) {
                webView.dispatchBearEvent((String) v.getTag());
            }
        }
    }

    public class AudioCallbacks implements AudioPlayer.AudioListener, AudioPlayer.RecordingListener {

        @Override public void onAudioInterrupted() {

            // No event is sent while closing or restarting, since the page is about to go away.
            if (!isFinishing() && !restartPending) {
                webView.dispatchBearEvent("audio-interrupted");
            }
        }

        @Override public void onAudioFinished() {
            webView.dispatchBearEvent("audio-finished");
        }

        @Override public void onRecordingFinished() {

            if (!isFinishing() && !restartPending) {
                if (webView != null) {
                    webView.dispatchBearEvent("recording-finished");
                }
            }
        }
    }

    /**
     * Handle returned by getHost, giving bridge code a reference back to this activity.
     */
    public class BridgeHandlerImpl implements PolarJsBridge.HostHandle {
        public final BlobHtmlActivity activity = BlobHtmlActivity.this;
    }

    /**
     * Receives the page's bridge calls. Work on views, the web view and the media players is
     * posted with runOnUiThread. The pause, state, state-query and score calls run directly on the
     * calling thread.
     */
    public class JsBridgeListener implements PolarJsBridge.PolarHost {

        public BridgeHandlerImpl bridgeHandler;

        @Override public void showCaption(final String caption) {
            runOnUiThread(new Runnable() { @Override public void run() {
                if (captionView != null) {
                    captionView.setText(caption);
                }
            }});
        }

        /**
         * Creates the handle on first use and returns the same one after that.
         */
        @Override public PolarJsBridge.HostHandle getHost() {
            if (bridgeHandler == null) {
                bridgeHandler = new BridgeHandlerImpl();
            }
            return bridgeHandler;
        }

        /**
         * Stops and pauses whatever is playing before loading the short clip "assets/<id>.mp3". If
         * the asset is missing, the page is told the audio was interrupted.
         */
        @Override public void playAudio(final String audioId) {
            runOnUiThread(new Runnable() { @Override public void run() {
                AudioPlayer player = audioPlayer;
                PublicationFiles fileHandle = files;
                AudioCallbacks callbacks = audioCallbacks;
                player.stopPlayback(callbacks);
                player.pausePlayback();
                AssetFileDescriptor afd;
                try {
                    afd = fileHandle.openAsset("assets/" + audioId + ".mp3");
                } catch (IOException e) {
                    if (callbacks != null) {
                        callbacks.onAudioInterrupted();
                    }
                    return;
                }
                player.loadClip(afd, callbacks);
            }});
        }

        /**
         * Finds the saved start position, then builds a LongAudioPlayer on the UI thread under a
         * new random token. The wrapper records the token only when preparing succeeds, then
         * passes the result on to the page's callback.
         */
        @Override public void prepareLongAudio(final String audioId, AudioPlayer.PrepareCallback callback) {

            String posStr;
            final AudioPlayer.PrepareCallback wrapped = new AudioPlayer.PrepareCallback() {
                @Override public void onPrepared(boolean success, double duration, String token) {
                    if (success) {
                        longAudioTokens.add(token);
                    }
                    callback.onPrepared(success, duration, token);
                }
            };

            if (hasAudioList()) {
                String key = lookupAudioId(audioId);
                posStr = null;
                if (key != null) {
                    String pubCode = navigator.publicationCode;
                    // Selects the stored-text row for this publication and polar key; column 3
                    // holds the saved position.
                    String where = StoredTextStore.StoredTextColumn.PUBLICATION_CODE + " = ?  AND " + StoredTextStore.StoredTextColumn.KEY + " = ?;";
                    String query = StoredTextStore.buildSelect() + " WHERE " + where + ";";
                    String[] args = {pubCode, key};
                    Cursor cursor = StoredTextStore.getHelper().rawQuery(query, args);
                    if (cursor.moveToNext()) {
                        String value = cursor.getString(3);
                        // An empty stored value counts as no position.
                        if (!"".equals(value)) {
                            posStr = value;
                        }
                    }
                    cursor.close();
                }
            } else {
                posStr = jsBridge.getData("blob", "_audio_" + audioId);
            }

            // Missing or unparsable text starts at 0; for example, "12.5" starts the clip 12.5
            // seconds in.
            double position = 0.0;
            if (posStr != null) {
                try {
                    position = Double.parseDouble(posStr);
                } catch (NumberFormatException e) {
                    // unparsable stored position: start from the beginning
                }
            }
            final double startPosition = position;

            runOnUiThread(new Runnable() {
                @Override public void run() {
                    AudioPlayer player = audioPlayer;
                    PublicationFiles fileHandle = files;
                    try {
                        AssetFileDescriptor afd = fileHandle.openAsset("assets/" + audioId + ".mp3");
                        String token = UUID.randomUUID().toString();
                        LongAudioPlayer clip = new LongAudioPlayer(player.appContext, audioId, player, afd, wrapped, token, startPosition);
                        player.players.put(token, clip);
                    } catch (IOException e) {
                        // A failed open reports failure with duration -1 and no token, so nothing
                        // is added to longAudioTokens.
                        if (wrapped != null) {
                            wrapped.onPrepared(false, -1.0, null);
                        }
                    }
                }
            });
        }

        /**
         * Makes the clip active and seeks to the given seconds; for example, 2.5 becomes 2500 ms.
         * A completed clip asked to start at or beyond its duration is made active but not seeked.
         * Otherwise the clip is flagged pendingPlay, paused, marked not completed and seeked.
         */
        @Override public void playLongAudioFrom(final String token, final double position) {
            runOnUiThread(new Runnable() { @Override public void run() {
                AudioPlayer player = audioPlayer;
                player.stopPlayback(null);
                player.pausePlayback();
                LongAudioPlayer clip = player.players.get(token);
                if (clip != null) {
                    player.activePlayer = clip;
                    int positionMs = (int) (position * 1000.0);
                    if (!clip.completed || positionMs < clip.mediaPlayer.getDuration()) {
                        clip.pendingPlay = true;
                        clip.pause();
                        clip.completed = false;
                        // on API 24+ a seek to 0 is sent as a seek to 1 ms
                        int seekMs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && positionMs == 0 ? 1 : positionMs;
                        clip.mediaPlayer.seekTo(seekMs);
                    }
                }
            }});
        }

        /**
         * Runs on the calling thread and only clears activePlayer when this clip held it.
         */
        @Override public void pauseLongAudio(String token) {
            AudioPlayer player = audioPlayer;
            LongAudioPlayer clip = player.players.get(token);
            if (clip != null) {
                clip.pause();
                if (clip == player.activePlayer) {
                    player.activePlayer = null;
                }
            }
        }

        /**
         * Playback from other sources is stopped only when a different clip was active; resuming
         * the active clip keeps it playing from its current position.
         */
        @Override public void continueLongAudio(final String token) {
            runOnUiThread(new Runnable() { @Override public void run() {
                AudioPlayer player = audioPlayer;
                player.pausePlayback();
                LongAudioPlayer clip = player.players.get(token);
                if (clip != null) {
                    if (clip != player.activePlayer) {
                        player.stopPlayback(null);
                    }
                    player.activePlayer = clip;
                    clip.completed = false;
                    clip.play();
                }
            }});
        }

        @Override public void releaseLongAudio(String token) {
            releaseAudioClip(token);
        }

        @Override public LongAudioPlayer.LongAudioState queryLongAudioState(String token) {
            return audioPlayer.getPlaybackStatus(token);
        }

        /**
         * Stops with audioCallbacks, so the page's listener is passed to stopPlayback.
         */
        @Override public void cancelAudio() {
            runOnUiThread(new Runnable() { @Override public void run() {
                AudioPlayer player = audioPlayer;
                player.stopPlayback(audioCallbacks);
            }});
        }

        @Override public void showButton(final String tag) {
            runOnUiThread(new Runnable() { @Override public void run() {
                // Looks for the tag in the whole button bar; a tag with no matching view is
                // ignored.
                View btn = buttonBar.findViewWithTag(tag);
                if (btn != null) {
                    btn.setVisibility(View.VISIBLE);
                }
            }});
        }

        @Override public void hideButton(final String tag) {
            runOnUiThread(new Runnable() { @Override public void run() {
                View btn = buttonBar.findViewWithTag(tag);
                if (btn != null) {
                    btn.setVisibility(View.GONE);
                }
            }});
        }

        @Override public void highlightButton(String tag, boolean highlight) {
        }

        @Override public void evaluateScript(final String js) {
            runOnUiThread(new Runnable() { @Override public void run() {
                webView.loadUrl("javascript:" + js);
            }});
        }

        /**
         * Finishes with result code 3.
         */
        @Override public void closeBlob() {
            runOnUiThread(new Runnable() { @Override public void run() {
                BlobHtmlActivity.this.setResult(3);
                finish();
            }});
        }

        /**
         * Clears the state before recreate() so the new instance starts the blob fresh.
         */
        @Override public void restartBlob() {
            runOnUiThread(new Runnable() { @Override public void run() {
                polarState = null;
                restartPending = true;
                recreate();
            }});
        }

        @Override public void saveState(String data) {
            polarState = data;
        }

        @Override public String loadState() {
            return polarState;
        }

        @Override public void setPositionCount(final int numberOfPositions) {
            runOnUiThread(new Runnable() { @Override public void run() {
                BlobHtmlActivity.this.updateMarkers(numberOfPositions);
            }});
        }

        @Override public void setCurrentPosition(final int position) {
            runOnUiThread(new Runnable() { @Override public void run() {
                BlobHtmlActivity.this.highlightMarker(position);
            }});
        }

        @Override public void markTaskAsDone() {

            BlobHtmlActivity.this.markTaskCompleted();
        }

        /**
         * Only blobs flagged as an assessment or as tracked are scored, under the flag's name.
         * With maxScore of at least 1 the score is clamped to 0..maxScore (7 of 5 becomes 5, -2
         * becomes 0), upserted and followed by a recalculation. A maxScore below 1 skips storing
         * but still marks the publication as a favourite and starts a sync.
         */
        @Override public void recordAssessment(int score, int maxScore) {
            Book.FeatureFlags flags = blob.flags;
            if (flags == null || !(flags.isAssessment || blob.flags.isTracked)) {
                return;
            }

            String uuid = blob.flags.name;

            if (maxScore >= 1) {
                score = score < 0 ? 0 : (score > maxScore ? maxScore : score);

                Publication p = BlobHtmlActivity.this.getNavigator();
                String pubCode = p.publicationCode;

                PerformanceTable.getHelper().runInTransaction(new PerformanceUpsert(pubCode, uuid, score, maxScore));
                new ScoreRecalcTask(p).execute();
            }

            PublicationDao.setFavouriteByCode(publicationCode);
            SyncManager.startPublicationSync(navigator, false);
        }

        /**
         * Saves the tested and mastered counts for the blob's book, then marks the publication as
         * a favourite and syncs, as recordAssessment does.
         */
        @Override public void recordSelfEvaluation(int tested, int mastered) {
            SelfEvaluationStore.saveEvaluation(BlobHtmlActivity.this, blob.book, tested, mastered, false);
            PublicationDao.setFavouriteByCode(publicationCode);
            SyncManager.startPublicationSync(navigator, false);
        }
    }
}

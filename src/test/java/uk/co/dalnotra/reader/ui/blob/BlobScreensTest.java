/*
 * Drives each media screen the reader opens for the sample publication SAMPLE1, under Robolectric
 * against a stub server. Before each test the host starts the server, signs in, installs the
 * publication and opens the reader on page p1. open() then starts a blob through the same launcher
 * the reader uses and builds whichever screen the resulting intent names. Time moves only through
 * play(), which advances the main looper's clock, so the clip lengths set through the media info
 * provider decide when playback ends. Progress, scores and stored text are read back from the
 * app's tables to check what each screen recorded.
 */
package uk.co.dalnotra.reader.ui.blob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import app.blob.activity.BlobActivityBase;
import app.data.publication.PerformanceTable;
import app.data.publication.ProgressTable;
import app.data.publication.StoredTextStore;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.MobapiServer;
import uk.co.dalnotra.reader.TestHost;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;
import uk.nimbl.eesforschools.R;

/** The media screens as the reader opens them, for each blob kind of the sample publication. */
@RunWith(RobolectricTestRunner.class)
public class BlobScreensTest {
    private MobapiServer server;
    /**
     * The reader screen that open() starts blobs from; its navigator supplies the blobs, and its
     * onActivityResult is called directly to hand back results.
     */
    private ReaderActivity reader;

    @Before
    public void openReader() throws Exception {
        server = TestHost.startServer();
        TestHost.signIn();
        // SAMPLE1 is installed before the reader is built, as the intent below opens that
        // publication at page p1.
        TestHost.install("SAMPLE1");
        // The media files are placeholders: the host's media player gives every clip two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Intent intent = new Intent(TestHost.app(), ReaderActivity.class)
                .putExtra("fs_publication_code", "SAMPLE1").putExtra("page_id", "p1");
        // setup() takes the reader through create, start and resume, so its navigator and current
        // page are ready before any blob is opened.
        reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Starts a blob's screen the way the reader does, and lets the system bring it up. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> ActivityController<T> open(String blobId) throws Exception {
        // The blob is looked up through the reader's own navigator and passed to the shared
        // launcher, so the app, not the test, picks the screen kind.
        BlobActivityBase.startBlobActivity(reader, reader.navigator.getBlob(blobId));
        // The launcher starts the screen for a result; Robolectric only records the intent, so the
        // test takes it from the reader's shadow and builds the activity itself.
        Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
        // The unchecked cast holds only when the caller's T matches the class the app chose; a
        // mismatch shows up as a ClassCastException where the caller uses the result.
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        TestHost.settle();
        return controller;
    }

    private static void play(long ms) {
        // Advances the main looper's clock by ms and runs everything that falls due in that time;
        // play(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static boolean keepsScreenOn(Activity screen) {
        // True while the window carries FLAG_KEEP_SCREEN_ON; the tests expect it during playback
        // and cleared once playback ends.
        return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static String taskRow(String taskId) {
        // Reads the progress row for one task of SAMPLE1; try-with-resources closes the cursor
        // whether or not a row is found.
        try (Cursor c = ProgressTable.getHelper().rawQuery(
                "SELECT chapter_id, is_completed FROM progress WHERE publication_code = ? AND task_id = ?",
                new String[] {"SAMPLE1", taskId})) {
            // Chapter and completion flag joined by a colon, so a task done in chapter c1 reads
            // "c1:1"; with no row the result is null, as for a task not yet done.
            return c.moveToFirst() ? c.getString(0) + ":" + c.getInt(1) : null;
        }
    }

    /** What the screen last sent to its page: an event or a script call. */
    private static String page(BlobHtmlActivity html) {
        return shadowOf(html.webView).getLastLoadedUrl();
    }

    private static JSONObject reply(BlobHtmlActivity html) throws Exception {
        String call = page(html);
        // Cuts the JSON argument out of the last script call, from the first '{' up to but not
        // including the last ')'. For cb({"token":"x"}) that leaves {"token":"x"}. A call with no
        // '{' makes indexOf return -1 and substring throw.
        return new JSONObject(call.substring(call.indexOf('{'), call.lastIndexOf(')')));
    }

    @Test
    public void eachBlobKindOpensItsOwnScreen() throws Exception {
        // The two arrays are parallel: b1 must open the HTML screen, b2 the karaoke screen, and so
        // on up to b6, the animation screen.
        String[] blobs = {"b1", "b2", "b3", "b4", "b5", "b6"};
        Class<?>[] screens = {BlobHtmlActivity.class, BlobKaraokeActivity.class, BlobVideoActivity.class,
                BlobImageActivity.class, BlobAnswerImageActivity.class, BlobAnimationActivity.class};
        for (int i = 0; i < blobs.length; i++) {
            // Every blob screen extends BlobActivityBase, so its blob field can be checked against
            // the id that was asked for.
            BlobActivityBase screen = (BlobActivityBase) open(blobs[i]).get();
            assertEquals(screens[i], screen.getClass());
            assertEquals(blobs[i], screen.blob.id);
        }
    }

    @Test
    public void closeBackAndPageLinkAnswerTheReader() throws Exception {
        // The explicit type argument is needed because open() can infer T from an assignment, but
        // not from a chained get().
        BlobHtmlActivity html = this.<BlobHtmlActivity>open("b1").get();
        html.findViewById(R.id.blob_btn_close).performClick();
        // The close button ends the screen with result code 2 and finishes it; the back press
        // below ends with 1.
        assertEquals(2, shadowOf(html).getResultCode());
        assertTrue(html.isFinishing());

        BlobImageActivity image = this.<BlobImageActivity>open("b4").get();
        image.onBackPressed();
        assertEquals(1, shadowOf(image).getResultCode());

        // A link inside a blob: to another blob it opens that blob's screen on top, to a page it
        // hands the page id back.
        html = this.<BlobHtmlActivity>open("b1").get();
        // A link to a blob id starts that blob's screen for a result on top of this one.
        html.onLinkFollowed("b5");
        Intent child = shadowOf(html).getNextStartedActivityForResult().intent;
        assertEquals(BlobAnswerImageActivity.class.getName(), child.getComponent().getClassName());
        // A child result of 1, the code back gives, leaves the parent screen open.
        shadowOf(html).receiveResult(child, 1, null);
        assertFalse(html.isFinishing());
        html.onLinkFollowed("p3");
        // A page id instead ends the screen with result 5, carrying the id in blob_page_link_id.
        assertEquals(5, shadowOf(html).getResultCode());
        assertEquals("p3", shadowOf(html).getResultIntent().getStringExtra("blob_page_link_id"));
        // Hands that result to the reader as the system would; play(0) runs the due main-thread
        // work before the current page is checked.
        reader.onActivityResult(1, 5, shadowOf(html).getResultIntent());
        play(0);
        assertEquals("p3", reader.currentPage.id);

        // A child blob that closes closes the whole chain of blob screens.
        html = this.<BlobHtmlActivity>open("b1").get();
        html.onLinkFollowed("b4");
        // A child ending with 2, the close code, makes the parent end with 4 and finish, so a
        // close passes down the whole chain.
        shadowOf(html).receiveResult(shadowOf(html).getNextStartedActivityForResult().intent, 2, null);
        assertEquals(4, shadowOf(html).getResultCode());
        assertTrue(html.isFinishing());
    }

    @Test
    public void karaokePagesFollowTheSubtitlesAndTheLastPageDoesTheTask() throws Exception {
        // The recording reads the first page only; the marked second page is read alone.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        BlobKaraokeActivity karaoke = this.<BlobKaraokeActivity>open("b2").get();
        // The subtitles make two pages, the first reading "Leaves fall.", and the second page
        // (index 1) is the locked one; task t2 has no progress row yet.
        assertEquals(2, karaoke.lines.size());
        assertEquals("Leaves fall.", karaoke.lines.get(0).text);
        assertEquals(1, karaoke.lockedFromPage);
        assertEquals(null, taskRow("t2"));

        karaoke.findViewById(R.id.blob_btn_playpause).performClick();
        play(600);
        // Thread.sleep passes real time, not looper time; 120 ms covers more than two periods of
        // the 50 ms timer.
        Thread.sleep(120); // the screen's 50 ms timer
        play(0);
        app.audio.karaoke.KaraokeTextView text = (app.audio.karaoke.KaraokeTextView)
                karaoke.pageAdapter.holders.get(0).scrollView.getChildAt(0);
        Spanned spanned = (Spanned) text.getText();
        int current = karaoke.getResources().getColor(R.color.karaoke_current);
        boolean secondWordLit = false;
        // Looks for a span in the current-word colour. In "Leaves fall." the space is index 6 and
        // "fall." runs from index 7 to 12, the position after the dot, so only a span exactly
        // there counts. If several spans have that colour, the last one found decides.
        for (ForegroundColorSpan span : spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class))
            if (span.getForegroundColor() == current)
                secondWordLit = spanned.getSpanStart(span) == 7 && spanned.getSpanEnd(span) == 12;
        assertTrue("the word \"fall.\" is lit at 0.6 s", secondWordLit);
        assertTrue(keepsScreenOn(karaoke));

        // At the end of the recording the screen turns to the marked page and asks the pupil to read on.
        play(500);
        // 600 + 500 = 1100 ms passes the 1000 ms clip, so the screen is now on page index 1, with
        // play/pause hidden, a dialog tagged "dialog" shown and keep-screen-on cleared.
        assertEquals(1, karaoke.currentPageIndex());
        assertEquals(View.GONE, karaoke.findViewById(R.id.blob_btn_playpause).getVisibility());
        assertNotNull(karaoke.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertFalse(keepsScreenOn(karaoke));
        TestHost.settle();
        // Once the host settles, task t2 is stored as done in chapter c1.
        assertEquals("c1:1", taskRow("t2"));

        // Played again with the next page not marked, the end of the recording stops the timer too.
        karaoke.lines.get(1).marked = false;
        // With the mark cleared and page 0 shown again, 1100 ms once more passes the clip's end;
        // with no marked page to turn to, the screen stops playing and drops its timer.
        karaoke.scrollToPage(0);
        karaoke.findViewById(R.id.blob_btn_playpause).performClick();
        play(1100);
        assertFalse(karaoke.playing);
        assertNull(karaoke.progressTimer);
    }

    @Test
    public void videoPlaysKeepsItsPositionAndDoesTheTaskAtTheEnd() throws Exception {
        // The controller is kept so the test can step the lifecycle by hand below.
        ActivityController<BlobVideoActivity> controller = open("b3");
        BlobVideoActivity video = controller.get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video.videoSurface).getFakeSurfaceHolder();
        // The test reports the surface as created to every registered callback, and play(0) then
        // runs the work that falls due; after that the video is playing.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        play(0);
        assertTrue(video.isPlaying());
        assertTrue(keepsScreenOn(video));
        // The media server dies: the screen gets a new player going.
        shadowOf(video.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // After the server-died error, play(0) runs the recovery, and a player is playing again.
        play(0);
        assertTrue(video.isPlaying());
        // This leaves playback 700 ms into the 2000 ms clip.
        play(700);

        // Pausing and stopping keeps at least the 700 ms played in savedPosition; restarting and
        // resuming carries on from there.
        controller.pause().stop();
        assertTrue(video.savedPosition >= 700);
        controller.restart().start().resume();
        play(0);
        assertTrue(video.isPlaying());
        assertTrue(video.getCurrentPosition() >= 700);

        // 700 + 1400 = 2100 ms passes the 2000 ms clip, so playback has ended and keep-screen-on
        // is cleared; after settling, task t3 is stored as done.
        play(1400);
        assertFalse(video.isPlaying());
        assertFalse(keepsScreenOn(video));
        TestHost.settle();
        assertEquals("c1:1", taskRow("t3"));
    }

    @Test
    public void imageAnswerImageAndAnimationScreens() throws Exception {
        BlobImageActivity image = this.<BlobImageActivity>open("b4").get();
        // The image screen loads HTML as data with a base URL and embeds the SVG as an object that
        // fills the view; the caption comes from the blob.
        String html = shadowOf(image.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<object style='width:100%;height:100%;' type='image/svg+xml' data='media/leaf.svg'>"));
        assertEquals("A leaf", ((android.widget.TextView) image.findViewById(R.id.blob_caption)).getText().toString());
        // A percent sign in the path, as in an encoded space, reaches the page as it is.
        reader.navigator.getBlob("b4").option.path = "media/my%20leaf.svg";
        image = this.<BlobImageActivity>open("b4").get();
        assertTrue(shadowOf(image.webView).getLastLoadDataWithBaseURL().data.contains("data='media/my%20leaf.svg'"));

        ActivityController<BlobAnswerImageActivity> answerScreen = open("b5");
        BlobAnswerImageActivity answer = answerScreen.get();
        // The answer screen shows its image as a CSS background url and starts with the show
        // button visible.
        assertTrue(shadowOf(answer.webView).getLastLoadDataWithBaseURL().data.contains("url(media/a.png)"));
        assertEquals(View.VISIBLE, answer.showButton.getVisibility());
        // Show and hide each end with a script call that sets the class, aimg for the answer and
        // qimg for the question, and they swap which button is visible.
        answer.showButton.performClick();
        assertTrue(shadowOf(answer.webView).getLastLoadedUrl().endsWith("'class', 'aimg')"));
        assertEquals(View.VISIBLE, answer.hideButton.getVisibility());
        assertEquals(View.GONE, answer.showButton.getVisibility());
        answer.hideButton.performClick();
        assertTrue(shadowOf(answer.webView).getLastLoadedUrl().endsWith("'class', 'qimg')"));
        // Turned round, the screen keeps showing the answer.
        answer.showButton.performClick();
        // recreate() destroys the screen and rebuilds it as a configuration change does; the
        // answer state survives, in the hide button and in the body class of the reloaded HTML.
        answerScreen.recreate();
        play(0);
        // recreate() replaces the activity, so the controller has to be asked again for the new
        // instance.
        answer = answerScreen.get();
        assertEquals(View.VISIBLE, answer.hideButton.getVisibility());
        assertTrue(shadowOf(answer.webView).getLastLoadDataWithBaseURL().data.contains("<body class=aimg"));

        BlobAnimationActivity animation = this.<BlobAnimationActivity>open("b6").get();
        // The animation screen loads the publication's page by URL rather than as data, and its
        // restart button reloads it exactly once.
        assertTrue(shadowOf(animation.webView).getLastLoadedUrl().endsWith("/SAMPLE1/ch1/an.html"));
        View restart = animation.findViewById(R.id.blob_btn_restart);
        assertEquals(View.VISIBLE, restart.getVisibility());
        restart.performClick();
        assertEquals(1, shadowOf(animation.webView).getReloadInvocations());
    }

    @Test
    public void shortClipPlaysAndThePageHearsItFinished() throws Exception {
        BlobHtmlActivity html = this.<BlobHtmlActivity>open("b1").get();
        // Clip a1 lasts 2000 ms here, so after play(2000) the page's last call carries the
        // finished event.
        html.jsBridge.playAudio("a1");
        play(0);
        assertTrue(html.audioPlayer.player.mediaPlayer.isPlaying());
        play(2000);
        assertTrue(page(html).contains("bear-audio-finished"));

        html.jsBridge.playAudio("a1");
        // Cancelling straight after starting stops the player at once; an id with no clip sends
        // the interrupted event instead.
        html.jsBridge.cancelAudio();
        assertFalse(html.audioPlayer.player.mediaPlayer.isPlaying());
        html.jsBridge.playAudio("missing");
        assertTrue(page(html).contains("bear-audio-interrupted"));
    }

    @Test
    public void longClipPausesAndResumesFromItsSavedPosition() throws Exception {
        BlobHtmlActivity html = this.<BlobHtmlActivity>open("b1").get();
        // The answer to prepare comes through a script call, so play(0) runs it before reply()
        // reads the JSON: a length of 2.0 seconds and a token for this clip.
        html.jsBridge.nativePrepareLongAudio("a1", "first");
        play(0);
        JSONObject prepared = reply(html);
        assertEquals(2.0, prepared.getDouble("length"), 0.001);
        String token = prepared.getString("token");

        // Playing from 0 for 500 ms leaves the position at 0.5 s or more when paused.
        html.jsBridge.nativePlayLongAudioFrom(token, 0);
        play(500);
        assertEquals("playing", new JSONObject(html.jsBridge.nativeQueryLongAudioState(token)).getString("state"));
        html.jsBridge.pauseLongAudio(token);
        JSONObject paused = new JSONObject(html.jsBridge.nativeQueryLongAudioState(token));
        assertEquals("paused", paused.getString("state"));
        assertTrue(paused.getDouble("position") >= 0.5);

        // Released, the clip's position goes to the stored text that the manifest maps it to.
        html.jsBridge.nativeReleaseLongAudio(token);
        // After release the token reads as invalid, and the paused position in seconds is stored
        // as text under key notes.leaf for SAMPLE1.
        assertEquals("invalid", new JSONObject(html.jsBridge.nativeQueryLongAudioState(token)).getString("state"));
        assertEquals(paused.getDouble("position"), Double.parseDouble(StoredTextStore.query(
                "publication_code = ? AND key = ?", new String[] {"SAMPLE1", "notes.leaf"}).get(0).value), 0.001);

        // A new prepare of the same clip followed by continue picks up from the stored position:
        // about 0.5 s plus 100 ms of play gives at least 0.6 s.
        html.jsBridge.nativePrepareLongAudio("a1", "again");
        play(0);
        String again = reply(html).getString("token");
        html.jsBridge.nativeContinueLongAudio(again);
        play(100);
        JSONObject resumed = new JSONObject(html.jsBridge.nativeQueryLongAudioState(again));
        assertEquals("playing", resumed.getString("state"));
        assertTrue(resumed.getDouble("position") >= 0.6);

        // Played to the end, the clip forgets its position: the next one starts at the beginning.
        play(2000);
        // From about 0.6 s, 2000 ms more passes the 2.0 s clip, so the state is finished; after
        // release nothing is kept to resume, and the third token starts at 0.
        assertEquals("finished", new JSONObject(html.jsBridge.nativeQueryLongAudioState(again)).getString("state"));
        html.jsBridge.nativeReleaseLongAudio(again);
        html.jsBridge.nativePrepareLongAudio("a1", "third");
        play(0);
        String third = reply(html).getString("token");
        assertEquals(0.0, new JSONObject(html.jsBridge.nativeQueryLongAudioState(third)).getDouble("position"), 0.001);
    }

    @Test
    public void recordingIsKeptOnStopAndDiscardedOnCancel() throws Exception {
        // The screen asks for the microphone first: refused, the page hears that nothing is recording.
        BlobHtmlActivity refused = this.<BlobHtmlActivity>open("b1").get();
        refused.jsBridge.startRecording("r0");
        // The test delivers the permission answer itself, with request code 201; after a denial
        // the page hears the finished event and the recorder stays idle.
        refused.onRequestPermissionsResult(201, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(page(refused).contains("bear-recording-finished"));
        assertFalse(refused.audioPlayer.recorder.isRecording());

        BlobHtmlActivity html = this.<BlobHtmlActivity>open("b1").get();
        File dir = html.files.recordingsDir();
        html.jsBridge.startRecording("r1");
        // Asked on a new screen, the user allows it; then the test plays the microphone's part.
        assertEquals("r1", html.pendingRecordingName);
        html.onRequestPermissionsResult(201, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Three bytes written to the recorder's temporary file let the test check that stopping
        // keeps them as r1.m4a in the recordings folder.
        Files.write(html.audioPlayer.recorder.tempFile.toPath(), new byte[] {1, 2, 3});
        html.jsBridge.stopRecording();
        assertTrue(page(html).contains("bear-recording-finished"));
        assertEquals(3, new File(dir, "r1.m4a").length());
        // The availability answer is a script call that ends with true) for a kept recording and
        // false) for a cancelled one.
        html.jsBridge.nativeRecordingIsAvailable("r1", "r1?");
        assertTrue(page(html).endsWith("true)"));
        html.jsBridge.playRecording("r1");
        play(0);
        assertTrue(html.audioPlayer.player.mediaPlayer.isPlaying());

        // With the permission granted up front, startRecording records at once and makes no
        // request.
        shadowOf(html.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        html.jsBridge.startRecording("r2");
        Files.write(html.audioPlayer.recorder.tempFile.toPath(), new byte[] {4, 5});
        // Cancel leaves no r2.new in the folder, and r2 then reports as not available.
        html.jsBridge.cancelRecording();
        assertFalse(new File(dir, "r2.new").exists());
        html.jsBridge.nativeRecordingIsAvailable("r2", "r2?");
        assertTrue(page(html).endsWith("false)"));

        // With no folder for recordings, the page hears at once that nothing is recording.
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
        // An empty file now stands where the folder was, so the recordings folder cannot be used
        // and the start fails at once.
        Files.write(dir.toPath(), new byte[0]);
        html.jsBridge.startRecording("r3");
        assertTrue(page(html).contains("bear-recording-finished"));
    }

    @Test
    public void thePageStoresScoreSelfEvaluationAndTask() throws Exception {
        BlobHtmlActivity html = this.<BlobHtmlActivity>open("b1").get();
        // After settling, the latest q1 summary is expected to read a score of 4 out of a maximum
        // of 4.
        html.jsBridge.recordAssessment(7, 4);
        // A later rating of the same statement replaces the earlier one.
        html.jsBridge.recordSelfEvaluationResponse(1, 4);
        html.jsBridge.recordSelfEvaluationResponse(1, 2);
        html.jsBridge.markTaskAsDone();
        // Settling lets the stores be written before the test reads them back.
        TestHost.settle();

        PerformanceTable.Summary score = PerformanceTable.findLatest(html.navigator, "q1");
        assertEquals(4, score.score);
        assertEquals(4, score.maxScore);
        assertEquals("c1:1", taskRow("t1"));
        // The stored ratings come back through a script call, keyed by statement number with
        // string values; statement 1 reads "2", the later rating.
        html.jsBridge.nativeRetrieveSelfEvaluationResponses("eval");
        assertEquals("2", reply(html).getString("1"));
    }
}

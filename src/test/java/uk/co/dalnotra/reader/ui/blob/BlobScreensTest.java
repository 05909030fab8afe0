package uk.co.dalnotra.reader.ui.blob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import app.blob.activity.BlobActivityBase;
import app.data.publication.ProgressTable;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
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
    private ReaderActivity reader;

    @Before
    public void openReader() throws Exception {
        server = TestHost.startServer();
        TestHost.signIn();
        TestHost.install("SAMPLE1");
        // The media files are placeholders: the host's media player gives every clip two seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Intent intent = new Intent(TestHost.app(), ReaderActivity.class)
                .putExtra("fs_publication_code", "SAMPLE1").putExtra("page_id", "p1");
        reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Starts a blob's screen the way the reader does, and lets the system bring it up. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> ActivityController<T> open(String blobId) throws Exception {
        BlobActivityBase.startBlobActivity(reader, reader.navigator.getBlob(blobId));
        Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        TestHost.settle();
        return controller;
    }

    private static void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String taskRow(String taskId) {
        try (Cursor c = ProgressTable.getHelper().rawQuery2(
                "SELECT chapter_id, is_completed FROM progress WHERE publication_code = ? AND task_id = ?",
                new String[] {"SAMPLE1", taskId})) {
            return c.moveToFirst() ? c.getString(0) + ":" + c.getInt(1) : null;
        }
    }

    @Test
    public void eachBlobKindOpensItsOwnScreen() throws Exception {
        String[] blobs = {"b1", "b2", "b3", "b4", "b5", "b6"};
        Class<?>[] screens = {BlobHtmlActivity.class, BlobKaraokeActivity.class, BlobVideoActivity.class,
                BlobImageActivity.class, BlobAnswerImageActivity.class, BlobAnimationActivity.class};
        for (int i = 0; i < blobs.length; i++) {
            BlobActivityBase screen = (BlobActivityBase) open(blobs[i]).get();
            assertEquals(screens[i], screen.getClass());
            assertEquals(blobs[i], screen.blob.id);
        }
    }

    @Test
    public void closeBackAndPageLinkAnswerTheReader() throws Exception {
        BlobHtmlActivity html = this.<BlobHtmlActivity>open("b1").get();
        html.findViewById(R.id.blob_btn_close).performClick();
        assertEquals(2, shadowOf(html).getResultCode());
        assertTrue(html.isFinishing());

        BlobImageActivity image = this.<BlobImageActivity>open("b4").get();
        image.onBackPressed();
        assertEquals(1, shadowOf(image).getResultCode());

        // A link inside a blob: to another blob it opens that blob's screen on top, to a page it
        // hands the page id back.
        html = this.<BlobHtmlActivity>open("b1").get();
        html.onLinkFollowed("b5");
        assertEquals(BlobAnswerImageActivity.class.getName(),
                shadowOf(html).getNextStartedActivityForResult().intent.getComponent().getClassName());
        html.onActivityResult(1, 1, null);
        html.onLinkFollowed("p3");
        assertEquals(5, shadowOf(html).getResultCode());
        assertEquals("p3", shadowOf(html).getResultIntent().getStringExtra("blob_page_link_id"));
    }

    @Test
    public void karaokePagesFollowTheSubtitlesAndTheLastPageDoesTheTask() throws Exception {
        BlobKaraokeActivity karaoke = this.<BlobKaraokeActivity>open("b2").get();
        assertEquals(2, karaoke.lines.size());
        assertEquals("Leaves fall.", karaoke.lines.get(0).text);
        assertEquals(1000, karaoke.lines.get(1).startTime);
        assertEquals(null, taskRow("t2"));

        karaoke.findViewById(R.id.blob_btn_playpause).performClick();
        play(600);
        Thread.sleep(120); // the screen's 50 ms timer
        play(0);
        app.audio.karaoke.KaraokeTextView text = (app.audio.karaoke.KaraokeTextView)
                karaoke.pageAdapter.holders.get(0).scrollView.getChildAt(0);
        Spanned spanned = (Spanned) text.getText();
        int current = karaoke.getResources().getColor(R.color.karaoke_current);
        boolean secondWordLit = false;
        for (ForegroundColorSpan span : spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class))
            if (span.getForegroundColor() == current)
                secondWordLit = spanned.getSpanStart(span) == 7 && spanned.getSpanEnd(span) == 12;
        assertTrue("the word \"fall.\" is lit at 0.6 s", secondWordLit);
        assertTrue((karaoke.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        play(600);
        Thread.sleep(120);
        play(0);
        assertEquals(1, karaoke.currentPageIndex());
        TestHost.settle();
        assertEquals("c1:1", taskRow("t2"));
    }

    @Test
    public void videoPlaysKeepsItsPositionAndDoesTheTaskAtTheEnd() throws Exception {
        ActivityController<BlobVideoActivity> controller = open("b3");
        BlobVideoActivity video = controller.get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(video.videoSurface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        play(0);
        assertTrue(video.isPlaying());
        play(700);

        controller.pause().stop();
        assertTrue(video.savedPosition >= 700);
        controller.restart().start().resume();
        play(0);
        assertTrue(video.isPlaying());
        assertTrue(video.getCurrentPosition() >= 700);

        play(1400);
        assertFalse(video.isPlaying());
        TestHost.settle();
        assertEquals("c1:1", taskRow("t3"));
    }

    @Test
    public void imageAnswerImageAndAnimationScreens() throws Exception {
        BlobImageActivity image = this.<BlobImageActivity>open("b4").get();
        String html = shadowOf(image.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<object style='width:100%;height:100%;' type='image/svg+xml' data='media/leaf.svg'>"));
        assertEquals("A leaf", ((android.widget.TextView) image.findViewById(R.id.blob_caption)).getText().toString());

        BlobAnswerImageActivity answer = this.<BlobAnswerImageActivity>open("b5").get();
        assertTrue(shadowOf(answer.webView).getLastLoadDataWithBaseURL().data.contains("url(media/a.png)"));
        assertEquals(View.VISIBLE, answer.showButton.getVisibility());
        answer.showButton.performClick();
        assertTrue(shadowOf(answer.webView).getLastLoadedUrl().endsWith("'class', 'aimg')"));
        assertEquals(View.VISIBLE, answer.hideButton.getVisibility());
        assertEquals(View.GONE, answer.showButton.getVisibility());
        answer.hideButton.performClick();
        assertTrue(shadowOf(answer.webView).getLastLoadedUrl().endsWith("'class', 'qimg')"));

        BlobAnimationActivity animation = this.<BlobAnimationActivity>open("b6").get();
        assertTrue(shadowOf(animation.webView).getLastLoadedUrl().endsWith("/SAMPLE1/ch1/an.html"));
        View restart = animation.findViewById(R.id.blob_btn_restart);
        assertEquals(View.VISIBLE, restart.getVisibility());
        restart.performClick();
        assertEquals(1, shadowOf(animation.webView).getReloadInvocations());
    }
}

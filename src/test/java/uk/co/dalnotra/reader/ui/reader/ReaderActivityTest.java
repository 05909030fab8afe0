/*
 * Robolectric tests drive ReaderActivity over the installed sample publication SAMPLE1 and check
 * what it stores and shows. Before each test a fresh stub server is started, a user is signed in
 * and SAMPLE1 is installed; after it the server is stopped. Helpers open the reader through an
 * intent with one optional extra and reach the pager fragment and its current page. They also read
 * the app database directly and lay out RecyclerViews so their rows exist. The tests act through
 * clicks, menu items, the page WebViewClient and the "polar" JavaScript bridge, calling
 * TestHost.settle() after each step that finishes asynchronously. They then check database rows,
 * preferences, started intents and the last URL each page's web view loaded.
 */
package uk.co.dalnotra.reader.ui.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.book.PolarJsBridge;
import app.concurrency.ReaderUtils;
import app.content.PublicationFiles;
import app.data.publication.AppDatabase;
import app.data.publication.PerformanceTable;
import app.data.publication.ProgressTable;
import app.reader.annotations.ChunkListAdapter;
import app.reader.annotations.NoteEditorView;
import app.reader.pages.PagerFragment;
import app.reader.pages.ReaderPagerAdapter;
import app.reader.views.ReaderWebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.MobapiServer;
import uk.co.dalnotra.reader.TestHost;
import uk.co.dalnotra.reader.ui.BearWebView;
import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;
import uk.co.dalnotra.reader.ui.help.HelpReaderActivity;
import uk.nimbl.eesforschools.R;

@RunWith(RobolectricTestRunner.class)
public class ReaderActivityTest {
    private MobapiServer server;

    @Before
    public void setUp() throws Exception {
        // If any of these three steps throws, the test does not run, so every test sees a
        // signed-in user with SAMPLE1 installed.
        server = TestHost.startServer();
        TestHost.signIn();
        TestHost.install("SAMPLE1");
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The chapter's three tasks are done and its quiz is scored 3 of 4, as the media screens store them. */
    private static void allTasksDoneAndQuizScored() {
        // One ContentValues is reused: only task_id changes each round, giving three progress rows
        // t1, t2 and t3 for chapter c1.
        ContentValues done = new ContentValues();
        done.put("publication_code", "SAMPLE1");
        done.put("chapter_id", "c1");
        for (String task : new String[]{"t1", "t2", "t3"}) {
            done.put("task_id", task);
            ProgressTable.getHelper().insertWithConflict("progress", done, 0);
        }
        ContentValues score = new ContentValues();
        score.put("publication_code", "SAMPLE1");
        score.put("quiz_id", "q1");
        // 3 of 4 is 75 percent, the value the sidebar shows as "75" and the bridge returns as
        // "score":75.
        score.put("score", 3);
        score.put("max_score", 4);
        PerformanceTable.getHelper().insertWithConflict("performance", score, 0);
    }

    private ActivityController<ReaderActivity> open(String key, String value) throws Exception {
        Intent intent = new Intent(TestHost.app(), ReaderActivity.class).putExtra("fs_publication_code", "SAMPLE1");
        // With a null key no extra is added, so the reader chooses its own starting page.
        if (key != null) intent.putExtra(key, value);
        ActivityController<ReaderActivity> c = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        // Settling after setup lets the page load and other queued work finish before the test
        // inspects anything.
        TestHost.settle();
        return c;
    }

    private static PagerFragment pager(ReaderActivity a) {
        // The pager fragment is found by its "page" tag.
        return (PagerFragment) a.getSupportFragmentManager().findFragmentByTag("page");
    }

    private static ReaderPagerAdapter.PageHolder page(ReaderActivity a) {
        // Gives the holder of the current pager item, which is the page that is visible.
        return pager(a).adapter.getHolderFor(pager(a).pager.getCurrentItem());
    }

    private static String lastUrl(ReaderActivity a) {
        // This is the shadow's record of the last URL or javascript: call loaded into the current
        // page's web view.
        return shadowOf(page(a).getWebView()).getLastLoadedUrl();
    }

    private static Cursor query(String sql, String... args) {
        // Raw SQL straight on the readable database, bypassing the app's own query helpers;
        // callers must close the cursor.
        return AppDatabase.getInstance().getReadableDatabase().rawQuery(sql, args);
    }

    private static int count(String sql, String... args) {
        // Try-with-resources closes the cursor after counting, even when getCount throws.
        try (Cursor c = query(sql, args)) {
            return c.getCount();
        }
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Measures the list 600 px wide and up to 4000 px tall, then lays it out, so rows are
        // bound before their holder is looked up. Without layout, findViewHolderForAdapterPosition
        // returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 600, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position);
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies the whole stream before decoding it as UTF-8.
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    @Test
    public void opensAtPageAndRemembersTheLastPage() throws Exception {
        ActivityController<ReaderActivity> c = open("page_id", "p2");
        ReaderActivity a = c.get();
        // Page p2 is pager item 1, so pages are indexed from 0 in reading order.
        assertEquals("p2", a.currentPage.id);
        assertEquals(1, pager(a).pager.getCurrentItem());
        assertTrue(lastUrl(a).endsWith("/SAMPLE1/ch1/p2.html"));
        pager(a).pager.setCurrentItem(2);
        TestHost.settle();
        assertEquals("p3", a.currentPage.id);
        // Pausing and stopping writes the current page, now p3, to the "pub.SAMPLE1" preferences
        // under "current_page".
        c.pause().stop();
        assertEquals("p3", TestHost.app().getSharedPreferences("pub.SAMPLE1", Context.MODE_PRIVATE).getString("current_page", null));
    }

    @Test
    public void opensAtTheFirstPageOfAChapterWhenThePageIsUnknown() throws Exception {
        // When the page id is unknown, the chapter extra picks the start: c1 opens at its first
        // page p1, item 0.
        Intent intent = new Intent(TestHost.app(), ReaderActivity.class).putExtra("fs_publication_code", "SAMPLE1")
                .putExtra("page_id", "nope").putExtra("chapter_id", "c1");
        ReaderActivity a = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        assertEquals("p1", a.currentPage.id);
        assertEquals(0, pager(a).pager.getCurrentItem());
    }

    @Test
    public void linksOpenPagesAndBlobsAndBackReturnsThroughHistory() throws Exception {
        ReaderActivity a = open(null, null).get();
        assertEquals("p1", a.currentPage.id);
        BearWebView wv = page(a).getWebView();
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "bear://p3"));
        assertEquals("p3", a.currentPage.id);
        assertEquals(2, pager(a).pager.getCurrentItem());

        wv = page(a).getWebView();
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "bear://b1");
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BlobHtmlActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("b1", started.intent.getStringExtra("blob_id"));
        assertEquals(1, started.requestCode);
        // While the blob is open a second link starts nothing.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "bear://b1");
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        // The blob asks for a linked page as it closes; the page it was opened from hears that it closed.
        shadowOf(a).receiveResult(started.intent, 5, new Intent().putExtra("blob_page_link_id", "p2"));
        TestHost.settle();
        assertTrue(shadowOf(wv).getLastLoadedUrl().contains("'bear-closed-blob'"));
        assertEquals("p2", a.currentPage.id);

        // Back walks the page history in reverse, p2 to p3 to p1; with the history empty it
        // finishes the activity.
        a.onBackPressed();
        assertEquals("p3", a.currentPage.id);
        a.onBackPressed();
        assertEquals("p1", a.currentPage.id);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void sidebarShowsChaptersAndAChaptersChunksWithMarksProgressAndScore() throws Exception {
        ContentValues mark = new ContentValues();
        mark.put("publication_code", "SAMPLE1");
        mark.put("page_id", "p2");
        mark.put("mark", 1);
        // Mark 1 on p2 should make the chunk holding p2 (Leaves) show its icon.
        ReaderUtils.getPagemarksDatabase().insertWithConflict("pagemarks", mark, 0);
        allTasksDoneAndQuizScored();

        ReaderActivity a = open("page_id", "p3").get();
        // The chapter list holds two items, the chapter row at 0 and the footer row at 1, the same
        // footer the later tests use.
        assertEquals(2, a.chapterList.getAdapter().getItemCount());
        View indicator = row(a.chapterList, 0).itemView.findViewById(R.id.reader_chapter_list_view_completion_indicator);
        // All three tasks are done, so the chapter row shows the complete colour.
        assertEquals(a.getColor(R.color.chapter_completion_indicator_complete), ((ColorDrawable) indicator.getBackground()).getColor());
        row(a.chapterList, 0).itemView.findViewById(R.id.reader_chapter_list_view_button).performClick();
        assertEquals(SidebarView.SidebarMode.SHOWING_CHAPTER_CONTENTS, a.sidebar.currentMode);
        ChapterContentsView contents = a.chapterContents;
        assertEquals("Plants", contents.chapterTitle.getText().toString());
        ChunkListAdapter.ChunkViewHolder leaves = (ChunkListAdapter.ChunkViewHolder) row(contents.chunkList, 0);
        ChunkListAdapter.ChunkViewHolder seeds = (ChunkListAdapter.ChunkViewHolder) row(contents.chunkList, 1);
        assertEquals("Leaves", leaves.textView.getText().toString());
        assertEquals(View.VISIBLE, leaves.iconView.getVisibility());
        assertEquals(View.INVISIBLE, seeds.iconView.getVisibility());
        // The chunk holding the open page p3, Seeds, is the activated row.
        assertTrue(seeds.rowView.isActivated());
        assertEquals(View.VISIBLE, contents.progressNumber.getVisibility());
        // Progress reads 100 because all three tasks are done; performance reads 75 from the
        // 3-of-4 quiz score.
        assertTrue(contents.progressNumber.getText().toString().startsWith("100"));
        assertTrue(contents.performanceNumber.getText().toString().startsWith("75"));

        // A chunk opens its first page.
        leaves.rowView.performClick();
        assertEquals("p1", a.currentPage.id);
    }

    @Test
    public void aNoteIsAddedEditedAndDeletedThroughTheMenuAndEditor() throws Exception {
        ReaderActivity a = open("page_id", "p2").get();
        shadowOf(a).clickMenuItem(R.id.reader_menu_add_note);
        assertEquals(SidebarView.SidebarMode.SHOWING_NOTE_EDITOR, a.sidebar.currentMode);
        a.sidebar.noteEditorView.editText.setText("Leaves turn red");
        // Done saves the typed text as a row for the current page p2.
        a.sidebar.noteEditorView.findViewById(R.id.reader_note_editor_btn_done).performClick();
        TestHost.settle();
        long id;
        try (Cursor c = query("SELECT note, _id FROM notes WHERE publication_code = ? AND page_id = ?", "SAMPLE1", "p2")) {
            assertTrue(c.moveToFirst());
            assertEquals("Leaves turn red", c.getString(0));
            id = c.getLong(1);
        }
        // Opened with its text and left as it is, the note is kept on Done.
        a.sidebar.showNoteEditor(new NoteEditorView.NoteData(id, "Leaves turn red", false));
        a.sidebar.noteEditorView.findViewById(R.id.reader_note_editor_btn_done).performClick();
        TestHost.settle();
        assertEquals(1, count("SELECT _id FROM notes WHERE note = 'Leaves turn red'"));
        // The saved note appears as one child in the page's pagemark holder and in the global
        // notes list.
        assertEquals(1, page(a).getPagemarkHolder().getChildCount());
        assertTrue(a.globalNotesAdapter.getItemCount() > 0);

        // Tapping the note on the page opens it in the editor; Delete removes it.
        page(a).getPagemarkHolder().getChildAt(0).performClick();
        assertEquals(SidebarView.SidebarMode.SHOWING_NOTE_EDITOR, a.sidebar.currentMode);
        assertEquals("Leaves turn red", a.sidebar.noteEditorView.getText());
        a.sidebar.noteEditorView.findViewById(R.id.reader_note_editor_btn_delete).performClick();
        TestHost.settle();
        assertEquals(0, count("SELECT _id FROM notes WHERE publication_code = ? AND note IS NOT NULL", "SAMPLE1"));
        // The row stays, without text and marked for sync, so the deletion reaches the server.
        assertEquals(1, count("SELECT _id FROM notes WHERE publication_code = ? AND note IS NULL AND needs_sync = 1", "SAMPLE1"));
        assertEquals(0, page(a).getPagemarkHolder().getChildCount());
    }

    @Test
    public void closingTheDrawerRemovesAnEmptyNewNote() throws Exception {
        ReaderActivity a = open("page_id", "p1").get();
        shadowOf(a).clickMenuItem(R.id.reader_menu_add_note);
        TestHost.settle();
        // Adding a note stores an empty row ('') at once.
        assertEquals(1, count("SELECT _id FROM notes WHERE note = ''"));
        a.drawerController.drawer.openDrawer(Gravity.START, false);
        a.drawerController.drawer.closeDrawer(Gravity.START, false);
        TestHost.settle();
        // Closing the drawer removes that empty note; rows with a NULL note are not counted here,
        // only rows that still have text.
        assertEquals(0, count("SELECT _id FROM notes WHERE note IS NOT NULL"));
        assertEquals(SidebarView.SidebarMode.SHOWING_CHAPTER_LIST, a.sidebar.currentMode);
    }

    @Test
    public void aPagemarkIsPickedInTheDialogAndRemovedAfterConfirming() throws Exception {
        ReaderActivity a = open("page_id", "p1").get();
        shadowOf(a).clickMenuItem(R.id.reader_menu_add_pagemark);
        TestHost.settle();
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("pagemark");
        assertTrue(dialog.getDialog().isShowing());
        ListView marks = ((AlertDialog) dialog.getDialog()).getListView();
        // Item 2 in the dialog stores mark 2 for the current page.
        shadowOf(marks).performItemClick(2);
        TestHost.settle();
        assertEquals(1, count("SELECT _id FROM pagemarks WHERE page_id = 'p1' AND mark = 2"));
        assertEquals(1, page(a).getPagemarkHolder().getChildCount());
        assertEquals(View.VISIBLE, ((ChunkListAdapter.ChunkViewHolder) row(a.chapterContents.chunkList, 0)).iconView.getVisibility());
        assertTrue(a.globalPagemarksAdapter.getItemCount() > 0);

        // In the dialog a mark already on the page toggles off; picked again it comes back.
        for (int expected = 0; expected < 2; expected++) {
            shadowOf(a).clickMenuItem(R.id.reader_menu_add_pagemark);
            TestHost.settle();
            dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("pagemark");
            shadowOf(((AlertDialog) dialog.getDialog()).getListView()).performItemClick(2);
            TestHost.settle();
            assertEquals(expected, count("SELECT _id FROM pagemarks WHERE page_id = 'p1' AND mark = 2"));
        }

        // Tapping the mark on the page asks first, then removes it.
        page(a).getPagemarkHolder().getChildAt(0).performClick();
        TestHost.settle();
        DialogFragment confirm = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("confirmdialog");
        // Tapping the mark only shows the "confirmdialog"; the row stays until the positive button
        // is pressed.
        assertEquals(1, count("SELECT _id FROM pagemarks"));
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.settle();
        assertEquals(0, count("SELECT _id FROM pagemarks"));
        assertEquals(0, page(a).getPagemarkHolder().getChildCount());
    }

    @Test
    public void theGradeSettingChangesTheStylesheetAndPagesGetPolarJs() throws Exception {
        ReaderActivity a = open("page_id", "p1").get();
        // Footer row 1 holds the settings item, which opens the "settings" dialog.
        row(a.chapterList, 1).itemView.findViewById(R.id.reader_chapter_list_footer_settings_item).performClick();
        TestHost.settle();
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("settings");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        SeekBar bar = alert.findViewById(R.id.grade_chooser_bar);
        // One DPAD_RIGHT press moves the grade bar one step, which is saved as grade-offset 1 on
        // OK.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.settle();
        assertEquals(1, TestHost.app().getSharedPreferences("reader", Context.MODE_PRIVATE).getInt("grade-offset", 0));
        assertTrue(lastUrl(a).contains("grade_offset1.css"));

        BearWebView wv = page(a).getWebView();
        ReaderWebViewClient client = (ReaderWebViewClient) shadowOf(wv).getWebViewClient();
        PublicationFiles files = new PublicationFiles(a, "SAMPLE1");
        // A request for the default grade stylesheet is answered with the bytes of
        // grade_offset1.css, the file for the saved offset.
        WebResourceResponse css = client.shouldInterceptRequest(wv, files.toUri("assets/grade_default.css"));
        assertEquals("text/css", css.getMimeType());
        assertEquals(new String(Files.readAllBytes(files.fileFor("assets/grade_offset1.css").toPath()), StandardCharsets.UTF_8), read(css.getData()));

        // The bridge script is served through the same interception with a JavaScript MIME type.
        WebResourceResponse js = client.shouldInterceptRequest(wv, files.toUri("ch1/../../js/polar.js"));
        assertEquals("application/javascript", js.getMimeType());
        assertTrue(read(js.getData()).contains("getQuizScoresResponse"));

        // The next page view built drops the web cache, so no page keeps the old stylesheet.
        pager(a).pager.setCurrentItem(1);
        TestHost.settle();
        assertTrue(shadowOf(pager(a).adapter.getHolderFor(2).getWebView()).wasClearCacheCalled());
    }

    @Test
    public void pageBridgeCallsAnswerAndRecordThroughThePageHost() throws Exception {
        allTasksDoneAndQuizScored();

        ReaderActivity a = open("page_id", "p1").get();
        // Each page web view exposes its bridge under the name "polar".
        PolarJsBridge polar = (PolarJsBridge) shadowOf(page(a).getWebView()).getJavascriptInterface("polar");

        polar.nativeGetTaskStatuses("[\"t1\"]", "cb1");
        TestHost.settle();
        // Task t1 is done, so its status is true; the callback id "cb1" is echoed back so the page
        // can match the reply.
        assertEquals("javascript:window.polar.getTaskStatusesResponse(\"cb1\",{\"t1\":{\"status\":true}})", lastUrl(a));

        polar.nativeGetQuizScores("[\"q1\"]", "cb2");
        TestHost.settle();
        assertTrue(lastUrl(a), lastUrl(a).startsWith("javascript:window.polar.getQuizScoresResponse(\"cb2\",{\"q1\":{"));
        assertTrue(lastUrl(a), lastUrl(a).contains("\"score\":75"));

        polar.recordSelfEvaluationResponse(1, 4);
        polar.saveSyncedText("notes.leaf", "Veins carry water");
        TestHost.settle();
        // The self-evaluation is stored against chapter c1, the chapter of the open page p1.
        assertEquals(1, count("SELECT _id FROM self_evaluation WHERE chapter_id = 'c1' AND statement_number = 1 AND rating = 4"));
        assertEquals(1, count("SELECT _id FROM stored_texts WHERE key = 'notes.leaf' AND value = 'Veins carry water'"));

        polar.nativeRetrieveSelfEvaluationResponses("cb3");
        TestHost.settle();
        // Responses come back keyed by statement number, with the rating as a string.
        assertEquals("javascript:window.polar.retrieveSelfEvaluationJS(\"cb3\",{\"1\":\"4\"})", lastUrl(a));
        polar.nativeLoadTexts("[\"notes.leaf\"]", "cb4");
        TestHost.settle();
        assertEquals("javascript:window.polar.listTextsResponse(\"cb4\",{\"notes.leaf\":\"Veins carry water\"})", lastUrl(a));
    }

    @Test
    public void theDevelMenuBehindItsPinAddsAndRemovesSampleData() throws Exception {
        ReaderActivity a = open("page_id", "p1").get();
        // The samples are random: a run may add none, so the host asks again until some are there.
        for (int i = 0; i < 20 && count("SELECT _id FROM notes UNION ALL SELECT _id FROM pagemarks") == 0; i++) {
            // PIN "6830" opens the menu; item 0 adds sample data and is retried up to 20 times
            // until a note or pagemark exists.
            develMenu(a, "6830").performItemClick(null, 0, 0);
            TestHost.settle();
        }
        assertTrue(count("SELECT _id FROM notes UNION ALL SELECT _id FROM pagemarks") > 0);
        // Item 1 clears notes, pagemarks and progress alike.
        develMenu(a, "6830").performItemClick(null, 1, 1);
        TestHost.settle();
        assertEquals(0, count("SELECT _id FROM notes UNION ALL SELECT _id FROM pagemarks UNION ALL SELECT _id FROM progress"));
        // A wrong PIN shows no menu.
        assertNull(develMenu(a, "1234"));
    }

    @Test
    public void fileMailAndWebLinksGoToOtherAppsAndFilesOnlyFromThePublication() throws Exception {
        ReaderActivity a = open("page_id", "p1").get();
        BearWebView wv = page(a).getWebView();
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // A bearfile link inside the publication becomes an ACTION_VIEW for a file-provider
        // content URI, typed from the extension, with read permission granted.
        assertTrue(client.shouldOverrideUrlLoading(wv, "bearfile://ch1/media/q.png"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://" + a.getString(R.string.file_provider_authority) + "/publications/SAMPLE1/ch1/media/q.png", view.getDataString());
        assertEquals("image/png", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // This link resolves outside ch1; it is still handled (true) but starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(wv, "bearfile://ch1/../../SAMPLE1/manifest.xml"));
        assertNull(shadowOf(a).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(wv, "mailto:teacher@school.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(a).getNextStartedActivity().getAction());
        // The "ctab-" prefix is dropped, and the remaining URL opens as a custom tab session.
        assertTrue(client.shouldOverrideUrlLoading(wv, "ctab-https://example.org/leaves"));
        Intent tab = shadowOf(a).getNextStartedActivity();
        assertEquals("https://example.org/leaves", tab.getDataString());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
        assertFalse(client.shouldOverrideUrlLoading(wv, "file:///android_asset/x.html"));
    }

    @Test
    public void aRecreatedReaderKeepsItsPageHistoryAndTheNoteBeingWritten() throws Exception {
        ActivityController<ReaderActivity> c = open("page_id", "p1");
        ReaderActivity a = c.get();
        BearWebView wv = page(a).getWebView();
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "bear://p3");
        shadowOf(a).clickMenuItem(R.id.reader_menu_add_note);
        a.sidebar.noteEditorView.editText.setText("Seeds fly");
        // recreate() stops and destroys the activity and builds a new one; the old reference is
        // stale, so it is fetched again from the controller.
        c.recreate();
        TestHost.settle();
        // Stopping saved the pending edit.
        assertEquals(1, count("SELECT _id FROM notes WHERE page_id = 'p3' AND note = 'Seeds fly'"));
        a = c.get();
        assertEquals("p3", a.currentPage.id);
        assertEquals(2, pager(a).pager.getCurrentItem());
        assertEquals(SidebarView.SidebarMode.SHOWING_NOTE_EDITOR, a.sidebar.currentMode);
        assertEquals("Seeds fly", a.sidebar.noteEditorView.getText());
        a.sidebar.noteEditorView.editText.setText("Seeds fly far");
        a.sidebar.noteEditorView.findViewById(R.id.reader_note_editor_btn_done).performClick();
        TestHost.settle();
        assertEquals(1, count("SELECT _id FROM notes WHERE page_id = 'p3' AND note = 'Seeds fly far'"));
        // The drawer's closing slide ends (Robolectric draws no frames).
        a.drawerController.drawer.closeDrawer(Gravity.START, false);
        // Back still follows the restored history, from p3 to p1.
        a.onBackPressed();
        assertEquals("p1", a.currentPage.id);
    }

    @Test
    public void theNotesAndPagemarksListsOpenTheirPagesAndRemoveAMarkAfterAsking() throws Exception {
        ContentValues note = new ContentValues();
        note.put("publication_code", "SAMPLE1");
        note.put("page_id", "p2");
        note.put("note", "Red and gold");
        // The note goes through ReaderUtils.insertNote, and the pagemark is written straight to
        // the pagemarks table.
        ReaderUtils.insertNote(note);
        ContentValues mark = new ContentValues();
        mark.put("publication_code", "SAMPLE1");
        mark.put("page_id", "p3");
        mark.put("mark", 0);
        ReaderUtils.getPagemarksDatabase().insertWithConflict("pagemarks", mark, 0);
        ReaderActivity a = open("page_id", "p1").get();
        a.drawerController.drawer.openDrawer(Gravity.START, false);

        row(a.chapterList, 1).itemView.findViewById(R.id.reader_chapter_list_footer_notes_item).performClick();
        assertEquals(SidebarView.SidebarMode.SHOWING_GLOBAL_NOTES, a.sidebar.currentMode);
        RecyclerView notes = a.sidebar.globalNoteListView.recyclerView;
        // Two items, with the note at position 1.
        assertEquals(2, notes.getAdapter().getItemCount());
        // Clicking the note opens its page p2 and shows its text in the editor.
        row(notes, 1).itemView.performClick();
        assertEquals("p2", a.currentPage.id);
        assertEquals("Red and gold", a.sidebar.noteEditorView.getText());
        // Back pops the sidebar one level at a time: editor, then notes list, then chapter list.
        a.onBackPressed();
        assertEquals(SidebarView.SidebarMode.SHOWING_GLOBAL_NOTES, a.sidebar.currentMode);
        a.onBackPressed();
        assertEquals(SidebarView.SidebarMode.SHOWING_CHAPTER_LIST, a.sidebar.currentMode);

        row(a.chapterList, 1).itemView.findViewById(R.id.reader_chapter_list_footer_pagemarks_item).performClick();
        RecyclerView marks = a.sidebar.globalPagemarkListView.recyclerView;
        // Chunk-grained contents: a chapter header, then the mark labelled with its chunk.
        assertEquals(2, marks.getAdapter().getItemCount());
        assertEquals("Seeds", ((TextView) row(marks, 1).itemView.findViewById(R.id.reader_pagemark_list_item_chunk_name)).getText().toString());
        row(marks, 1).itemView.performClick();
        assertEquals("p3", a.currentPage.id);
        row(marks, 1).itemView.findViewById(R.id.reader_pagemark_list_item_close_button).performClick();
        TestHost.settle();
        DialogFragment confirm = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("confirmdialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.settle();
        assertEquals(1, count("SELECT _id FROM pagemarks"));
        row(marks, 1).itemView.findViewById(R.id.reader_pagemark_list_item_close_button).performClick();
        TestHost.settle();
        confirm = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("confirmdialog");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.settle();
        assertEquals(0, count("SELECT _id FROM pagemarks"));
        assertEquals(0, marks.getAdapter().getItemCount());
    }

    @Test
    public void theSidebarFooterOpensHelpTheMenuBlobAndTheLibrary() throws Exception {
        ReaderActivity a = open("page_id", "p1").get();
        ViewGroup footer = (ViewGroup) row(a.chapterList, 1).itemView;
        // The footer has no credits item.
        assertNull(footer.findViewById(R.id.reader_chapter_list_footer_credits_item));
        // The row just before My library is a blob row labelled "Help" that opens the "help" blob.
        // The help item itself opens HelpReaderActivity instead.
        View blobRow = footer.getChildAt(footer.indexOfChild(footer.findViewById(R.id.reader_chapter_list_footer_my_library_item)) - 1);
        assertEquals("Help", ((TextView) blobRow.findViewById(R.id.reader_chapter_list_footer_item_text)).getText().toString());
        blobRow.performClick();
        ShadowActivity.IntentForResult blob = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BlobHtmlActivity.class.getName(), blob.intent.getComponent().getClassName());
        assertEquals("help", blob.intent.getStringExtra("blob_id"));
        footer.findViewById(R.id.reader_chapter_list_footer_help_item).performClick();
        assertEquals(HelpReaderActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        footer.findViewById(R.id.reader_chapter_list_footer_my_library_item).performClick();
        // My library finishes the reader instead of starting an activity.
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageDataIsKeptPerScopeAndAnsweredThroughThePage() throws Exception {
        ReaderActivity a = open("page_id", "p1").get();
        PolarJsBridge p1 = (PolarJsBridge) shadowOf(page(a).getWebView()).getJavascriptInterface("polar");
        // Item 1 (page p2) already has a holder and bridge although the pager is still on item 0.
        BearWebView p2View = pager(a).adapter.getHolderFor(1).getWebView();
        PolarJsBridge p2 = (PolarJsBridge) shadowOf(p2View).getJavascriptInterface("polar");
        p1.setData("chunk", "seen", "yes");
        p1.setData("page", "seen", "here");
        p1.setData("blob", "seen", "never");
        // Chunk data set from p1 is visible to p2, since both pages belong to the same chunk,
        // Leaves.
        p2.nativeGetData("chunk", "seen", "cb1");
        TestHost.settle();
        assertEquals("javascript:window.polar.getDataResponse(\"cb1\", \"yes\")", shadowOf(p2View).getLastLoadedUrl());
        // Page data is kept per page, so p2 gets undefined for the key p1 set.
        p2.nativeGetData("page", "seen", "cb2");
        TestHost.settle();
        assertEquals("javascript:window.polar.getDataResponse(\"cb2\", undefined)", shadowOf(p2View).getLastLoadedUrl());
        // Listing by prefix "se" on p1 returns only p1's page-scoped key and value.
        p1.nativeListData("page", "se", "cb3");
        TestHost.settle();
        assertEquals("javascript:window.polar.listDataResponse(\"cb3\", {\"seen\":\"here\"})", lastUrl(a));
        // Deleting the chunk key on p1 makes it undefined for p2 as well.
        p1.delData("chunk", "seen");
        p2.nativeGetData("chunk", "seen", "cb4");
        TestHost.settle();
        assertEquals("javascript:window.polar.getDataResponse(\"cb4\", undefined)", shadowOf(p2View).getLastLoadedUrl());
    }

    private static ListView develMenu(ReaderActivity a, String pin) throws Exception {
        // The popup shown before the long click is noted, so a menu counts only when a new popup
        // appears.
        PopupWindow before = shadowOf((Application) TestHost.app()).getLatestPopupWindow();
        // A long click on the app bar opens the PIN dialog tagged "pindialog".
        a.findViewById(R.id.reader_appbar).performLongClick();
        TestHost.settle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("pindialog")).getDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.settle();
        PopupWindow popup = shadowOf((Application) TestHost.app()).getLatestPopupWindow();
        // If no new popup appeared, the PIN was refused and null is returned; otherwise the
        // popup's ListView is the menu.
        return popup == before ? null : (ListView) find(popup.getContentView(), ListView.class);
    }

    /**
     * Depth-first, in child order: returns the first view of the given type, or null if the tree
     * has none.
     */
    private static View find(View root, Class<?> type) {
        if (type.isInstance(root)) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}

/*
 * Robolectric tests of Publication. They load an installed sample from its manifest, reject
 * manifests that break its rules, hand a publication to a blob screen, filter reader menu blobs by
 * platform, refresh the installed size, and number items across a second chapter. Before each test
 * a stub MobapiServer is started, the user is signed in and SAMPLE1 is installed through TestHost;
 * after each test the server is stopped. Several tests rewrite SAMPLE1's manifest.xml in place by
 * string replacement and then call Publication.load. The static Publication.cache is checked and
 * cleared between loads, because a repeated load returns the cached Publication.
 */
package app.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextThemeWrapper;

import app.content.PublicationFiles;
import app.content.PublicationSizes;
import app.data.publication.PublicationDao;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.MobapiServer;
import uk.co.dalnotra.reader.TestHost;
import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;
import uk.co.dalnotra.reader.ui.blob.BlobImageActivity;
import uk.nimbl.eesforschools.R;

@RunWith(RobolectricTestRunner.class)
public class PublicationTest {
    private MobapiServer server;

    @Before
    public void signIn() throws Exception {
        server = TestHost.startServer();
        TestHost.signIn();
        // Every test reads the SAMPLE1 folder that this install provides.
        TestHost.install("SAMPLE1");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void loadsAnInstalledPublication() throws Exception {
        Publication pub = Publication.load(new PublicationFiles(TestHost.app(), "SAMPLE1"));
        assertEquals("SAMPLE1", pub.publicationCode);
        assertEquals(1, pub.version);
        // These values are read from the sample manifest: a progress granularity of 2 and a
        // contents granularity of 101.
        assertEquals(2, pub.progressGranularity);
        assertEquals(101, pub.contentsGranularity);
        assertTrue(pub.features.contains("RSVG"));

        Book chapter = pub.getChapter("c1");
        assertEquals("ch1", chapter.directory);
        assertEquals(2, chapter.sections.size());
        // chunkCount counts sections across the whole publication. Chapter c1's two sections give
        // 2, and its second section has chunkNumber 1, so chunk numbers count from 0.
        assertEquals(2, pub.chunkCount);
        assertEquals(1, chapter.sections.get(1).chunkNumber);
        assertEquals(3, pub.getPageCount());
        Book.Item p3 = pub.getPageById("p3");
        // getPageAt is zero-based. p3, the third of three pages, sits at index 2, so getPageAt(3)
        // below is past the end and throws.
        assertSame(p3, pub.getPageAt(2));
        assertEquals("k2", p3.section.id);
        // A page's path is its chapter's directory, ch1, joined to its file name.
        assertEquals("ch1/p3.html", p3.path + "/" + p3.fileName);

        Book.Blob quiz = pub.getBlob("b1");
        // Blob b1 is reachable both by its blob id and by quiz id q1. Its task t1 belongs to
        // chapter c1, whose category is q1, and q1 is also the publication's main quiz.
        assertSame(quiz, pub.getQuizBlob("q1"));
        assertSame(pub.getTask("t1"), quiz.task);
        assertSame(chapter, quiz.task.book);
        assertEquals("q1", chapter.category);
        assertEquals("q1", pub.mainQuizId);
        assertEquals("ch1/b1.html", quiz.getPath());
        // The Integer cast makes the call use assertEquals(Object, Object).
        assertEquals((Integer) R.layout.blob_layout_simple_activity, quiz.layoutId);
        // Blobs b2 to b6 each exercise a different kind of blob data: karaoke audio, a video
        // label, a caption option, an answer image and a range.
        assertEquals("media/k.mp3", pub.getBlob("b2").karaokeSettings.audioPath);
        assertEquals((Integer) R.layout.blob_layout_karaoke_activity, pub.getBlob("b2").layoutId);
        assertEquals("media/v.mp4", pub.getBlob("b3").label.path);
        assertEquals("A leaf", pub.getBlob("b4").option.caption);
        assertEquals((Integer) R.layout.blob_layout_caption_activity, pub.getBlob("b4").layoutId);
        assertEquals("media/a.png", pub.getBlob("b5").choice.answerImage);
        assertEquals(240, pub.getBlob("b6").range.second);
        assertEquals((Integer) R.layout.blob_layout_square_nocaption_activity, pub.getBlob("b6").layoutId);
        assertEquals(1, pub.readerMenuBlobs.size());
        assertEquals("Help", pub.readerMenuBlobs.get(0).menu.name);

        assertNotNull(pub.getSelfEvaluation(1));
        assertEquals(1, pub.storedTexts.size());
        assertTrue(pub.storedTexts.get(0).synced);
        // polarKeys maps a stored key such as blb:b1:_audio_a1 to its name in the publication,
        // here notes.leaf.
        assertEquals("notes.leaf", pub.polarKeys.get("blb:b1:_audio_a1"));

        // A lookup miss throws ItemNotFoundException rather than returning null. fail() runs only
        // when nothing was thrown.
        try { pub.getPageById("nope"); fail(); } catch (Publication.ItemNotFoundException expected) { }
        try { pub.getBlob("nope"); fail(); } catch (Publication.ItemNotFoundException expected) { }
        try { pub.getPageAt(3); fail(); } catch (Publication.ItemNotFoundException expected) { }
        try { pub.getSelfEvaluation(2); fail(); } catch (Publication.ItemNotFoundException expected) { }

        // The next load is the cached one.
        assertSame(pub, Publication.load(new PublicationFiles(TestHost.app(), "SAMPLE1")));
    }

    @Test
    public void refusesManifestsThatBreakItsRules() throws Exception {
        File manifest = new PublicationFiles(TestHost.app(), "SAMPLE1").fileFor("manifest.xml");
        String good = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
        // Each row holds a regex to find in the good manifest, its replacement, and the message
        // expected in the error title. The third row's (?s) lets .* span lines, so every chapter
        // element is removed. The fourth row breaks the XML itself and expects "ill-formed"; the
        // others stay well-formed but break a rule.
        String[][] cases = {
                {"version=\"1\"", "version=\"0\"", "invalid manifest"},
                {"version=\"1\"", "version=\"one\"", "invalid manifest"},
                {"(?s)<chapter .*</chapter>", "", "invalid manifest"},
                {"</chapter>", "</no-chapter>", "ill-formed manifest"},
                {"layout=\"video\" task-id=\"t3\"><video path=\"media/v.mp4\"/>", "layout=\"video\" task-id=\"t3\">", "invalid manifest"},
                {"text-size=\"medium\"", "text-size=\"small\"", "invalid manifest"},
        };
        for (String[] c : cases) {
            // replaceAll treats the first column as a regex. The dots in media/v.mp4 match any
            // character, including themselves, so the row still matches.
            Files.write(manifest.toPath(), good.replaceAll(c[0], c[1]).getBytes(StandardCharsets.UTF_8));
            Publication pub = Publication.load(new PublicationFiles(TestHost.app(), "SAMPLE1"));
            // A failed load still returns a Publication: its code is "error", its first chapter's
            // title carries the message, and it is not cached. Passing c[0] as the assertion
            // message names the failing row.
            assertEquals(c[0], "error", pub.publicationCode);
            assertEquals(c[0], "[error: " + c[2] + "]", pub.getChapters().get(0).title);
            assertTrue(c[0], Publication.cache.isEmpty());
        }
        // Writing the good manifest back shows that a good load succeeds again after the failures
        // above.
        Files.write(manifest.toPath(), good.getBytes(StandardCharsets.UTF_8));
        assertEquals("SAMPLE1", Publication.load(new PublicationFiles(TestHost.app(), "SAMPLE1")).publicationCode);

        // A folder whose name is not the manifest's code.
        Publication.cache.clear();
        // OTHER gets a copy of SAMPLE1's manifest, so the code inside the manifest no longer
        // matches its folder name.
        File other = new File(PublicationFiles.externalRoot(TestHost.app()), "OTHER");
        other.mkdirs();
        Files.copy(manifest.toPath(), new File(other, "manifest.xml").toPath());
        Publication pub = Publication.load(new PublicationFiles(TestHost.app(), "OTHER"));
        assertEquals("[error: incorrect publication code]", pub.getChapters().get(0).title);
        assertTrue(Publication.cache.isEmpty());
        // NONE has no folder, so it has no manifest to read.
        assertEquals("[error: missing manifest]",
                Publication.load(new PublicationFiles(TestHost.app(), "NONE")).getChapters().get(0).title);
    }

    @Test
    public void aPublicationScreenHandsOnItsPublication() throws Exception {
        // setup() drives the screen through create, start and resume, using an intent that names
        // SAMPLE1 and blob b1.
        BlobHtmlActivity screen = Robolectric.buildActivity(BlobHtmlActivity.class, blobIntent(BlobHtmlActivity.class, "b1")).setup().get();
        // Wrapping the screen in a ContextThemeWrapper checks that forContext still finds the
        // publication through a wrapped context.
        Publication pub = Publication.forContext(new ContextThemeWrapper(screen, 0));
        assertSame(screen.getNavigator(), pub);
        assertEquals("SAMPLE1", pub.publicationCode);
        assertEquals(7, pub.blobsById.size());

        // A link to another blob opens its screen with the publication code passed on.
        screen.onLinkFollowed("b4");
        // The shadow records the started intent without actually opening the next screen.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(BlobImageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SAMPLE1", next.getStringExtra("fs_publication_code"));
        assertEquals("b4", next.getStringExtra("blob_id"));
    }

    @Test
    public void readerMenuBlobsFollowTheirPlatformList() throws Exception {
        File manifest = new PublicationFiles(TestHost.app(), "SAMPLE1").fileFor("manifest.xml");
        // Four reader-menu blobs are added before </blobs>: one with no platform, one for ios
        // only, one for ios and android, and one for android only.
        String menus = "<blob id=\"m1\" filename=\"help.html\" layout=\"simple\"><reader-menu text=\"Any\"/></blob>"
                + "<blob id=\"m2\" filename=\"help.html\" layout=\"simple\"><reader-menu text=\"Ios\" platform=\"ios\"/></blob>"
                + "<blob id=\"m3\" filename=\"help.html\" layout=\"simple\"><reader-menu text=\"Both\" platform=\"ios,android\"/></blob>"
                + "<blob id=\"m4\" filename=\"help.html\" layout=\"simple\"><reader-menu text=\"Help\" overflow-icon=\"icon_help\" platform=\"android\"/></blob>"
                + "</blobs>";
        String good = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
        // replace is literal, not a regex, and replaces every </blobs> in the manifest.
        Files.write(manifest.toPath(), good.replace("</blobs>", menus).getBytes(StandardCharsets.UTF_8));

        Publication pub = Publication.load(new PublicationFiles(TestHost.app(), "SAMPLE1"));
        StringBuilder shown = new StringBuilder();
        for (Book.Blob blob : pub.readerMenuBlobs) shown.append(blob.id).append(' ');
        // The sample's own help blob comes first, then m1 with no platform list and m3 whose list
        // includes android. The ios-only m2 is left out. Each id is followed by a space, including
        // the last.
        assertEquals("help m1 m3 ", shown.toString());
    }

    @Test
    public void theInstalledSizeIsRefreshed() throws Exception {
        PublicationSizes.startSizeRefresh("SAMPLE1");
        // settle lets the background size refresh finish before anything is measured.
        TestHost.settle();
        long size = 0;
        // The expected size is the sum of the byte sizes of every regular file found by walking
        // the publication folder. Directories add nothing.
        try (Stream<Path> files = Files.walk(new PublicationFiles(TestHost.app(), "SAMPLE1").directory().toPath())) {
            for (Path f : (Iterable<Path>) files::iterator) if (Files.isRegularFile(f)) size += Files.size(f);
        }
        assertEquals((Long) size, PublicationDao.getByCode("SAMPLE1").installedSize);
        // inFlight is empty again once the refresh has finished.
        assertTrue(PublicationSizes.inFlight.isEmpty());
    }

    @Test
    public void aSecondChapterContinuesTheNumbering() throws Exception {
        File manifest = new PublicationFiles(TestHost.app(), "SAMPLE1").fileFor("manifest.xml");
        // Replacing the closing chapter tag appends chapter c2, which has one section k3, one page
        // p4, and a blob b7 that points at task t1 of chapter c1.
        String chapter2 = "</chapter><chapter id=\"c2\" title=\"Trees\" directory=\"ch2\"><chunks><chunk id=\"k3\" title=\"Bark\">"
                + "<pages><page id=\"p4\" title=\"Bark\" filename=\"p4.html\"/></pages></chunk></chunks>"
                + "<blobs><blob id=\"b7\" filename=\"b7.html\" layout=\"simple\" task-id=\"t1\"/></blobs></chapter>";
        String good = new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8);
        Files.write(manifest.toPath(), good.replace("</chapter>", chapter2).getBytes(StandardCharsets.UTF_8));

        Publication pub = Publication.load(new PublicationFiles(TestHost.app(), "SAMPLE1"));
        Book second = pub.getChapter("c2");
        // The new chapter's id is 1, its position counting from 0.
        assertEquals(1, second.id);
        // chunkCount rises from 2 to 3. k3 is index 0 within its own chapter but chunkNumber 2
        // across the publication, after c1's chunks 0 and 1.
        assertEquals(3, pub.chunkCount);
        assertEquals(0, second.sections.get(0).index);
        assertEquals(2, second.sections.get(0).chunkNumber);
        Book.Item p4 = pub.getPageById("p4");
        // p4 continues the page numbering at index 3, after c1's three pages at 0 to 2.
        assertEquals(3, p4.index);
        assertSame(p4, pub.getPageAt(3));
        // A blob reaches a task of an earlier chapter; its files are in its own chapter's folder.
        assertSame(pub.getTask("t1"), pub.getBlob("b7").task);
        assertEquals("ch2/b7.html", pub.getBlob("b7").getPath());
        // A heading-only section: a random page of the chapter is still its one page.
        second.addSection("k4", "Roots", "ch2", 3);
        // Fifty draws make it unlikely that a pick from the empty section k4 would go unnoticed.
        for (int i = 0; i < 50; i++) assertEquals("p4", second.randomItemId());
    }

    /**
     * Builds the intent a blob screen is opened with, putting the publication code and blob id
     * under the same extra keys that onLinkFollowed is checked to pass on.
     */
    private static Intent blobIntent(Class<? extends Activity> screen, String blobId) {
        return new Intent(TestHost.app(), screen)
                .putExtra("fs_publication_code", "SAMPLE1").putExtra("blob_id", blobId);
    }
}

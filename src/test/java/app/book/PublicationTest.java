package app.book;

import static org.junit.Assert.assertEquals;

import app.content.PublicationFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.MobapiServer;
import uk.co.dalnotra.reader.TestHost;

@RunWith(RobolectricTestRunner.class)
public class PublicationTest {
    private MobapiServer server;

    @Before
    public void signIn() throws Exception {
        server = TestHost.startServer();
        TestHost.signIn();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void loadsAnInstalledPublication() throws Exception {
        TestHost.install("SAMPLE1");
        Publication pub = Publication.load(new PublicationFiles(TestHost.app(), "SAMPLE1"));
        assertEquals("SAMPLE1", pub.publicationCode);
        assertEquals(1, pub.chapters.size());
    }
}

package app.blob.activity;

import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

/**
 * Starts the audio file locator of the host activity.
 */
public class StartRunnable implements Runnable {
    public final BlobHtmlActivity.BridgeHandlerImpl host;

    @Override
    public void run() {
        host.activity.audioPlayer.fileLocator.start();
    }

    public StartRunnable(BlobHtmlActivity.BridgeHandlerImpl host) {
        this.host = host;
    }
}

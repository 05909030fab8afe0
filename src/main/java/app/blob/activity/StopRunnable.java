package app.blob.activity;

import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

/**
 * Stops the audio file locator of the host activity.
 */
public class StopRunnable implements Runnable {
    public final BlobHtmlActivity.BridgeHandlerImpl host;

    @Override
    public void run() {
        host.activity.audioPlayer.fileLocator.stop();
    }

    public StopRunnable(BlobHtmlActivity.BridgeHandlerImpl host) {
        this.host = host;
    }
}

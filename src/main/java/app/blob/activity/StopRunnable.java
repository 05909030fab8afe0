package app.blob.activity;

import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

/**
 * Stops the host activity's recording and keeps it.
 */
public class StopRunnable implements Runnable {
    public final BlobHtmlActivity.BridgeHandlerImpl host;

    @Override
    public void run() {
        host.activity.audioPlayer.recorder.stopRecording();
    }

    public StopRunnable(BlobHtmlActivity.BridgeHandlerImpl host) {
        this.host = host;
    }
}

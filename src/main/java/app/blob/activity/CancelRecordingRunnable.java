package app.blob.activity;

import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

/**
 * Cancels the host activity's recording: the recorder stops and the recording is discarded.
 */
public class CancelRecordingRunnable implements Runnable {
    public final BlobHtmlActivity.BridgeHandlerImpl host;

    @Override
    public void run() {
        // Does nothing when idle; the temporary file is deleted rather than renamed to .m4a.
        host.activity.audioPlayer.recorder.discardRecording();
    }

    public CancelRecordingRunnable(BlobHtmlActivity.BridgeHandlerImpl host) {
        this.host = host;
    }
}

/*
 * When run, reaches the activity through the bridge handler held in host and calls stopRecording
 * on its audio player's recorder.
 */
package app.blob.activity;

import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

/**
 * Stops the host activity's recording and keeps it.
 */
public class StopRecordingRunnable implements Runnable {
    public final BlobHtmlActivity.BridgeHandlerImpl host;

    @Override
    public void run() {
        host.activity.audioPlayer.recorder.stopRecording();
    }

    public StopRecordingRunnable(BlobHtmlActivity.BridgeHandlerImpl host) {
        this.host = host;
    }
}

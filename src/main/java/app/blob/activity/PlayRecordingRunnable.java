/*
 * First stops any playback and any recording in progress, then builds the recording's file from
 * the publication's recordings directory. It opens that file read-only and hands the descriptor to
 * the player, together with the activity's audio callbacks.
 */
package app.blob.activity;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import app.audio.AudioRecorder;
import app.audio.AudioPlayer;
import app.content.PublicationFiles;
import java.io.File;
import java.io.FileNotFoundException;

import uk.co.dalnotra.reader.ui.blob.BlobHtmlActivity;

/**
 * Plays a saved recording: recordingsDir/<recordingName>.m4a.
 */
public class PlayRecordingRunnable implements Runnable {
    public final BlobHtmlActivity.BridgeHandlerImpl host;
    public final String recordingName;

    @Override
    public void run() {
        AudioPlayer audioPlayer = host.activity.audioPlayer;
        PublicationFiles publication = host.activity.files;
        BlobHtmlActivity.AudioCallbacks callbacks = host.activity.audioCallbacks;
        audioPlayer.stopPlayback(callbacks);
        // Recording stops before the file is opened, so a file still being written is closed
        // first.
        audioPlayer.recorder.stopRecording();
        File recording = AudioRecorder.createFile(publication.recordingsDir(), recordingName, ".m4a");
        AssetFileDescriptor afd;
        try {
            afd = audioPlayer.appContext.getContentResolver().openAssetFileDescriptor(Uri.fromFile(recording), "r");
        } catch (FileNotFoundException e) {
            // If the file cannot be opened, the callbacks get onAudioInterrupted. With no
            // callbacks, the failure is silent.
            if (callbacks != null) callbacks.onAudioInterrupted();
            return;
        }

        audioPlayer.loadClip(afd, callbacks);
    }

    public PlayRecordingRunnable(BlobHtmlActivity.BridgeHandlerImpl host, String recordingName) {
        this.host = host;
        this.recordingName = recordingName;
    }
}

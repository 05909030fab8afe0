/*
 * Records microphone audio to a file named by a prefix under a publication's recordings directory.
 * startRecording writes to a temporary prefix.new file. stopRecording renames that file to
 * prefix.m4a once the recorder stops cleanly, while discardRecording deletes it instead. A
 * non-null mediaRecorder is the only sign that recording is in progress, and release is the one
 * place that nulls it. release also tells the owner's recording callback that recording ended.
 * Errors and the duration or size limits arrive through the MediaRecorder listeners and lead into
 * the same stop or discard paths.
 */
package app.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import app.content.PublicationFiles;

public class AudioRecorder implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {

    public AudioPlayer owner;
    public MediaRecorder mediaRecorder;
    public Context context;

    public File tempFile;
    public File outputFile;

    public final void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Nulls both file fields, so callers must read tempFile and outputFile before calling. The
     * recording callback is notified and cleared here on every stop, discard or failed start.
     */
    public final void release() {
        mediaRecorder.reset();
        mediaRecorder.release();
        mediaRecorder = null;
        tempFile = null;
        outputFile = null;
        if (owner.recordingCallback != null) {
            owner.recordingCallback.onRecordingFinished();
            owner.recordingCallback = null;
        }
    }

    /**
     * Does nothing when no recorder exists. The temp path is captured before release nulls it, and
     * the file is deleted only if it was actually created.
     */
    public void discardRecording() {
        if (!isRecording()) {
            return;
        }
        File fileToDelete = tempFile;
        release();
        if (fileToDelete.exists()) {
            fileToDelete.delete();
        }
    }

    public void stopRecording() {
        if (!isRecording()) {
            return;
        }
        // MediaRecorder.stop throws a RuntimeException when no valid data was captured, for
        // example when it is stopped right after start. The partial file is then discarded.
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            showToast("Nothing was recorded");
            discardRecording();
            return;
        }
        File recorded = tempFile;
        File destFile = outputFile;
        release();
        if (!recorded.exists()) {
            showToast("Recorded file has been lost");
            return;
        }

        // renameTo reports failure by returning false rather than throwing. In that case the temp
        // file stays on disk under its .new name.
        if (!recorded.renameTo(destFile)) {
            showToast("Finalising the recording failed");
            return;
        }
    }

    public void startRecording(PublicationFiles pub, String recordingPrefix) {
        File dir = pub.recordingsDir();

        if (isRecording()) {
            discardRecording();
        }

        // No recorder exists yet at this point, so release cannot notify the callback, and it is
        // told directly here instead.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            showToast("Unable to create directory for recordings");
            if (owner.recordingCallback != null) {
                owner.recordingCallback.onRecordingFinished();
                owner.recordingCallback = null;
            }
            return;
        }
        mediaRecorder = new MediaRecorder();

        // For the prefix "take1", the recorder writes take1.new, and the finished result becomes
        // take1.m4a in the same directory.
        tempFile = createFile(dir, recordingPrefix, ".new");
        outputFile = createFile(dir, recordingPrefix, ".m4a");
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // Five minutes in milliseconds, which is 300000. Reaching the limit arrives through
            // onInfo, which stops the recording and keeps it.
            mediaRecorder.setMaxDuration(5 * 60 * 1000);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The configuration is 16 kHz mono AAC at 16000 bits per second.
            mediaRecorder.setAudioSamplingRate(16000);
            mediaRecorder.setAudioEncodingBitRate(16000);
            mediaRecorder.setAudioChannels(1);
            mediaRecorder.setOutputFile(tempFile.toString());
            mediaRecorder.setOnErrorListener(this);
            mediaRecorder.setOnInfoListener(this);
        } catch (RuntimeException e) {
            // Every failure step below discards the recording. That releases the recorder and
            // tells the recording callback, so a failed start still reports finished.
            showToast("Unable to configure audio recorder: " + e.toString());
            discardRecording();
            return;
        }
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            showToast("Unable to prepare recording: " + e.toString());
            discardRecording();
            return;
        }
        try {
            mediaRecorder.start();
        } catch (IllegalStateException e) {
            showToast("Unable to start recording (microphone is in use?)");
            discardRecording();
        } catch (RuntimeException e) {
            showToast("Unable to start recording");
            discardRecording();
        }
    }

    public final boolean isRecording() {
        return mediaRecorder != null;
    }

    public static File createFile(File directory, String prefix, String suffix) {
        return new File(directory, prefix + suffix);
    }

    @Override
    public void onError(MediaRecorder media, int what, int extra) {
        showToast("Error from recorder: " + what + " / " + extra);
        discardRecording();
    }


    @Override
    public void onInfo(MediaRecorder media, int what, int extra) {
        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                stopRecording();
                break;
        }
    }

    public AudioRecorder(Context context, AudioPlayer owner) {
        this.owner = owner;
        this.context = context.getApplicationContext();
    }
}

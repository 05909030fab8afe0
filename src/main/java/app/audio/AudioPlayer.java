/*
 * Central audio hub, exposed through a static instance field. It owns the short-clip
 * AudioFocusPlayer, the AudioRecorder and a map of LongAudioPlayer objects keyed by clip id. It
 * also holds the listener fields that those helpers read and clear. Short clips go through
 * loadClip, which stores the completion listener and prepares the shared MediaPlayer. stopPlayback
 * ends the short clip and pausePlayback pauses the active long clip. Both run before recording
 * begins and when audio output becomes noisy.
 */
package app.audio;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;

import java.util.HashMap;
import java.util.Map;

import app.content.PublicationFiles;

public class AudioPlayer {
    @SuppressLint("StaticFieldLeak")
    public static AudioPlayer instance = null;

    public Context appContext;
    public AudioFocusPlayer player;
    public AudioRecorder recorder;

    public AudioListener completionCallback = null;
    public RecordingListener recordingCallback = null;

    public Map<String, LongAudioPlayer> players = new HashMap<>();

    public interface PrepareCallback {
        void onPrepared(boolean loaded, double duration, String token);
    }

    public interface AudioListener {
        void onAudioInterrupted();
        void onAudioFinished();
    }

    public interface RecordingListener {
        void onRecordingFinished();
    }

    public void pausePlayback() {
        if (activePlayer != null) {
            activePlayer.pause();
            activePlayer = null;
        }
    }

    public void stopPlayback(AudioListener listener) {

        // The previous listener is told playback stopped unless it is the caller.
        if (completionCallback != null && completionCallback != listener) {
            completionCallback.onAudioInterrupted();
        }
        completionCallback = null;

        // Resetting returns the shared MediaPlayer to idle so the next loadClip can set a new data
        // source. Focus is then released for other apps.
        player.mediaPlayer.reset();
        player.playWhenReady = false;
        player.audioManager.abandonAudioFocus(player);
    }

    /**
     * Expects the player to be idle, as after stopPlayback. Any failure, including the exception
     * from setDataSource on a non-idle player, reports onAudioInterrupted to the listener and
     * clears the stored callback.
     */
    public final void loadClip(AssetFileDescriptor param, final AudioListener listener) {
        this.completionCallback = listener;
        try {
            player.mediaPlayer.setDataSource(param.getFileDescriptor(), param.getStartOffset(), param.getLength());
            player.mediaPlayer.prepare();
        } catch (Exception ex) {
            if (listener != null) {
                listener.onAudioInterrupted();
            }
            completionCallback = null;
        }
    }

    public LongAudioPlayer activePlayer;

    /**
     * Unknown clip ids give an "invalid" state with a null id. Position is milliseconds divided by
     * 1000, so 2500 ms gives 2.5 seconds. A clip counts as playing while sound runs, while it
     * waits for focus after a transient loss, or while pendingPlay is set. Otherwise it is
     * finished once it has completed, and paused if not.
     */
    public LongAudioPlayer.LongAudioState getPlaybackStatus(String clipId) {
        LongAudioPlayer player = players.get(clipId);
        if (player == null) {
            return new LongAudioPlayer.LongAudioState(null, "invalid", 0);
        }
        double position = player.mediaPlayer.getCurrentPosition();
        position = position / 1000;
        String status = "invalid";
        if (player.mediaPlayer.isPlaying() || player.resumeOnFocus || player.pendingPlay) {
            status = "playing";
        } else if (player.completed) {
            status = "finished";
        } else {
            status = "paused";
        }
        return new LongAudioPlayer.LongAudioState(player.clipId, status, position);
    }

    /**
     * Stops the short clip and pauses the active long clip first. It then ends any earlier
     * session: an earlier callback that differs from the new one is told it finished, while the
     * same callback is not.
     */
    public void startRecording(PublicationFiles pub, String recordingPrefix, final RecordingListener callback) {
        stopPlayback(null);
        pausePlayback();
        if (recordingCallback != null) {
            if (recordingCallback != callback) {
                recordingCallback.onRecordingFinished();
            }
            recordingCallback = null;
        }
        // Discarding first deletes any unfinished temporary recording before a new one starts.
        // The callback is set after that and before starting, so a failed start tells it.
        recorder.discardRecording();
        this.recordingCallback = callback;
        recorder.startRecording(pub, recordingPrefix);
    }

    public AudioPlayer(Context context) {
        this.appContext = context.getApplicationContext();
        BroadcastReceiver myNoisyAudioStreamReceiver;
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        myNoisyAudioStreamReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // ACTION_AUDIO_BECOMING_NOISY fires when output is about to move to the speaker,
                // such as on headphone unplug. Both kinds of playback are halted.
                if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                    stopPlayback(null);
                    pausePlayback();
                }
            }
        };
        appContext.registerReceiver(myNoisyAudioStreamReceiver, intentFilter);
        // The helpers are created after appContext is set. Each receives this instance so it can
        // read and clear its callbacks.
        this.player = new AudioFocusPlayer(context, this);
        this.recorder = new AudioRecorder(context, this);
    }
}

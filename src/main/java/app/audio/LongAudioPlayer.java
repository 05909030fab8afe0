/*
 * Plays one long clip with its own MediaPlayer and audio-focus handling, separate from the
 * short-clip player. The constructor sets the source and prepares the player. onPrepared then
 * seeks to the saved start position when it lies inside the clip. Once the player is ready at that
 * position, the PrepareCallback receives the duration in seconds and the token. Focus losses pause
 * or duck the clip, and resumeOnFocus remembers a transient pause so a later gain restarts it.
 * AudioPlayer reads completed, resumeOnFocus and pendingPlay to report the clip's state.
 */
package app.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

public class LongAudioPlayer implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener {
    public AudioManager audioManager;
    public final MediaPlayer mediaPlayer = new MediaPlayer();
    public final String clipId;

    public AudioPlayer.PrepareCallback listener;
    public int startPositionMs;
    public String token = "";
    public boolean completed = false;
    public boolean seekPending = false;
    public boolean resumeOnFocus = false;
    public boolean pendingPlay = false;

    public LongAudioPlayer(Context context, String clipId, AudioPlayer owner, AssetFileDescriptor param, AudioPlayer.PrepareCallback listener, String token, double startPosition) throws IOException {
        this.clipId = clipId;
        this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
        this.token = token;
        // Seconds become whole milliseconds by truncation, so 12.3456 gives 12345.
        this.startPositionMs = (int) (startPosition*1000);

        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);

        mediaPlayer.setDataSource(param.getFileDescriptor(), param.getStartOffset(), param.getLength());
        mediaPlayer.prepare();
    }

    /**
     * Clearing resumeOnFocus first keeps a later focus gain from restarting a clip the user
     * paused. Focus is released even when nothing was playing.
     */
    public void pause() {
        resumeOnFocus = false;
        audioManager.abandonAudioFocus(this);
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * Starts only when focus is granted. Otherwise the call has no effect and the clip stays where
     * it was.
     */
    public final void play() {
        int ok = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (ok == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mediaPlayer.setVolume(1.0f, 1.0f);
            mediaPlayer.start();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mediaPlayer.setVolume(1.0f, 1.0f);
                if (resumeOnFocus) {
                    resumeOnFocus = false;
                    mediaPlayer.start();
                }
                break;

            // A permanent loss pauses without setting resumeOnFocus, so only a new play call
            // restarts the clip.
            case AudioManager.AUDIOFOCUS_LOSS:
                mediaPlayer.pause();
                audioManager.abandonAudioFocus(this);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mediaPlayer.pause();
                resumeOnFocus = true;
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mediaPlayer.setVolume(0.2f, 0.2f);
                break;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A position of zero or less, or one at or past the end, reports readiness at the start
        // instead of seeking. For example, 5000 ms in a 60000 ms clip seeks first and reports
        // after the seek completes.
        if (startPositionMs > 0 && startPositionMs < mediaPlayer.getDuration()) {
            seekPending = true;
            mediaPlayer.seekTo(startPositionMs);
        } else {
            listener.onPrepared(true, (double) mediaPlayer.getDuration()/1000, token);
        }

    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // seekPending separates the initial seek, which completes preparation, from any later
        // seek. After a later seek, playback starts and pendingPlay is cleared.
        if (seekPending) {
            seekPending = false;
            listener.onPrepared(true, (double) mediaPlayer.getDuration()/1000, token);
        } else {
            play();
            pendingPlay = false;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Focus is released when the clip ends, and completed lets the status report say finished.
        audioManager.abandonAudioFocus(this);
        completed = true;
    }

    /**
     * Snapshot returned by getPlaybackStatus. state is one of playing, paused, finished or
     * invalid, and the position is in seconds.
     */
    public static class LongAudioState {
        public final String clipId;
        public final String state;
        public final double positionSeconds;

        public LongAudioState(String clipId, String state, double positionSeconds) {
            this.clipId = clipId;
            this.state = state;
            this.positionSeconds = positionSeconds;
        }
    }
}

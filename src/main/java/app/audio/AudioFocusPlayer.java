/*
 * Plays one short clip at a time through a single MediaPlayer and keeps it in step with system
 * audio focus. AudioPlayer sets the data source and prepares the player. onPrepared then requests
 * focus and starts sound only when focus is granted. Focus changes pause, duck or resume the clip,
 * and a permanent loss goes back to the owner's stopPlayback. On completion the owner's completion
 * callback is notified once and cleared, and focus is released. playWhenReady is the shared flag
 * that decides whether resumePlayback actually starts sound.
 */
package app.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class AudioFocusPlayer implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    public final MediaPlayer mediaPlayer = new MediaPlayer();
    public boolean playWhenReady = false;
    public AudioManager audioManager;
    public AudioPlayer owner;

    /**
     * Starts only while playWhenReady is set, and first restores full volume to undo any ducking.
     * If the player is in a state where start is not allowed, the IllegalStateException clears the
     * flag instead of propagating.
     */
    public final void resumePlayback() {
        try {
            if (playWhenReady) {
                mediaPlayer.setVolume(1.0f, 1.0f);
                mediaPlayer.start();
            }
        } catch (IllegalStateException ex) {
            playWhenReady = false;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            } catch (IllegalStateException ex) {
                playWhenReady = false;
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            mediaPlayer.setVolume(0.2f, 0.2f);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss resets the player through the owner. Because null is passed, the
            // owner also tells the current completion listener that it was interrupted.
            owner.stopPlayback(null);
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            playWhenReady = true;
            resumePlayback();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        int ok = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (ok == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            playWhenReady = true;
            resumePlayback();
            return;
        } else {
            playWhenReady = false;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (owner.completionCallback != null) {
            owner.completionCallback.onAudioFinished();
            // The callback is cleared after the call, so the listener hears about this clip only
            // once. A later stopPlayback then does not report an interruption to it.
            owner.completionCallback = null;
        }
        playWhenReady = false;
        audioManager.abandonAudioFocus(this);
    }

    public AudioFocusPlayer(Context context, AudioPlayer owner) {
        this.owner = owner;
        this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }
}

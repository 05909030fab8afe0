/*
 * Plays one audio asset from the host's publication, named by the "audioPath" argument, and
 * reports to the host when playback completes or is interrupted. preparePlayer builds the
 * MediaPlayer. The prepared listener then either marks it started or first seeks to the saved
 * position, and the seek listener marks it started after that seek. Playback begins only through
 * playIfReady, which needs playRequested, started and an attached fragment, and then asks for
 * audio focus. Completion and interruptions are stored as flags and handed to a PlaybackCallback
 * activity by dispatchPendingCallbacks, which onResume calls again so that events raised while the
 * fragment was detached still arrive.
 */
package app.audio.karaoke;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;

import app.book.PublicationHost;

import java.io.IOException;

import uk.co.dalnotra.reader.core.BearApplication;

public class AudioPlayerFragment extends Fragment implements AudioManager.OnAudioFocusChangeListener {

	/**
	 * Null after onStop or onDestroy releases it until preparePlayer runs again. Code that reads
	 * its position checks started first.
	 */
	public MediaPlayer player;
	public AudioManager audioManager;

	/**
	 * Cleared by pausePlayback, by completion and by a refused focus request, so a seek that
	 * finishes later does not restart audio.
	 */
	public boolean playRequested = false;
	public boolean prepared = false;
	/**
	 * Set only once the player is prepared at position 0 or has finished seeking, and it is the
	 * guard for every getCurrentPosition call.
	 */
	public boolean started = false;
	public boolean completed = false;
	public boolean interrupted = false;
	/**
	 * Playback position in MediaPlayer milliseconds. It is refreshed on pause, completion and
	 * state save, and it selects between the direct start and the seek in onPrepared.
	 */
	public int position = 0;
	/**
	 * Last seek target set by the karaoke activity; seeking here always goes through position.
	 */
	public int pendingSeekPosition = -1;
	/**
	 * Set on a transient focus loss and consumed on the next focus gain.
	 */
	public boolean resumeAfterFocus = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			playRequested = savedInstanceState.getBoolean("playRequested", playRequested);
			position = savedInstanceState.getInt("currentPosition", position);
			// Restored from "hasCompleted", which onSaveInstanceState never writes, so on a restore
			// this keeps its field value.
			completed = savedInstanceState.getBoolean("hasCompleted", completed);
		}
		// Taken from the application object rather than the activity, so it does not depend on
		// which activity is attached.
		audioManager = (AudioManager) BearApplication.instance.getSystemService(Context.AUDIO_SERVICE);
		// Creates the player before onStart, which only prepares again when onStop has released
		// it.
		preparePlayer();
	}

	/**
	 * Resets prepared and started because only the new player's listeners may set them again. A
	 * failure to open or prepare is turned into the interrupted flag instead of an exception.
	 */
	public final void preparePlayer() {
		player = new MediaPlayer();
		prepared = false;
		started = false;
		player.setOnSeekCompleteListener(new SeekListener());
		player.setOnPreparedListener(new PreparedListener());
		player.setOnCompletionListener(new CompletionListener());
		try {
			// Needs a host activity that implements PublicationHost and arguments that carry
			// "audioPath".
			AssetFileDescriptor fd = ((PublicationHost) getActivity())
					.getPublication()
					.openAsset(getArguments().getString("audioPath"));
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			// setDataSource has already taken the descriptor range, so the asset descriptor is
			// closed right away.
			fd.close();
			player.prepare();
		} catch (IllegalStateException e) {
			// Reported as an interruption, delivered by onResume, so the host shows play again.
			interrupted = true;
		} catch (IOException e) {
			interrupted = true;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (player != null) {
			player.reset();
			player.release();
			player = null;
			prepared = false;
			started = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Audio keeps playing through onPause only when the instance is retained and the activity
		// is just being recreated. In every other case it pauses and records the position.
		if (!getRetainInstance() || !getActivity().isChangingConfigurations()) {
			pausePlayback();
		}
	}

	public final void playIfReady() {
		if (isAdded() && playRequested && started) {
			// If focus is refused, the request is handled like a lost focus: playback stops and
			// the host is told it was interrupted.
			if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				player.setVolume(1f, 1f);
				player.start();
			} else {
				pausePlayback();
				interrupted = true;
				completed = false;
				dispatchPendingCallbacks();
			}
		}
	}

	public class CompletionListener implements MediaPlayer.OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Saves the final position and clears the request, so a later resume does not start
			// again by itself.
			position = player.getCurrentPosition();
			playRequested = false;
			completed = true;
			interrupted = false;
			dispatchPendingCallbacks();
		}
	}

	public class PreparedListener implements MediaPlayer.OnPreparedListener {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Ignores callbacks from a player that has since been replaced or released.
			if (mp == player) {
				prepared = true;
				// At position 0 it can start at once. Otherwise it seeks first, and SeekListener
				// sets started only after the seek lands.
				if (position == 0) {
					started = true;
					playIfReady();
				} else {
					mp.seekTo(position);
				}
			}
		}
	}

	public class SeekListener implements MediaPlayer.OnSeekCompleteListener {
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			if (mp == player) {
				started = true;
				playIfReady();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (player == null) {
			preparePlayer();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Releases the player unless the activity is only being recreated, where onStart then has a
		// player and does not prepare again.
		if (!getRetainInstance() || !getActivity().isChangingConfigurations()) {
			player.reset();
			player.release();
			player = null;
			prepared = false;
			started = false;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Retries playback after a return to the foreground, then delivers any completion or
		// interruption stored while the fragment was paused or detached.
		playIfReady();
		dispatchPendingCallbacks();
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			// Also restores full volume after ducking. The player restarts only if the earlier
			// loss was transient.
			case AudioManager.AUDIOFOCUS_GAIN:
				player.setVolume(1f, 1f);
				if (resumeAfterFocus) {
					resumeAfterFocus = false;
					player.start();
				}
				break;
			// A permanent loss gives up focus, clears the request and reports an interruption to
			// the host.
			case AudioManager.AUDIOFOCUS_LOSS:
				pausePlayback();
				interrupted = true;
				completed = false;
				dispatchPendingCallbacks();
				break;
			// Ducks to 20% volume until focus returns.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				player.setVolume(0.2f, 0.2f);
				break;
			// Pauses without clearing playRequested or saving position, so the next focus gain can
			// resume from the same spot.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				player.pause();
				resumeAfterFocus = true;
				break;
		}
	}

	/**
	 * Notify the host activity of completed or interrupted playback while the fragment is added.
	 */
	public final void dispatchPendingCallbacks() {
		// Each flag is cleared only after its callback has run. If the activity is not a
		// PlaybackCallback, both stay set for a later call.
		if ((completed || interrupted) && isAdded()) {
			FragmentActivity activity = getActivity();
			if (activity instanceof PlaybackCallback) {
				PlaybackCallback cb = (PlaybackCallback) activity;
				if (completed) {
					cb.onPlaybackCompleted();
					completed = false;
				}
				if (interrupted) {
					cb.onPlaybackInterrupted();
					interrupted = false;
				}
			}
		}
	}

	/**
	 * Gives up audio focus and clears both resume flags. The position is read only when started is
	 * true, because before that the player may be null or not yet prepared.
	 */
	public void pausePlayback() {
		playRequested = false;
		resumeAfterFocus = false;
		audioManager.abandonAudioFocus(this);
		if (started) {
			if (player.isPlaying()) {
				player.pause();
			}
			position = player.getCurrentPosition();
		}
	}

	/**
	 * Implemented by the host activity to receive end-of-track and interruption events.
	 */
	public interface PlaybackCallback {
		void onPlaybackCompleted();
		void onPlaybackInterrupted();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		// The keys written here are the ones onCreate reads back.
		if (started) {
			position = player.getCurrentPosition();
		}
		state.putBoolean("playRequested", playRequested);
		state.putInt("currentPosition", position);
	}
}

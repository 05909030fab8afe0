/*
 * Plays the blob's video file on an aspect-ratio surface view with a MediaController, to which a
 * close button is added. A player is built in onCreate and onRestart and released in onStop.
 * Playback resumes at savedPosition once the display is attached, the activity is resumed and the
 * player is prepared: whichever of onPrepared, surfaceCreated or onResume comes last makes
 * seekToSavedPosition act. Audio focus is requested before each start and abandoned on pause,
 * completion and surface loss, while focus changes pause, duck or resume the player. paused and
 * savedPosition survive recreation, and an unpaused restored state starts playback after the seek.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;

import app.blob.activity.BlobActivityBase;
import app.content.AppLocator;

import java.io.IOException;

import uk.co.dalnotra.reader.ui.AspectRatioSurfaceView;
import uk.nimbl.eesforschools.R;

public class BlobVideoActivity extends BlobActivityBase implements MediaController.MediaPlayerControl, AudioManager.OnAudioFocusChangeListener {

	public MediaController mediaController;
	public MediaPlayer mediaPlayer;

	public BroadcastReceiver noisyReceiver;

	public AudioManager audioManager;

	public AspectRatioSurfaceView videoSurface;
	/**
	 * True after a user pause or the end of playback. While it is false, seekToSavedPosition
	 * starts playback once its seek finishes.
	 */
	public boolean paused = false;
	/**
	 * Position in milliseconds, captured in onPause and applied by seekToSavedPosition.
	 */
	public int savedPosition = 0;
	/**
	 * Set in onPrepared and cleared on error and release. It guards the calls that need a prepared
	 * player.
	 */
	public boolean prepared = false;
	public boolean displayAttached = false;
	/**
	 * Lets a player created after surfaceCreated attach to the surface at once.
	 */
	public boolean surfaceValid = false;
	public boolean resumed = false;
	/**
	 * Marks a pause caused by transient focus loss, so regaining focus resumes only that kind of
	 * pause.
	 */
	public boolean pausedByFocusLoss = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			paused = savedInstanceState.getBoolean("is_paused");
			savedPosition = savedInstanceState.getInt("saved_position", savedPosition);
		}

		// Serves as the controller's anchor and as the layout parent for inflating the close
		// button.
		final ViewGroup contentView = getWindow().getDecorView().findViewById(android.R.id.content);

		// Runs before videoSurface is bound; surfaceValid is still false here, so the surface is
		// not touched.
		prepareMediaPlayer();
		
		// Bind to widgets
		videoSurface = findViewById(R.id.blob_video_media);
		
		// Set up media controller
		mediaController = new MediaController(this) {

			@Override
			public void setAnchorView(View view) {
				super.setAnchorView(view);

				// Add a close button
				FrameLayout frameView = (FrameLayout) LayoutInflater.from(BlobVideoActivity.this).
                        inflate(R.layout.blob_chrome_video_close_button_view,
				            contentView,
				            false);

				// Hook up close button listener
				View closeBtn = frameView.findViewById(R.id.blob_btn_close);
				closeBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						mediaController.hide();
						setResult(RESULT_FIRST_USER + 1);
						finish();
					}
				});

				addView(frameView);
			}
		};
		// Stays disabled until onPrepared enables it.
		mediaController.setEnabled(false);
		mediaController.setMediaPlayer(this);
		mediaController.setAnchorView(contentView);
		videoSurface.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				mediaController.show();
				// Returning false lets the touch go on to other handlers.
				return false;
			}
		});
		
		try {
			videoSurface.getHolder().addCallback(new VideoSurfaceCallback());
		}
		catch (NullPointerException e) {}

		// Listen for headphone unplugged or bluetooth headset disconnect
		noisyReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Pause the audio if it's still playing
				if( intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY) ) {
					pause();
				}
			}
		};

		audioManager =  (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public boolean rotatesFreely()
	{
		return true;
	}

	//
	// Callbacks
	//
	
	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public int getDuration() {
		// Asked only of a prepared player, unlike the position and playing checks, which need only
		// a non-null player.
		return prepared ? mediaPlayer.getDuration() : 0;
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                mediaPlayer.setVolume(1.0f, 1.0f);
                if (pausedByFocusLoss) {
	                pausedByFocusLoss = false;
	                mediaPlayer.start();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
				pause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Pauses without setting paused or abandoning focus, so a later gain can resume.
                mediaPlayer.pause();
                pausedByFocusLoss = true;
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lower the volume
                mediaPlayer.setVolume(0.2f, 0.2f);
                break;
        }
	}

	@Override
	public void pause() {
		// A user pause cancels any pending resume on focus gain.
		pausedByFocusLoss = false;
		if (prepared) {
			audioManager.abandonAudioFocus(this);

			mediaPlayer.pause();

            AppLocator.setPlaybackActive(this, false);

			paused = true;
		}
	}

	@Override
	public void seekTo(int pos) {
		if (prepared) {
			mediaPlayer.seekTo(pos);
		}
	}

	@Override
	public void start() {
		if (prepared) {
			// Plays only if focus is granted; otherwise nothing changes and paused keeps its
			// value.
			if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				mediaPlayer.setVolume(1.0f, 1.0f);
				mediaPlayer.start();
                AppLocator.setPlaybackActive(this, true);
				paused = false;
			}
		}
	}

	//
	// Media player management
	//

	/**
	 * Initialise and prepare the media player for playback.
	 */
	public final void prepareMediaPlayer() {
		// Prepare video via FD
		mediaPlayer = new MediaPlayer();
		prepared = false;
		if (surfaceValid) {
			mediaPlayer.setDisplay(videoSurface.getHolder());
			displayAttached = true;
		}
		else {
			displayAttached = false;
		}

		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				mediaController.setMediaPlayer(BlobVideoActivity.this);
				mediaController.setEnabled(true);

				// Seek to saved position
				seekToSavedPosition();
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Any error marks the player unprepared, and only a dead media server leads to a
				// rebuild. Returning true marks the error handled, so the completion listener is
				// not called for it.
				prepared = false;
				switch (what) {
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
						releasePlayer();
						// The replacement player is prepared again from the blob's video.
						prepareMediaPlayer();
						break;
				}
				return true;
			}
		});
		mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				// Hands the video size to the surface view so it can size itself to the video's
				// aspect ratio.
				videoSurface.videoHeight = height;
				videoSurface.videoWidth = width;
				videoSurface.requestLayout();
			}
		});

		// The player keeps its own reference to the data source, so the descriptor is closed once
		// it is set.
		try (AssetFileDescriptor afd = files.openAsset(blob.getPathFor(blob.label.path))) {
			// Attempt to load the video
			mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
		catch (IOException x) {
			// Returns before prepareAsync, so the player never becomes prepared, the controller
			// stays disabled and no completion listener is set.
			return;
		}

		mediaPlayer.prepareAsync();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
                AppLocator.setPlaybackActive(BlobVideoActivity.this, false);
				audioManager.abandonAudioFocus(BlobVideoActivity.this);
				paused = true;
				// A timeout of Integer.MAX_VALUE keeps the controls on screen after the end.
				mediaController.show(Integer.MAX_VALUE);

				markTaskCompleted();
			}
		});
	}

	/**
	 * Seek to saved position if the Surface is attached, the activity is resumed and the MediaPlayer is prepared.
	 */
	public final void seekToSavedPosition() {
		// Called from onPrepared, surfaceCreated and onResume; only the last of the three to
		// happen gets past this check.
		if (displayAttached && resumed && prepared) {
			if (!paused) {
				// Video is expected to continue playing so gain focus & play
                // when finished seeking
				mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener () {

                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        // A seek that ends after onPause leaves the video paused; onResume seeks again.
                        if (resumed && audioManager.requestAudioFocus(BlobVideoActivity.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                            == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            mp.setVolume(1.0f, 1.0f);
                            mp.start();
                            AppLocator.setPlaybackActive(BlobVideoActivity.this, true);
                            // The listener is removed only once playback starts. Otherwise a later
                            // seek would try again to start playback.
                            mp.setOnSeekCompleteListener(null);
                        }
                    }
                });
			}
			// The seek runs even when paused so that the position is restored; only the unpaused
			// case starts playing from the listener above.
			mediaPlayer.seekTo(savedPosition);
		}
	}

	/**
	 * Release our MediaPlayer resources.
	 */
	public final void releasePlayer() {
		mediaController.setEnabled(false);
		prepared = false;
		displayAttached = false;
		mediaPlayer.reset();
		mediaPlayer.release();
		// Later callbacks and lifecycle methods test prepared or null before using the player.
		mediaPlayer = null;
	}

	//
	// Activity events
	//
	
	@Override
	public void onPause() {
		super.onPause();

		// Cleared first, so a seek that completes after this point does not start playback.
		resumed = false;

		// Pause playback
		if (prepared) {
			audioManager.abandonAudioFocus(this);

			mediaPlayer.pause();

            AppLocator.setPlaybackActive(BlobVideoActivity.this, false);

			// Update state
			savedPosition = mediaPlayer.getCurrentPosition();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();

		// Recreate the player, which is released in onStop
		prepareMediaPlayer();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set before the seek check so that this call can be the one that satisfies it.
		resumed = true;

		seekToSavedPosition();
	}
	
	@Override
	public void onSaveInstanceState(Bundle b) {
		// Store activity state
		super.onSaveInstanceState(b);
		b.putBoolean("is_paused", paused);
		b.putInt("saved_position", savedPosition);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Listen for headphone unplugged or bluetooth headset disconnect
		registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stop listening for headphone unplugged or bluetooth headset disconnect
		unregisterReceiver(noisyReceiver);

		// Release the player
		releasePlayer();
	}

	public class VideoSurfaceCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// The player is null between onStop and onRestart, yet surfaceValid is still recorded
			// for the next player.
			if (mediaPlayer != null) {
				mediaPlayer.setDisplay(holder);
				displayAttached = true;
			}
			surfaceValid = true;

			// Seek to saved position
			seekToSavedPosition();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (mediaPlayer != null) {
				// Pause playback
				if (prepared) {
					audioManager.abandonAudioFocus(BlobVideoActivity.this);

					mediaPlayer.pause();

                    AppLocator.setPlaybackActive(BlobVideoActivity.this, false);
				}

				// Detach media player from the Surface
				mediaPlayer.setDisplay(null);
				// A detached display blocks seekToSavedPosition until the surface comes back.
				displayAttached = false;
			}
			surfaceValid = false;
		}
	}

}

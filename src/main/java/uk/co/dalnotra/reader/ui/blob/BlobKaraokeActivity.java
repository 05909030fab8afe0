/*
 * Plays an audio track in step with subtitle text laid out as pager pages, colouring each word as
 * it is spoken. onCreate reuses or creates a retained AudioPlayerFragment, parses SSA subtitles
 * into KaraokePage pages through KaraokeTextView.paginate, and finds the first marked page, from
 * which the playback buttons are hidden. startPlayback seeks the fragment to the current page's
 * start time when needed and starts a 50 ms Timer. Each tick posts progressUpdater to the
 * main-thread handler, which turns to the page whose time range holds the player position and
 * recolours its spans. The fields playing, pausedPageIndex and restartPending are shared by button
 * clicks, lifecycle methods and fragment callbacks; playing and pausedPageIndex also survive
 * recreation through the saved-state bundle.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.blob.activity.BlobActivityBase;
import app.blob.activity.BlobPagerAdapter;
import app.audio.karaoke.AudioPlayerFragment;
import app.audio.karaoke.KaraokePage;
import app.audio.karaoke.KaraokeTextView;
import app.audio.karaoke.ReadOnDialogFragment;
import app.content.AppLocator;
import app.concurrency.ReaderUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import uk.nimbl.eesforschools.R;

public class BlobKaraokeActivity extends BlobActivityBase implements AudioPlayerFragment.PlaybackCallback {

	/**
	 * Logical page shown at creation: onCreate scrolls to it and may then run the page listener by
	 * hand.
	 */
	public static final int defaultIndex = 0;
    
	public BlobPagerAdapter pageAdapter;
	public ViewPager pager;
	
	/**
	 * True while the user wants audio running. Pause, completion and interruption clear it, and it
	 * is restored from saved state so that a recreated activity restarts its timer in onResume.
	 */
	public boolean playing = false;
	/**
	 * Set when the audio reaches its end, so the next start seeks to the current page's start even
	 * if the page has not changed since the pause.
	 */
	public boolean restartPending = false;
	/**
	 * Logical page index, not pager position, at the last pause or interruption. The value -1
	 * never matches a page, so it forces a seek on the next start; the restart button relies on
	 * this.
	 */
	public int pausedPageIndex = -1;
	/**
	 * Index of the first page whose marked flag is set, or -1 when none is. From that page on, the
	 * play and restart buttons are hidden and clicks on them are ignored.
	 */
	public int lockedFromPage = -1;
	public List<KaraokePage> lines;

    public BroadcastReceiver noisyReceiver;

	/**
	 * Non-null only between startTimer and stopTimer. Its task runs on the Timer's own thread, not
	 * the UI thread.
	 */
	public Timer progressTimer = null;
	/**
	 * Created while the activity is constructed on the main thread, so the runnables posted from
	 * the timer thread run where views may be touched.
	 */
	public final Handler handler = new Handler();

	/**
	 * Owns the player and outlives activity recreation, so audio keeps going across a rotation.
	 */
	public AudioPlayerFragment karaokeFragment;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		lines = new ArrayList<>();

		// Get or create audio player fragment
		FragmentManager fm = getSupportFragmentManager();
		// After a configuration change the retained fragment is found here by its tag, so a second
		// player is not created.
		Fragment f = fm.findFragmentByTag("karaokeFragment");
		if (f instanceof AudioPlayerFragment) {
			karaokeFragment = (AudioPlayerFragment)f;
		} else {
			// Initialise the audio player fragment
			String audioPath = blob.getPathFor(blob.karaokeSettings.audioPath);
			karaokeFragment = new AudioPlayerFragment();
			Bundle args = new Bundle();
			args.putString("audioPath", audioPath);
			karaokeFragment.setArguments(args);
			karaokeFragment.setRetainInstance(true);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(karaokeFragment, "karaokeFragment");
			ft.commit();
		}

		// Restore our state, if required
		if (savedInstanceState != null) {
			// Each default is the field's initial value, so a missing key leaves the field
			// unchanged.
			playing        = savedInstanceState.getBoolean("isPlayingKaraoke", playing);
			pausedPageIndex = savedInstanceState.getInt("pausedPageIndex", pausedPageIndex);
		}

        AppLocator.setPlaybackActive(this, playing);

        View playPauseBtn = findViewById(R.id.blob_btn_playpause);
        playPauseBtn.setOnClickListener(this);
		findViewById(R.id.blob_btn_restart).setOnClickListener(this);
		findViewById(R.id.blob_btn_close).setOnClickListener(this);

		if (playing) {
			((ImageView) playPauseBtn).setImageResource(R.drawable.icon_pause);
        }

        pager = findViewById(R.id.blob_karaoke_pager);
 
        // Load subtitle file
        List texts = new ArrayList<>();
        // Any failure opening or parsing the file leaves texts empty, which yields no pages;
        // onClick then ignores the playback buttons.
        try (InputStream str = files.openStream(blob.getPathFor(blob.karaokeSettings.subtitlePath))) {
        	texts = ReaderUtils.parseSsaSubtitles(str);
    	}
    	catch (Exception e) {}
		
    	// Create pages for pager adapter. This turns the list of subtitle lines into pageful objects that match
		// the page breaks produced by the TextView.
        lines = new ArrayList<>();
        while (!texts.isEmpty()) {
        	// Stored so that a pass which places no lines ends the loop instead of repeating
        	// forever. The page from that pass is still added.
        	int lastSize = texts.size();
        	KaraokeTextView t = new KaraokeTextView(this, blob.karaokeSettings.textSize);
        	t.setBlob(blob);
			// Each pass lays out one page on a fresh view and returns the lines that did not fit.
			// For example, 10 lines with 4 fitting leave 6 for the next pass.
			texts = t.paginate(texts);
			lines.add(t.getPageText());
	        
			// No valid lines were laid out in the page
			if (texts.size() == lastSize)
				break;
        }
        
    	// Create a pager adapter
        pageAdapter = new BlobPagerAdapter(lines, blob, this, getResources().getBoolean(R.bool.is_rtl));
        pager.setAdapter(pageAdapter);

		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).marked) {
				lockedFromPage = i;
				break;
			}
		}

		// Listen for headphone unplugged or bluetooth headset disconnect
        noisyReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Pause the audio if it's still playing
				if( intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY) ) {
					((ImageView)findViewById(R.id.blob_btn_playpause)).setImageResource(R.drawable.icon_play);
					pausePlayback();
				}
			}
		};

		updateMarkers(lines.size());

		// Listen for page changes in the ViewPager
		class PageChangeListener extends ViewPager.SimpleOnPageChangeListener{

            @Override
            public void onPageSelected(int position) {
                // Converts the pager position to a logical page, so reversed RTL paging still
                // compares against lockedFromPage and the last page index.
                final int i = pageAdapter.getPageIndex(position);

                View playPause = findViewById(R.id.blob_btn_playpause);
                View restart = findViewById(R.id.blob_btn_restart);

                int visibility = View.VISIBLE;
                if (lockedFromPage != -1 && i >=lockedFromPage) {
                    visibility = View.GONE;
                }
                playPause.setVisibility(visibility);
                restart.setVisibility(visibility);

				// Runs each time the last page is selected, whether by swiping or by playback
				// advancing.
				if (i == lines.size() - 1)
					markTaskCompleted();

                // Pass it to superclass
                highlightMarker(i);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
                // unused
            }

            @Override
            public void onPageScrollStateChanged(int state){
                // unused
            }

		} ;
		PageChangeListener pageChangeListener = new PageChangeListener();
		pager.addOnPageChangeListener(pageChangeListener);
		scrollToPage(defaultIndex);

		// Runs the listener by hand, because the pager may already sit on this position and then
		// fire no selection event. This sets the buttons and marker for the first page.
		if (pager.getCurrentItem() == defaultIndex) {
			pageChangeListener.onPageSelected(defaultIndex);
		}
	}
	
	@Override
	public boolean rotatesFreely()
	{
		return true;
	}

	@Override
	public int getMarkerColorRes() {
		return R.color.karaoke_position;
	}

	//
	// Playback management
	//

	public final void startPlayback() {

		// When already playing, only the timer is restarted below and the player is left alone.
		if (!playing) {
			int currentPageIndex = currentPageIndex();

			// Load the current line on first open or resume
			if (pausedPageIndex != currentPageIndex || restartPending) {
				if (restartPending) {
					restartPending = false;
				}

				KaraokePage page = lines.get(currentPageIndex);
				int seekPosition = (int)page.startTime;
				// Shift the position by one when it equals the last seek position
				if (seekPosition == karaokeFragment.pendingSeekPosition) {
					if (seekPosition == 0) {
						seekPosition = 1;
					} else {
						seekPosition--;
					}
				}
				// Examples: a page starting at 0 after a pending seek to 0 becomes 1, and a page
				// starting at 4000 after a pending 4000 becomes 3999. Either way, each pending
				// seek differs from the previous one.
				karaokeFragment.pendingSeekPosition = seekPosition;
				karaokeFragment.position = seekPosition;
				// An unprepared player is not seeked here; only the stored position fields change.
				if (karaokeFragment.prepared) {
					karaokeFragment.started = false;
					karaokeFragment.player.seekTo(seekPosition);
				}
			}

			karaokeFragment.playRequested = true;

			karaokeFragment.playIfReady();
		}

		playing = true;
		startTimer();
	}

	public final void pausePlayback() {
		karaokeFragment.pausePlayback();
		playing = false;
		// Recorded so that a later start on the same page continues instead of seeking.
		pausedPageIndex = currentPageIndex();

		stopTimer();
	}

	public final int currentPageIndex() {
		// Maps the pager position back to the logical page, which is the index into lines.
		return pageAdapter.getPageIndex(pager.getCurrentItem());
	}
	
	@Override
	public void onPlaybackCompleted() {
		playing = false;
		// Makes the next start seek to the current page's start even though the page is unchanged.
		restartPending = true;
		((ImageView)findViewById(R.id.blob_btn_playpause)).setImageResource(R.drawable.icon_play);

		// Display the read on dialog if the next page is marked
		if (currentPageIndex() + 1 < lines.size() && lines.get(currentPageIndex() + 1).marked) {
			scrollToPage(currentPageIndex() + 1);
			ReadOnDialogFragment fragment = new ReadOnDialogFragment();
			fragment.show(getSupportFragmentManager(), "dialog");
		}

		// Stops the timer on every completion, also when none is running (e.g. between onPause
		// and onResume); stopTimer reports playback as inactive.
		stopTimer();
	}

	@Override
	public void onPlaybackInterrupted() {
		playing = false;
		((ImageView)findViewById(R.id.blob_btn_playpause)).setImageResource(R.drawable.icon_play);
		// Lets a resume on the same page continue from the player's position.
		pausedPageIndex = currentPageIndex();
		stopTimer();

        AppLocator.setPlaybackActive(this, false);
	}
	
	//
	// Timer management
	//
	
	/**
	 * Start the progress timer
	 */
	public final void startTimer() {
		// Stopping first ensures at most one timer runs, even when startPlayback is called while
		// already playing.
		stopTimer();
		progressTimer = new Timer();
		if (progressTimer != null)
			progressTimer.schedule(new KaraokeProgressTask(), 50, 50);

        AppLocator.setPlaybackActive(this, true);
	}

	/**
	 * Stop the progress timer
	 */
	public final void stopTimer() {
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}

        AppLocator.setPlaybackActive(this, false);
    }

	/**
	 * Task executed by progress timer.
	 */
	public class KaraokeProgressTask extends TimerTask {
		@Override
		public void run() {
			// The TimerTask runs off the UI thread, so the view work is handed to the main-thread
			// handler.
			handler.post(progressUpdater);
		}
	}
	
	public final Runnable progressUpdater = new Runnable() {
		public void run() {
			// Forward progress updates to the Activity UI
			if (karaokeFragment.started && karaokeFragment.player.isPlaying()) {

				int position = karaokeFragment.started ? karaokeFragment.player.getCurrentPosition() : karaokeFragment.position;
				
				// Determine current page index
				int currentPageIndex = currentPageIndex();
				int playingLine = currentPageIndex;
	
				// Look for a different page that is playing
				for (int i = 0; i < lines.size(); i++) {
					KaraokePage page = lines.get(i);
					if (position >= page.startTime && position < page.endTime) {
						playingLine = i;
						break;
					}
				}
				
				// Scroll to the page that's playing
				if (playingLine != currentPageIndex) {
					scrollToPage(playingLine);
				}

                // Holders are indexed by pager position, so the logical index is reversed for RTL.
                // This uses the page shown before any scroll made in this tick.
                BlobPagerAdapter.PageHolder pgf = pageAdapter.holders.get(pageAdapter.reversed ? pageAdapter.pages.size()-1-currentPageIndex : currentPageIndex);
				KaraokeTextView t = null;
				if (pgf != null) {
					try {
	                    // The scroll view's first child is expected to be the page's text view; if
	                    // it is not, the tick stops.
	                    t = (KaraokeTextView) pgf.scrollView.getChildAt(0);
	                }
	                catch (ClassCastException e) {
	                    return;
	                }
				}
				
				// Highlight the words spoken so far
				if (t != null && t.pageText != null) {
					int currentWord = -1;
					// Keeps the last timing whose time has passed and stops at the first later
					// one. For times 0, 400 and 900 at position 650, currentWord is 1.
					for (int j = 0; j < t.pageText.wordTimings.size(); j++) {
						if (position >= t.pageText.wordTimings.elementAt(j).time) {
							currentWord = j;
						}
						else {
							break;
						}
					}
					if (currentWord != -1) {
						Spannable s = t.getText() instanceof Spannable ? (Spannable)t.getText() : null;
						if (s != null) {
							// Remove existing history colours
							for (Object obj : t.pendingObjects) {
								s.removeSpan(obj);
							}
							t.pendingObjects = new ArrayList<>();

							// Add history colours
							ForegroundColorSpan bcs = new ForegroundColorSpan(t.getResources().getColor(R.color.karaoke_done));
							t.pendingObjects.add(bcs);
							// Colours everything before the current word's character offset as
							// already spoken.
							s.setSpan(bcs, 0, t.pageText.wordTimings.get(currentWord).charOffset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							
							// Add clickable history colours
	                    	ClickableSpan[] cspans = s.getSpans(0, t.pageText.wordTimings.get(currentWord).charOffset, ClickableSpan.class);
	                    	if (cspans.length > 0) {
	                        	for (ClickableSpan cspan : cspans) {
	                        		bcs = new ForegroundColorSpan(t.getResources().getColor(R.color.karaoke_clickable_done));
									t.pendingObjects.add(bcs);
	                            	s.setSpan(bcs, s.getSpanStart(cspan), s.getSpanEnd(cspan), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	                        	}
	                    	}
						        	
							// Add current word colours
							ForegroundColorSpan ncs = new ForegroundColorSpan(t.getResources().getColor(R.color.karaoke_current));
							t.pendingObjects.add(ncs);
							// Colours the range from the previous timing's offset, or 0 for the
							// first word, up to the current offset. With offsets 5 and 11 and
							// currentWord 1, characters 5–11 are marked current.
							s.setSpan(ncs, currentWord > 0 ? t.pageText.wordTimings.get(currentWord - 1).charOffset : 0, t.pageText.wordTimings.get(currentWord).charOffset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

							// Get the line of the current word
							Layout layout = t.getLayout();
							if (layout != null) {
								// Determine scroll position based on line height
								double charLine = layout.getLineForOffset(t.pageText.wordTimings.get(currentWord).charOffset);
								double linePos = (charLine + 0.5) * t.getLineHeight();

								int scrollPos = (int)linePos + t.getLineHeight();

								KaraokePage pageText = t.pageText;

								// Index 1 of getCompoundDrawables is the top drawable, because the
								// array order is left, top, right, bottom. A top image therefore
								// adds its padding and height before the text.
								if (pageText.imagePath != null && pageText.imageAlign == 1) {
									scrollPos += t.dimenPx(R.dimen.karaoke_image_padding_top_ems);
									scrollPos += t.getCompoundDrawables()[pageText.imageAlign].getBounds().bottom;
								}

								// If the current word is below the visible area then scroll to focus on it
								ViewParent p = t.getParent();
								// Scrolls only when the target lies below the screen height minus
								// the action bar, then centres it by subtracting half the scroll
								// view's height.
								if (p instanceof ScrollView && scrollPos > (t.getContext().getResources().getDisplayMetrics().heightPixels - ReaderUtils.getActionBarHeight(t.getContext()))) {
									ScrollView sv = (ScrollView)p;
									sv.smoothScrollTo(0, scrollPos - sv.getHeight() / 2);
								}
							}
						}
					}
				}
			}
		}
	};

	public final void scrollToPage(int page) {
		// Maps a logical page to a pager position. With reversal and 5 pages, page 0 becomes item
		// 4.
		pager.setCurrentItem(pageAdapter.reversed ? pageAdapter.pages.size()-1-page : page);
	}
	
	@Override
	public void onSaveInstanceState(Bundle b) {
		// Store activity state
		super.onSaveInstanceState(b);
		b.putBoolean("isPlayingKaraoke", playing);
		b.putInt("pausedPageIndex", pausedPageIndex);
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
	}

	@Override
	public void onPause() {
		super.onPause();
		// The timer always stops here. During a configuration change, the retained fragment keeps
		// the audio going and playing stays true, so the new activity's onResume restarts the
		// timer.
		if (playing) {
			stopTimer();
			if (!isChangingConfigurations()) {
				ImageView playPauseBtn = findViewById(R.id.blob_btn_playpause);
				playPauseBtn.setImageResource(R.drawable.icon_play);
				pausePlayback();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (playing) {
			startTimer();
		}
	}

	@Override
	public void onClick(View v) {
		// Only handle the playback buttons when there are pages, and before the locked pages
		if (!lines.isEmpty() && (lockedFromPage == -1 || currentPageIndex() < lockedFromPage)) {
			switch (v.getId()) {
				case R.id.blob_btn_restart:
					// Pausing first clears playing, so startPlayback goes through its seek path
					// instead of only restarting the timer.
					if (playing) {
						pausePlayback();
					}
					// No page has index -1, so startPlayback seeks to the start of the current
					// page.
					pausedPageIndex = -1;
					startPlayback();
					((ImageView) findViewById(R.id.blob_btn_playpause)).setImageResource(R.drawable.icon_pause);
					return;

				case R.id.blob_btn_playpause:
					try {
						if (playing) {
							((ImageView) v).setImageResource(R.drawable.icon_play);
							pausePlayback();
						} else {
							startPlayback();
							((ImageView) v).setImageResource(R.drawable.icon_pause);
						}
					} catch (Exception x) {
					}
					return;
			}
		}

		// Call method on super class to handle universal actions (e.g. close button)
		super.onClick(v);
	}

}

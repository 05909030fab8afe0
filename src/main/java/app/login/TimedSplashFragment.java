package app.login;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Retained fragment that tells its activity when the splash delay is over.
 *
 * The activity must implement SplashListener to receive that signal.
 */
public class TimedSplashFragment extends Fragment {

    /**
     * Retained fragment that signals its activity once, after a two-second delay.
     */
    public interface SplashListener {
        public void onSplashFinished();
    }

    // DELAY_RUNNING -> the delay is running, DELAY_OVER -> ready to signal the activity
    public static final int NOT_STARTED = 1;
    public static final int DELAY_RUNNING = 2;
    public static final int DELAY_OVER = 3;
    private static final int FINISHED = 4;

    /**
     * Nothing here leaves NOT_STARTED; another caller must set DELAY_RUNNING and start SplashDelayTask.
     */
    public int loadState = NOT_STARTED;

    public class SplashDelayTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... ignored) {
            try {
                // An interrupt ends the wait early and still continues to the state check.
                Thread.sleep(2000);
            } catch (InterruptedException exception) {
                exception.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void unused) {
            // Only advances when the delay was running, so a result arriving in another state is
            // dropped.
            if (loadState == DELAY_RUNNING) {
                loadState = DELAY_OVER;
                syncWithActivity(TimedSplashFragment.this.getActivity());
            }
        }
    }

    public final void syncWithActivity(Activity activity) {
        if (!this.isAdded()) return;

        if (activity instanceof SplashListener) {
            SplashListener listener = (SplashListener) activity;

            switch (this.loadState) {
                case FINISHED:
                    break;

                // Moves to FINISHED before calling out, so onSplashFinished fires once even if
                // sync runs again.
                case DELAY_OVER:
                    this.loadState = FINISHED;
                    listener.onSplashFinished();
                    break;
            }
        }
    }

    /**
     * If DELAY_OVER was reached while no activity was attached, the signal is delivered here on
     * reattach.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.syncWithActivity(this.getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        this.syncWithActivity(this.getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
    }
}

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

    // SLATE2 -> the delay is running, SLATE3 -> ready to signal the activity
    private static final int SLATE1 = 1;
    private static final int SLATE2 = 2;
    private static final int SLATE3 = 3;
    private static final int FINISHED = 4;

    /**
     * Nothing here leaves SLATE1; another caller must set SLATE2 and start SplashDelayTask.
     */
    public int loadState = SLATE1;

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
            if (loadState == SLATE2) {
                loadState = SLATE3;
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
                case SLATE3:
                    this.loadState = FINISHED;
                    listener.onSplashFinished();
                    break;
            }
        }
    }

    /**
     * If SLATE3 was reached while no activity was attached, the signal is delivered here on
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

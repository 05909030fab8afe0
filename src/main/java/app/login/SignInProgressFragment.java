package app.login;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.network.LoginListener;

/**
 * Retained fragment that relays the login progress to its activity.
 *
 * The activity must implement SignInProgressListener to receive the <i>setFormEnabled</i>
 * and login callbacks.
 */
public class SignInProgressFragment extends Fragment implements LoginListener {

    /**
     * Starts at 1; the switch acts on this value less 1, not the raw number.
     */
    public int loginState = 1;

    public interface SignInProgressListener {
        void setFormEnabled(boolean enabled);
        void showLoginError(String message);
        void loginWithCredentials(boolean isBypass,
                                  String accessToken,
                                  String userIdentifier,
                                  String directive);
    }

    // Config
    public boolean loginAccepted = false;
    public boolean isBypass = false;
    public String accessToken = null;
    public String userIdentifier = null;
    public String errorMessage = null;

    /**
     * Does nothing while not attached; otherwise replays the current state to the activity, so a
     * recreated activity still gets it.
     */
    public final void syncWithActivity(Activity activity) {
        if (!this.isAdded()) return;

        if (activity instanceof SignInProgressListener) {
            SignInProgressListener listener = (SignInProgressListener) activity;

            // Index of the current login state
            switch (this.loginState - 1) {
                case 0:
                    listener.setFormEnabled(true);
                    break;

                case 1:
                    listener.setFormEnabled(false);
                    break;

                // After a login request is delivered the state returns to 1, so it fires once and
                // is not repeated on the next sync.
                case 2:
                    // With loginAccepted set this stores the login, otherwise it shows the error;
                    // the null argument is the directive.
                    if (loginAccepted)
                        listener.loginWithCredentials(this.isBypass, this.accessToken, this.userIdentifier, null);
                    else
                        listener.showLoginError(this.errorMessage);
                    this.loginState = 1;
                    break;
            }
        }
    }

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
        // Keeps the fragment and its state across activity recreation.
        this.setRetainInstance(true);
    }
}

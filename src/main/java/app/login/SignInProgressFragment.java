package app.login;

import a.f.a.g;
import a.l.b.m;

import android.app.Activity;
import android.os.Bundle;

import app.network.LoginListener;

/**
 * Retained fragment that relays the login progress to its activity.
 *
 * The activity must implement SignInProgressListener to receive the <i>showProgress</i>
 * and login callbacks.
 */
public class SignInProgressFragment extends m implements LoginListener {

    /**
     * Starts at 1; the switch acts on g.a of this value, not the raw number.
     */
    public int loginState = 1;

    public interface SignInProgressListener {
        void showProgress(boolean show);
        void loginWithToken(String token);
        void loginWithCredentials(boolean encryptPassword,
                                  String accountName,
                                  String password,
                                  String serverHost);
    }

    // Config
    public boolean hasToken = false;
    public boolean keepSignedIn = false;
    public String userName = null;
    public String userIdentifier = null;
    public String token = null;

    /**
     * Does nothing while not attached; otherwise replays the current state to the activity, so a
     * recreated activity still gets it.
     */
    public final void syncWithActivity(Activity activity) {
        if (!this.J()) return;

        if (activity instanceof SignInProgressListener) {
            SignInProgressListener listener = (SignInProgressListener) activity;

            // Index of the current login state
            switch (g.a(this.loginState)) {
                case 0:
                    listener.showProgress(true);
                    break;

                case 1:
                    listener.showProgress(false);
                    break;

                // After a login request is delivered the state returns to 1, so it fires once and
                // is not repeated on the next sync.
                case 2:
                    // With hasToken set this sends the credentials path, otherwise the token path;
                    // the null argument is the server host.
                    if (hasToken)
                        listener.loginWithCredentials(this.keepSignedIn, this.userName, this.userIdentifier, null);
                    else
                        listener.loginWithToken(this.token);
                    this.loginState = 1;
                    break;
            }
        }
    }

    @Override
    public void K(Bundle savedInstanceState) {
        this.F = true;
        this.syncWithActivity(this.i());
    }

    @Override
    public void g0() {
        this.F = true;
        this.syncWithActivity(this.i());
    }

    @Override
    public void Q(Bundle savedInstanceState) {
        super.Q(savedInstanceState);
        // Keeps the fragment and its state across activity recreation.
        this.A0(true);
    }
}

/*
 * Checks the sign-in form, picks the service endpoint, and hands the entered email and password to
 * the host activity through SignInListener. It also opens the registration and password reset
 * screens when their resource flags allow, and disables the form while they are open. On return it
 * either passes a registration token to the host or enables the form again.
 */
package app.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import app.network.Credentials;
import app.network.prefs.SyncSettings;

import uk.co.dalnotra.reader.ui.fenmezo.ForgotPasswordActivity;
import uk.co.dalnotra.reader.ui.fenmezo.RegisterActivity;
import uk.nimbl.eesforschools.R;

/**
 * Gather sign in credential details from the user.
 */
public class SignInFragment extends LoginFormFragment {
    public static final int NONE = 0;

    public interface SignInListener {
        void onCredentialsSubmitted(Credentials credentials);
        void onTokenReceived(String token, String user, String action);
    }

    // UI references.
    public EditText emailField;
    public Button registerButton;
    public Button forgotButton;

    /*
     * SignInFragment API
     */
    @Override
    public void submit() {
        Activity activity = this.getActivity();

        // Clears old errors first so only problems found in this attempt are shown.
        emailField.setError(null);
        passwordField.setError(null);

        String email = this.emailField.getText().toString();
        String password = this.passwordField.getText().toString();

        boolean cancel = false;

        View focusView = null;
        // Password is checked before email, so when both fail focusView ends on the email field; a
        // one-character password such as x gets the invalid password error.
        if (TextUtils.isEmpty(password)) {
            this.passwordField.setError(activity.getString(R.string.error_field_required));
            focusView = this.passwordField;
            cancel = true;
        } else if (password.length() < 2) {
            this.passwordField.setError(activity.getString(R.string.error_invalid_password));
            focusView = this.passwordField;
            cancel = true;
        }

        if (TextUtils.isEmpty(email)) {
            this.emailField.setError(activity.getString(R.string.error_field_required));
            focusView = this.emailField;
            cancel = true;
        }

        boolean overridePre = false;
        // An email ending in the pre domain selects the alternate endpoint; any other email passes
        // null instead.
        if (email.matches(".*@pre\\.reader\\.example"))
            overridePre = true;

        Credentials credentials = null;
        if (cancel) {
            focusView.requestFocus();
        } else {
            SyncSettings.setMobapiEndpoint(activity,
                overridePre ? "https://pre.reader.example/sp/mobapi/" : null);

            credentials = new Credentials();
            credentials.email = email;
            credentials.password = password;
        }

        if (credentials == null)
            return;

        // Hide keyboard
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard through whichever field holds focus; if neither does, the keyboard is
        // left as it is.
        if (emailField.hasFocus()) {
            imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
        }
        if (passwordField.hasFocus()) {
            imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        }

        // Inform containing listener
        FragmentActivity host = getActivity();
        if (host instanceof SignInListener) {
            ((SignInListener) host).onCredentialsSubmitted(credentials);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.login_ui_xp_fragment;
    }

    @Override
    public void setFormEnabled(boolean enabled) {
        // Enables or disables every input and button together while another screen or a login is
        // in progress; all fields must already be set, so this can run only after onCreateView.
        this.emailField.setEnabled(enabled);
        this.passwordField.setEnabled(enabled);
        this.signInButton.setEnabled(enabled);
        this.registerButton.setEnabled(enabled);
        this.forgotButton.setEnabled(enabled);
        // privacyButton is always set by the superclass even when hidden, so this is never null;
        // registerButton and forgotButton are set in onCreateView.
        this.privacyButton.setEnabled(enabled);
    }

    /*
     * Fragment API
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FragmentActivity host = getActivity();
        // A result can arrive while the fragment has no activity; then nothing changes, including
        // the form state.
        if (host == null)
            return;

        boolean receivedLogin = false;
        // Only the registration result carries a login token
        if (requestCode == 201 && resultCode == Activity.RESULT_OK && data != null) {
            String token = data.getStringExtra("uk.co.dalnotra.reader.token");
            String user = data.getStringExtra("uk.co.dalnotra.reader.user_identifier");
            String action = data.getStringExtra("uk.co.dalnotra.reader.action");

            // Both token and user must be present; the action extra may be null and is passed on
            // as it is.
            if (token != null && user != null) {
                if (host instanceof SignInListener) {
                    ((SignInListener) host).onTokenReceived(token, user, action);
                    receivedLogin = true;
                }
            }
        }

        // The form stays disabled only after a token reached the host; every other result,
        // including a return from password reset, enables it again.
        this.setFormEnabled(!receivedLogin);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        this.registerButton = view.findViewById(R.id.register_button);
        // Registration is offered unless hide_self_registration is set; the button is still looked
        // up so setFormEnabled can use it.
        if (!getResources().getBoolean(R.bool.hide_self_registration)) {
            this.registerButton.setVisibility(View.VISIBLE);
            this.registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disables the form before leaving; onActivityResult enables it again when the
                    // screen returns.
                    setFormEnabled(false);

                    Activity activity = SignInFragment.this.getActivity();
                    if (activity != null) {
                        // Passes null as the endpoint before registration opens, the same value
                        // submit uses for an email outside the pre domain.
                        SyncSettings.setMobapiEndpoint(activity, null);
                        Intent registration = new Intent(activity.getApplicationContext(),
                            RegisterActivity.class);
                        SignInFragment.this.startActivityForResult(registration, 201);
                    }
                }
            });
        }

        this.emailField = view.findViewById(R.id.email);
        // The hint mentions user names only when advertise_xp_user_names is set.
        this.emailField.setHint(getResources().getBoolean(R.bool.advertise_xp_user_names)
            ? R.string.prompt_xp_login_name_with_user_names
            : R.string.prompt_xp_login_name);

        this.forgotButton = view.findViewById(R.id.forgot_button);
        // Password reset works like registration but uses request code 202, whose result only
        // enables the form again.
        if (getResources().getBoolean(R.bool.allow_password_reset)) {
            this.forgotButton.setVisibility(View.VISIBLE);
            this.forgotButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setFormEnabled(false);

                    Activity activity = SignInFragment.this.getActivity();
                    if (activity != null) {
                        SyncSettings.setMobapiEndpoint(activity, null);
                        Intent passwordReset = new Intent(activity.getApplicationContext(),
                            ForgotPasswordActivity.class);
                        SignInFragment.this.startActivityForResult(passwordReset, 202);
                    }
                }
            });
        }

        return view;
    }
}

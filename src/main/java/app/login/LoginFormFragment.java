/*
 * Provides the shared sign-in form for subclasses. onCreateView inflates the subclass layout and
 * routes both the password keyboard action and the sign-in button to submit. It shows the privacy
 * link when the resource flag allows, and on the first layout it stacks the footer links
 * vertically if they are wider than the frame. Subclasses supply getLayoutId, submit and
 * setFormEnabled.
 */
package app.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import uk.nimbl.eesforschools.R;

public abstract class LoginFormFragment extends Fragment {
    public static final int NONE = 0;

    // UI references.
    public EditText passwordField;
    public Button signInButton;
    public Button privacyButton;

    public abstract int getLayoutId();

    public abstract void setFormEnabled(boolean enabled);

    public abstract void submit();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        passwordField = view.findViewById(R.id.password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Covers the custom login action, the Done action and IME_NULL, which is the id
                // sent for a hardware Enter key; other actions return false and keep their default
                // handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }
                return false;
            }
        });

        signInButton = view.findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        privacyButton = view.findViewById(R.id.privacy_button);
        // When the flag is false the button keeps its layout visibility and gets no click
        // listener.
        if (getResources().getBoolean(R.bool.show_login_privacy_policy_link)) {
            privacyButton.setVisibility(View.VISIBLE);
            privacyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String privacyPolicyUrl = getString(R.string.privacy_policy_url);
                    if (privacyPolicyUrl != null) {
                        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyPolicyUrl));
                        startActivity(viewIntent);
                    }
                }
            });
        }

        final LinearLayout footerLinks = view.findViewById(R.id.login_footer_links);
        final View fragmentFrame = view.findViewById(R.id.login_fragment_frame);
        footerLinks.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the check runs on the first layout pass only; otherwise the
                // orientation and padding changes would trigger it again on later layouts.
                footerLinks.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (footerLinks.getMeasuredWidth() > fragmentFrame.getMeasuredWidth()) {
                    footerLinks.setOrientation(LinearLayout.VERTICAL);

                    if (footerLinks.getChildCount() > 0) {
                        View firstElement = footerLinks.getChildAt(0);
                        // Uses the first link's height as both the right and the bottom padding,
                        // so a 48 pixel tall link gives 48 pixels on each of those sides.
                        int margin = firstElement.getHeight();
                        footerLinks.setPadding(0, 0, margin, margin);
                    }
                }
            }
        });

        return view;
    }
}

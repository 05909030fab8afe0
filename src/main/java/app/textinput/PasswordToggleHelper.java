/*
 * Drives a TextInputLayout end icon that shows or hides a password field's text. The field counts
 * as masked whenever its transformation method is a PasswordTransformationMethod, and the
 * checkable end icon is set checked when the text is visible. initialize sets the eye icon and its
 * click handler, and registers two layout listeners. One listener syncs the icon and installs a
 * text watcher when an EditText is attached. The other re-masks the field and removes that watcher
 * when the layout switches to a different end icon. textInputLayout, endIconView and context are
 * inherited from EndIconDelegate.
 */
package app.textinput;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.textfield.TextInputLayout;

import uk.nimbl.eesforschools.R;

public class PasswordToggleHelper extends EndIconDelegate {

    public PasswordToggleHelper(TextInputLayout textInputLayout) {
        super(textInputLayout);
    }

    /**
     * A layout without an EditText counts as unmasked, so the icon would show as checked.
     */
    public static boolean isPasswordMasked(PasswordToggleHelper holder) {
        EditText editText = holder.textInputLayout.getEditText();
        return editText != null && editText.getTransformationMethod() instanceof PasswordTransformationMethod;
    }

    public final TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Refreshes the icon's checked state before each edit, so a transformation changed by
            // other code shows up once the user types.
            endIconView.setChecked(!isPasswordMasked(PasswordToggleHelper.this));
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

        @Override
        public void afterTextChanged(Editable editable) {}
    };

    public final TextInputLayout.OnEditTextAttachedListener attachListener = new TextInputLayout.OnEditTextAttachedListener() {
        @Override
        public void onEditTextAttached(TextInputLayout inputLayout) {
            EditText editText = inputLayout.getEditText();

            inputLayout.setEndIconVisible(true);
            inputLayout.setEndIconCheckable(true);
            endIconView.setChecked(!isPasswordMasked(PasswordToggleHelper.this));

            // Removing before adding keeps the watcher from being registered twice when the same
            // EditText is attached again.
            editText.removeTextChangedListener(passwordWatcher);
            editText.addTextChangedListener(passwordWatcher);
        }
    };

    public final TextInputLayout.OnEndIconChangedListener endIconChangeListener = new TextInputLayout.OnEndIconChangedListener() {
        @Override
        public void onEndIconChanged(TextInputLayout inputLayout, int previousIcon) {
            final EditText editText = inputLayout.getEditText();
            if (editText != null) {
                // Leaving the password toggle masks the field again. The watcher removal is
                // posted, so it runs after this callback returns.
                if (previousIcon == TextInputLayout.END_ICON_PASSWORD_TOGGLE) {
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    editText.post(new Runnable() {
                        @Override
                        public void run() {
                            editText.removeTextChangedListener(passwordWatcher);
                        }
                    });
                }
            }
        }
    };

    @Override
    public void initialize() {
        textInputLayout.setEndIconDrawable(AppCompatResources.getDrawable(context, R.drawable.design_password_eye));
        textInputLayout.setEndIconContentDescription(
                textInputLayout.getResources().getText(R.string.password_toggle_content_description));
        textInputLayout.setEndIconOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText editText = textInputLayout.getEditText();
                        if (editText == null) {
                            return;
                        }

                        // Save the current cursor position
                        int selection = editText.getSelectionEnd();

                        // Toggle the visibility
                        editText.setTransformationMethod(
                                isPasswordMasked(PasswordToggleHelper.this)
                                        ? null
                                        : PasswordTransformationMethod.getInstance());

                        // And restore the cursor position
                        if (selection >= 0) {
                            // getSelectionEnd returns -1 when the text has no cursor, so nothing
                            // is restored then.
                            editText.setSelection(selection);
                        }

                        // Checked means visible: after unmasking the icon is checked, and after
                        // masking it is not.
                        endIconView.setChecked(!isPasswordMasked(PasswordToggleHelper.this));
                    }
                });
        // The attach listener covers an EditText added later, and the code below covers one that
        // is already present.
        textInputLayout.addOnEditTextAttachedListener(attachListener);
        textInputLayout.addOnEndIconChangedListener(endIconChangeListener);
        EditText editText = textInputLayout.getEditText();
        // Password input types start out masked
        boolean enabled = false;
        if (editText != null) {
            int inputtype = editText.getInputType();
            enabled = inputtype == InputType.TYPE_NUMBER_VARIATION_PASSWORD
                    || inputtype == InputType.TYPE_TEXT_VARIATION_PASSWORD
                    || inputtype == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    || inputtype == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
        }
        if (enabled) {
            // editText is non-null here, because enabled can only become true inside the null
            // check above.
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }
}

package app.textinput;

import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import app.textinput.m;

import com.google.android.material.textfield.TextInputLayout;

import uk.nimbl.eesforschools.R;

/**
 * End-icon mode that toggles password masking. A checked icon means the text is visible.
 */
public class PasswordToggleHelper extends m {

    public PasswordToggleHelper(TextInputLayout until) {
        super(until);
    }

    /**
     * A missing EditText counts as not masked.
     */
    public static boolean isPasswordMasked(PasswordToggleHelper holder) {
        EditText editText = holder.a_4.getEditText();
        return editText != null && editText.getTransformationMethod() instanceof PasswordTransformationMethod;
    }

    public final TextWatcher passwordWatcher = new b.c.a.a.r.j() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Re-syncs the icon's checked state before each edit, in case the transformation
            // method was changed elsewhere.
            c.setChecked(!isPasswordMasked(PasswordToggleHelper.this));
        }
    };

    public final TextInputLayout.f attachListener = new TextInputLayout.f() {
        @Override
        public void a(TextInputLayout inputLayout) {
            EditText editText = inputLayout.getEditText();

            inputLayout.setEndIconVisible(true);
            inputLayout.setEndIconCheckable(true);
            c.setChecked(!isPasswordMasked(PasswordToggleHelper.this));

            // Removing the watcher before adding it keeps repeated attach calls from registering
            // it twice.
            editText.removeTextChangedListener(passwordWatcher);
            editText.addTextChangedListener(passwordWatcher);
        }
    };

    public final TextInputLayout.g endIconChangeListener = new TextInputLayout.g() {
        @Override
        public void a(TextInputLayout inputLayout, int previousIcon) {
            final EditText editText = inputLayout.getEditText();
            if (editText != null) {
                // When the previous icon is 1, the field is masked again. The watcher removal is
                // posted, so it runs after this callback returns.
                if (previousIcon == 1) {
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
    public void a() {
        a_4.setEndIconDrawable(a.b.d.a.a_2.b(b_4, R.drawable.design_password_eye));
        a_4.setEndIconContentDescription(
                a_4.getResources().getText(R.string.password_toggle_content_description));
        a_4.setEndIconOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText editText = a_4.getEditText();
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
                            editText.setSelection(selection);
                        }

                        a_4.o();
                    }
                });
        a_4.a(attachListener);
        a_4.j0.add(endIconChangeListener);
        EditText editText = a_4.getEditText();
        // Password input types start out masked
        boolean enabled = false;
        if (editText != null) {
            int inputtype = editText.getInputType();
            // Matching is by exact equality. An input type with any extra bits set does not match
            // and stays unmasked.
            enabled = inputtype == 16
                    || inputtype == 128
                    || inputtype == 144
                    || inputtype == 224;
        }
        if (enabled) {
            // editText is non-null here, because enabled can only be true when it was found.
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }
}

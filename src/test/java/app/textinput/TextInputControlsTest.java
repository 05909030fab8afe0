/*
 * Robolectric tests of two text input widgets, each placed in a TextInputLayout that becomes the
 * content of a bare AppCompatActivity. One test drives PasswordToggleHelper's end icon, which
 * masks and unmasks a password field and tracks the mask in its checked state. The other drives
 * TextInputAutoComplete, which shows its own popup while touch exploration is on; choosing an item
 * fills the field and closes the popup.
 */
package app.textinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.view.accessibility.AccessibilityManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.nimbl.eesforschools.R;

@RunWith(RobolectricTestRunner.class)
public class TextInputControlsTest {
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(AppCompatActivity.class);
    }

    /**
     * Setting the layout as content attaches the field, so its end icon can be found and clicked
     * and the popup can show.
     */
    private TextInputLayout layoutWith(EditText field) {
        TextInputLayout layout = new TextInputLayout(activity);
        layout.addView(field);
        activity.setContentView(layout);
        return layout;
    }

    private TextInputAutoComplete autoComplete() {
        TextInputAutoComplete field = new TextInputAutoComplete(activity, null);
        // Two items: index 0 is "Alpha" and index 1 is "Beta".
        field.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"Alpha", "Beta"}));
        layoutWith(field);
        return field;
    }

    @Test
    public void passwordEndIconMasksAndUnmasks() {
        EditText field = new EditText(activity);
        field.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        TextInputLayout layout = layoutWith(field);
        PasswordToggleHelper helper = new PasswordToggleHelper(layout);
        // The helper starts with the password masked and its end icon visible.
        helper.initialize();
        assertTrue(PasswordToggleHelper.isPasswordMasked(helper));
        assertTrue(layout.isEndIconVisible());

        // Each click flips the mask. The icon is checked while the text is shown, and unchecked
        // again after the second click.
        layout.findViewById(R.id.text_input_end_icon).performClick();
        assertFalse(PasswordToggleHelper.isPasswordMasked(helper));
        assertTrue(helper.endIconView.isChecked());

        layout.findViewById(R.id.text_input_end_icon).performClick();
        assertTrue(PasswordToggleHelper.isPasswordMasked(helper));
        assertFalse(helper.endIconView.isChecked());
    }

    @Test
    public void touchExplorationUsesOwnPopupAndItsItemFillsTheField() {
        // Touch exploration is turned on before the field is built and its dropdown shown.
        shadowOf(activity.getSystemService(AccessibilityManager.class)).setTouchExplorationEnabled(true);
        TextInputAutoComplete field = autoComplete();
        field.showDropDown();
        assertTrue(field.popup.isShowing());

        // Clicking index 1 writes "Beta" into the field and closes the popup.
        field.popup.performItemClick(1);
        assertEquals("Beta", field.getText().toString());
        assertFalse(field.popup.isShowing());
    }
}

/*
 * Autocomplete text field meant to sit inside a TextInputLayout, styled through a Material theme
 * overlay and the MaterialAutoCompleteTextView attributes. It keeps a second ListPopupWindow fed
 * with the same adapter, and shows it instead of the normal dropdown while touch exploration is
 * on. Hint lookups defer to the nearest TextInputLayout ancestor. When the width is limited with
 * AT_MOST, the field widens to fit its widest nearby dropdown item plus popup padding and the
 * layout's end icon. findTextInputLayout, which walks the parent chain, is shared by the attach,
 * hint and measure code.
 */
package app.textinput;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Filterable;
import android.widget.ListAdapter;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.ListPopupWindow;

import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import java.util.Locale;

import uk.nimbl.eesforschools.R;

public class TextInputAutoComplete extends AppCompatAutoCompleteTextView {
    /**
     * Separate modal popup anchored to this view, whose item clicks go to a
     * DropDownItemClickListener. It is shown only from showDropDown under touch exploration.
     */
    public final ListPopupWindow popup;
    /**
     * Reused rect for the popup background's padding, so measuring allocates no new Rect.
     */
    public final Rect dropDownPadding = new Rect();
    public final AccessibilityManager accessibilityManager;

    @Override
    public void showDropDown() {
        // If the accessibility service lookup returned null, the built-in dropdown is always used.
        if (accessibilityManager != null && accessibilityManager.isTouchExplorationEnabled()) {
            popup.show();
        } else {
            super.showDropDown();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        TextInputLayout parent = findTextInputLayout();
        // Applies only inside a layout with its hint enabled, when the field has no hint of its own and the
        // manufacturer lowercases to "meizu". In that case the hint is set to an empty string.
        if (parent != null && parent.isHintEnabled() && super.getHint() == null &&
                android.os.Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).equals("meizu")) {
            setHint("");
        }
    }

    @Override
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        super.setAdapter(adapter);
        // The popup takes getAdapter() after super has stored the adapter, so both lists show the
        // same items.
        popup.setAdapter(getAdapter());
    }

    @Override
    public CharSequence getHint() {
        TextInputLayout inputLayout = findTextInputLayout();
        // While the layout's hint is enabled, the layout's hint replaces the field's own hint.
        if (inputLayout != null && inputLayout.isHintEnabled()) {
            return inputLayout.getHint();
        }
        return super.getHint();
    }

    public TextInputAutoComplete(Context context, AttributeSet attrs) {
        // The theme overlay wraps the context before super runs, so getContext() below returns the
        // themed context used for the attributes and the popup.
        super(MaterialThemeOverlay.wrap(context, attrs, R.attr.autoCompleteTextViewStyle, 0), attrs, R.attr.autoCompleteTextViewStyle);

        Context themedContext = getContext();
        TypedArray attributes = ThemeEnforcement.obtainStyledAttributes(themedContext, attrs, R.styleable.MaterialAutoCompleteTextView, R.attr.autoCompleteTextViewStyle,
                R.style.Widget_AppCompat_AutoCompleteTextView);
        if (attributes.hasValue(R.styleable.MaterialAutoCompleteTextView_android_inputType)) {
            // An explicit inputType of none drops the key listener, so the keyboard cannot edit
            // the field.
            if (attributes.getInt(R.styleable.MaterialAutoCompleteTextView_android_inputType, InputType.TYPE_NULL) == InputType.TYPE_NULL) {
                setKeyListener(null);
            }
        }

        accessibilityManager = (AccessibilityManager) themedContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        popup = new ListPopupWindow(themedContext, null, R.attr.listPopupWindowStyle, 0);
        popup.setModal(true);
        popup.setAnchorView(this);
        popup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
        popup.setAdapter(getAdapter());

        popup.setOnItemClickListener(new DropDownItemClickListener(this));
        attributes.recycle();
    }

    /**
     * Returns the first TextInputLayout among all ancestors, not only the direct parent. It
     * returns null when there is none or the view has no parent.
     */
    public final TextInputLayout findTextInputLayout() {
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof TextInputLayout) {
                return (TextInputLayout) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only an AT_MOST width, such as wrap_content under a limit, is adjusted. EXACTLY and
        // UNSPECIFIED keep the width that super measured.
        if (View.MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            int maxWidth = 0;
            View view = null;
            int itemType = 0;

            final int originalWidth = getMeasuredWidth();

            final ListAdapter adapter = getAdapter();
            final TextInputLayout parent = findTextInputLayout();
            if (adapter != null && parent != null) {
                // Items are measured with UNSPECIFIED so each reports its natural width, and the
                // current size is only a hint.
                int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.UNSPECIFIED);
                int heightSpec  = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.UNSPECIFIED);
                final int SCAN_RANGE = 15;
                // The scan covers up to 15 items and ends at or after the selection. With 40 items
                // and selection 30, rangeEnd is 40 and rangeStart 25, so items 25 to 39 are
                // measured. With the popup hidden, or no selection, items 0 to 14 are used.
                int selectedIndex = Math.max(0, popup.isShowing() ? popup.getListView().getSelectedItemPosition() : -1);
                int rangeEnd = Math.min(adapter.getCount(), selectedIndex + SCAN_RANGE);
                int rangeStart = Math.max(0, rangeEnd - SCAN_RANGE);
                for (int i = rangeStart; i < rangeEnd; i++) {
                    final int positionType = adapter.getItemViewType(i);
                    // A view is reused only between items of the same view type. A type change
                    // drops it so that getView creates a fresh one.
                    if (positionType != itemType) {
                        itemType = positionType;
                        view = null;
                    }
                    view = adapter.getView(i, view, parent);
                    if (view.getLayoutParams() == null) {
                        // Views without layout params are measured as wrap-content
                        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    view.measure(widthSpec, heightSpec);
                    int elementWidth = view.getMeasuredWidth();
                    maxWidth = Math.max(maxWidth, elementWidth);
                }
                Drawable dropDownBackground = popup.getBackground();
                if (dropDownBackground != null) {
                    dropDownBackground.getPadding(dropDownPadding);
                    maxWidth += dropDownPadding.left + dropDownPadding.right;
                }
                // The width of the layout's end icon view is added on top of the widest item and
                // the popup padding.
                maxWidth += parent.findViewById(R.id.text_input_end_icon).getMeasuredWidth();
            }

            // The result is never narrower than super measured and never wider than the limit.
            // With originalWidth 200, maxWidth 320 and a limit of 300, the result is 300.
            int preferredWidth = Math.max(originalWidth, maxWidth);
            int maxAvailable = View.MeasureSpec.getSize(widthMeasureSpec);

            int adjustedWidth = Math.min(preferredWidth, maxAvailable);
            setMeasuredDimension(adjustedWidth, getMeasuredHeight());
        }
    }


    public static void applySelectedItem(TextInputAutoComplete auto, Object selected) {
        // convertSelectionToString turns the item into text the way the adapter's filter defines.
        // Passing false skips filtering, so setting the text does not refilter the list and pop it
        // up again.
        auto.setText(auto.convertSelectionToString(selected), false);
    }
}

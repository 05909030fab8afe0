/*
 * Handles a click on an item in a TextInputAutoComplete's popup list. It writes the chosen item
 * into the field, forwards the click to the field's own item listener if one is set, and then
 * closes the popup.
 */
package app.textinput;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.ListPopupWindow;

/**
 * Item clicks of the field's own popup: the item goes into the field, the field's listener hears
 * of it, and the popup closes.
 */
public class DropDownItemClickListener implements AdapterView.OnItemClickListener {
    public final TextInputAutoComplete field;

    public DropDownItemClickListener(TextInputAutoComplete field) {
        this.field = field;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View selectedView, int position, long id) {
        ListPopupWindow popup = field.popup;
        // With a negative position there is no adapter row to read, so the item is taken from the
        // popup's current selection instead.
        Object selectedItem = position < 0 ? popup.getSelectedItem() : field.getAdapter().getItem(position);
        TextInputAutoComplete.applySelectedItem(field, selectedItem);
        AdapterView.OnItemClickListener listener = field.getOnItemClickListener();
        if (listener != null) {
            // When the click came without a view or with a negative position, the popup's selected
            // view, position and id are passed to the listener in their place.
            if (selectedView == null || position < 0) {
                selectedView = popup.getSelectedView();
                position = popup.getSelectedItemPosition();
                id = popup.getSelectedItemId();
            }
            listener.onItemClick(popup.getListView(), selectedView, position, id);
        }
        // The popup is dismissed last, so the listener runs while the popup is still showing.
        popup.dismiss();
    }
}

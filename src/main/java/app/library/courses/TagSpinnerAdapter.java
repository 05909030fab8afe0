package app.library.courses;

import android.content.Context;
import android.widget.ArrayAdapter;

import app.data.publication.TagStore;

/**
 * The tag filter's spinner items: each tag shows its label.
 */
public class TagSpinnerAdapter extends ArrayAdapter<TagStore.Tag> {

    public TagSpinnerAdapter(Context context) {
        // ArrayAdapter shows each item's toString(), so Tag.toString() is what supplies the label.
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}

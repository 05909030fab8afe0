/*
 * Removes every publication whose code appears in the extra bundle's "pubcodes" list once the user
 * confirms the dialog.
 */
package app.library.courses;

import android.app.Activity;
import android.os.Bundle;

import app.download.PublicationRemover;
import app.reader.views.BaseDialogFragment;

import java.util.List;

/**
 * DialogFragment that confirms removal of multiple publications using their pub code
 */
public class DeleteDialogFragment extends BaseDialogFragment {

    @Override
    public void onDialogConfirmed(Activity activity) {
        Bundle extraBundle = getExtraBundle();
        List<String> pubcodes = extraBundle.getStringArrayList("pubcodes");
        for (String pubcode : pubcodes) {
            // Removals run one by one in list order, and the false flag is passed unchanged for
            // each code.
            PublicationRemover.removePublication(pubcode, false);
        }
    }
}

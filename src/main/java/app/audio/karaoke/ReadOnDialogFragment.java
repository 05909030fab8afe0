/*
 * Shows an alert dialog built from the read-on layout, with the now-read-on title and an OK
 * button. The button has no listener, so pressing it just closes the dialog. The dialog is built
 * in onCreateDialog so that DialogFragment owns its lifecycle.
 */
package app.audio.karaoke;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;

import uk.nimbl.eesforschools.R;

public class ReadOnDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setView(inflater.inflate(R.layout.blob_karaoke_read_on_fragment, null))
                .setTitle(R.string.now_read_on)
                .setPositiveButton(R.string.dialog_ok, null);
        return builder.create();
    }
}

/*
 * Asks the user to confirm a reset of app data, and offers to delete or to keep publications. Each
 * choice runs the reset and then refreshes the app locator for the still-attached activity. Cancel
 * only closes the dialog.
 */
package app.reader.views;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.content.AppLocator;
import app.content.AppReset;

import uk.nimbl.eesforschools.R;

public class ResetDialogFragment
        extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.BearResetDialogTheme);
        builder.setTitle(R.string.menu_reset);
        builder.setMessage(R.string.confirm_reset_message_tracked_recording_enabled);

        builder.setPositiveButton(R.string.confirm_reset_delete_publications_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                FragmentActivity activity = getActivity();
                // If the fragment has already detached, neither the reset nor the refresh runs.
                if (activity != null) {
                    // The delete button passes false and the keep button below passes true. The
                    // refresh comes after the reset so that it sees the reset data.
                    AppReset.resetAppData(activity, false);
                    AppLocator.refresh(activity);
                }
            }
        });

        DialogInterface.OnClickListener keepListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    AppReset.resetAppData(activity, true);
                    AppLocator.refresh(activity);
                }
            }
        };
        // The neutral button's label is read from the builder's context.
        builder.setNeutralButton(builder.getContext().getText(R.string.confirm_reset_keep_publications_button), keepListener);
        builder.setNegativeButton(R.string.dialog_cancel, null);

        return builder.create();
    }
}

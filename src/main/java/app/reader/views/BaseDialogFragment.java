/*
 * Builds a shared OK/Cancel alert dialog from the fragment's argument bundle, and subclasses
 * supply only the confirm action and, optionally, an icon. The arguments must be set before the
 * dialog is created, because every key is read from them. Title, message, icon and the positive
 * label are each optional.
 */
package app.reader.views;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import uk.nimbl.eesforschools.R;

public abstract class BaseDialogFragment
        extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        if (args.containsKey("title"))
            alertBuilder.setTitle(args.getInt("title"));

        // A message string resource wins over a literal "message-str" text when both are present.
        if (args.containsKey("message"))
            alertBuilder.setMessage(args.getInt("message"));
        else if (args.containsKey("message-str"))
            alertBuilder.setMessage(args.getString("message-str"));

        if (args.containsKey("icon"))
            alertBuilder.setIcon(args.getInt("icon"));
        else {
            Drawable icon = getIconDrawable();
            if (icon != null)
                alertBuilder.setIcon(icon);
        }

        // Without an "action" resource the positive button falls back to the standard OK label.
        int okKey = args.containsKey("action") ? args.getInt("action") : R.string.dialog_ok;

        alertBuilder.setPositiveButton(okKey, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                FragmentActivity activity = getActivity();
                // If the fragment is already detached when OK is tapped, the callback is skipped.
                if (activity != null) {
                    BaseDialogFragment.this.onDialogConfirmed(activity);
                }
            }
        });
        // A null listener means Cancel only dismisses the dialog.
        alertBuilder.setNegativeButton(R.string.dialog_cancel, null);
        return alertBuilder.create();
    }

    public Bundle getExtraBundle() {
        return getArguments().getBundle("extra");
    }

    public Drawable getIconDrawable() {
        return null;
    }

    public abstract void onDialogConfirmed(Activity activity);
}

/*
 * Shows a one-button dialog whose title and message are plain strings passed through the argument
 * bundle.
 */
package app.reader.views;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import android.app.Dialog;
import android.os.Bundle;

import uk.nimbl.eesforschools.R;

public class MessageDialogFragment
        extends DialogFragment
{
    public static final int DEFAULT_VALUE = 0;

    public static void show(FragmentActivity activity, String title, String message)
    {
        showMessage(activity.getSupportFragmentManager(), title, message);
    }

    public static void showMessage(FragmentManager fm, String title, String message)
    {
        MessageDialogFragment dialog = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        dialog.setArguments(args);
        // Showing can throw IllegalStateException, for example once the activity has saved its
        // state. It is swallowed, so in that case no dialog appears and the caller is not told.
        try {
            dialog.show(fm, "messagedialog");
        } catch (IllegalStateException e) {}
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle args = getArguments();

        String title = args.getString("title");
        builder.setTitle(title);

        String message = args.getString("message");
        builder.setMessage(message);

        // A null listener makes OK simply dismiss the dialog.
        builder.setPositiveButton(R.string.dialog_ok, null);

        return builder.create();
    }
}

package app.reader.views;

import a.b.c.i;
import a.l.b.c0;
import a.l.b.l;
import a.l.b.p;

import android.app.Dialog;
import android.os.Bundle;

import uk.nimbl.eesforschools.R;

public class MessageDialogFragment
        extends l
{
    public static final int DEFAULT_VALUE = 0;

    /**
     * Title and message are literal strings, not resource ids.
     */
    public static void show(p activity, String title, String message)
    {
        showMessage(activity.E(), title, message);
    }

    public static void showMessage(c0 fm, String title, String message)
    {
        MessageDialogFragment settingsDialog = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        settingsDialog.v0(args);
        try {
            settingsDialog.H0(fm, "messagedialog");
        } catch (IllegalStateException e) {}
    }

    @Override
    public Dialog E0(Bundle savedInstanceState)
    {
        i.a_2 builder = new i.a_2(i());
        Bundle args = h_3;

        String title = args.getString("title");
        // Missing arguments give a null title or message, which leaves that part of the dialog
        // empty.
        builder.a_4.e = title;

        String message = args.getString("message");
        builder.a_4.g = message;

        builder.d(R.string.dialog_ok, null);

        return builder.a();
    }
}

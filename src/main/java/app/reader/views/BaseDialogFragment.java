package app.reader.views;

import a.b.c.i;
import a.l.b.l;
import a.l.b.p;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import uk.nimbl.eesforschools.R;

public abstract class BaseDialogFragment
        extends l
{
    /**
     * Arguments drive the dialog: "title", "message" and "icon" are resource ids, "message-str" is
     * a literal string used only when "message" is absent, and "action" replaces the default OK
     * label.
     */
    @Override
    public Dialog E0(Bundle savedInstanceState)
    {
        Bundle args = h_3;
        i.a_2 alertBuilder = new i.a_2(i());
        if (args.containsKey("title"))
            alertBuilder.e(args.getInt("title"));

        if (args.containsKey("message"))
            alertBuilder.b(args.getInt("message"));
        else if (args.containsKey("message-str"))
            alertBuilder.a_4.g = args.getString("message-str");

        if (args.containsKey("icon"))
            alertBuilder.a_4.c = args.getInt("icon");
        else {
            // Subclasses can supply a drawable icon; it is ignored whenever an "icon" resource id
            // is given.
            Drawable icon = getIconDrawable();
            if (icon != null)
                alertBuilder.a_4.d = icon;
        }

        int okKey = args.containsKey("action") ? args.getInt("action") : R.string.dialog_ok;

        alertBuilder.d(okKey, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                p activity = i();
                // The host may already be gone when the button is pressed, so confirmation is
                // skipped then.
                if (activity != null) {
                    BaseDialogFragment.this.onDialogConfirmed(activity);
                }
            }
        });
        alertBuilder.c(R.string.dialog_cancel, null);
        return alertBuilder.a();
    }

    /**
     * Returns null when no "extra" bundle was put in the arguments.
     */
    public Bundle getExtraBundle() {
        return h_3.getBundle("extra");
    }

    public Drawable getIconDrawable() {
        return null;
    }

    public abstract void onDialogConfirmed(Activity activity);
}

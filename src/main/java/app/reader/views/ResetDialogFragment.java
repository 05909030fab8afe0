package app.reader.views;

import a.b.c.i;
import a.l.b.l;
import a.l.b.p;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertController;

import app.content.AppLocator;
import app.content.AppReset;

import uk.nimbl.eesforschools.R;

public class ResetDialogFragment
        extends l
{
    @Override
    public Dialog E0(Bundle savedInstanceState)
    {
        // The positive button wipes publications; the neutral one keeps them; cancel does nothing.
        i.a_2 builder = new i.a_2(i(), R.style.BearResetDialogTheme);
        builder.e(R.string.menu_reset);
        builder.b(R.string.confirm_reset_message_tracked_recording_enabled);

        builder.d(R.string.confirm_reset_delete_publications_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                p activity = i();
                // Reset runs only if the fragment is still attached to an activity.
                if (activity != null) {
                    AppReset.resetAppData(activity, false);
                    // The locator is refreshed after the reset so later lookups see the cleared
                    // data.
                    AppLocator.refresh(activity);
                }
            }
        });

        DialogInterface.OnClickListener keepListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                p activity = i();
                if (activity != null) {
                    AppReset.resetAppData(activity, true);
                    AppLocator.refresh(activity);
                }
            }
        };
        AlertController.b_2 params = builder.a_4;
        // The neutral button is set through the builder parameters directly, with its label read
        // from the builder's context.
        params.l = params.a.getText(R.string.confirm_reset_keep_publications_button);
        builder.a_4.m = keepListener;
        builder.c(R.string.dialog_cancel, null);

        return builder.a();
    }
}

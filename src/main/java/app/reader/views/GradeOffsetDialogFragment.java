/*
 * Lets the user pick a grade offset on a seek bar and stores it in the "reader" preferences when
 * OK is tapped. The public gradeOffset field carries the pending value from the bar's listener to
 * the OK handler. A stored value that changes also raises the cache-clear flag.
 */
package app.reader.views;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import app.book.SettingsChangeFlag;
import app.network.prefs.SyncSettings;

import uk.nimbl.eesforschools.R;

public class GradeOffsetDialogFragment
        extends DialogFragment
{
    public int gradeOffset;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        int gradeChooserMaxOffset = getResources().getInteger(R.integer.pager_grade_semi_range);

        LayoutInflater factory = getActivity().getLayoutInflater();
        final View layout = factory.inflate(R.layout.app_settings_dialog, null);

        SeekBar gradeBar = layout.findViewById(R.id.grade_chooser_bar);
        // The bar runs from 0 to twice the semi-range. Progress p maps to offset p minus the
        // semi-range, so with a semi-range of 3, progress 1 gives -2 and progress 6 gives +3.
        gradeBar.setMax(gradeChooserMaxOffset * 2);
        gradeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only drags by the user update the offset. The programmatic setProgress below reports
            // fromUser as false, so the value read from settings is kept.
            if (fromUser) {
                gradeOffset = progress - gradeChooserMaxOffset;
            }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        gradeOffset = SyncSettings.getGradeOffset(getActivity());
        // The stored offset is shifted into bar units: an offset of 0 with a semi-range of 3 puts
        // the thumb at 3, the middle.
        gradeBar.setProgress(gradeOffset + gradeChooserMaxOffset);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.settings);
        builder.setView(layout);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Context c = getActivity();
                int offset = gradeOffset;

                int gradeOffsetMaxLimit = c.getResources().getInteger(R.integer.pager_grade_semi_range);
                if (offset < gradeOffsetMaxLimit * -1 || offset > gradeOffsetMaxLimit) {
                    offset = SyncSettings.getFontScaleLevel(c);
                }

                boolean prefChanged = false;
                SharedPreferences prefs = c.getSharedPreferences("reader", Context.MODE_PRIVATE);
                // The new offset is written only when it differs from the clamped stored value, so
                // pressing OK without a change leaves the preferences and the cache flag
                // untouched.
                int clippedGradeOffset = SyncSettings.clampGradeOffset(prefs, c);
                if (clippedGradeOffset != offset) {
                    prefs.edit().putInt("grade-offset", offset).apply();
                    prefChanged = true;
                }

                if (prefChanged) {
                    SettingsChangeFlag.needsCacheClear = true;
                }
            }
        });
        return builder.create();
    }
}

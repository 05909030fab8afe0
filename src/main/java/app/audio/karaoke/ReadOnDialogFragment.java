package app.audio.karaoke;

import a.b.c.i;
import a.l.b.l;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;

import uk.nimbl.eesforschools.R;

/**
 * Dialog telling the reader to read on, with a single OK button that just dismisses it.
 */
public class ReadOnDialogFragment extends l {
    @Override
    public Dialog E0(Bundle savedInstanceState) {
        LayoutInflater inflater = i().getLayoutInflater();
        i.a_2 builder = new i.a_2(i());
        builder.f(inflater.inflate(R.layout.blob_karaoke_read_on_fragment, null))
                .e(R.string.now_read_on)
                .d(R.string.dialog_ok, null);
        return builder.a();
    }
}

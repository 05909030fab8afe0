/*
 * Displays the splash screen by inflating its layout without attaching it to the container, so the
 * fragment system adds the view; the fragment holds no state or logic.
 */
package app.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import uk.nimbl.eesforschools.R;

public class SplashScreenFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflate the splash screen layout.
        return inflater.inflate(R.layout.login_splash_screen_fragment, container, false);
    }
}

/*
 * A visibility transition whose disappear animation rotates the view from 0 to 0 degrees. The
 * view's angle therefore stays put for the duration of the transition.
 */
package app.reader.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.transition.TransitionValues;
import android.transition.Visibility;
import android.view.View;
import android.view.ViewGroup;

@TargetApi(21)
public class RotateVisibility
        extends Visibility
{
    @Override
    public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues, TransitionValues endValues)
    {
        return ObjectAnimator.ofFloat(view, View.ROTATION, 0,0);
    }
}

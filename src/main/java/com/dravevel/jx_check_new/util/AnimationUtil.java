/*
 * Holds one static helper that plays a short entrance animation on a view.
 */
package com.dravevel.jx_check_new.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

public class AnimationUtil {

    /**
     * Fades and grows the view in from 80 % of its size.
     */
    public static void enterAnimation(View view) {
        // Passing true makes both children share the set's interpolator, so the fade and the scale
        // run in step.
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new AlphaAnimation(0f, 1f));
        // Pivots of 0.5 relative to the view itself scale around its centre instead of its
        // top-left corner.
        set.addAnimation(new ScaleAnimation(0.8f, 1f, 0.8f, 1f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f));
        // A duration set on the set applies to both animations.
        set.setDuration(200);
        view.startAnimation(set);
    }
}

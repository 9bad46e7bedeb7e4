/*
 * Shows or hides a view with an optional fade, slide or both, chosen by OR-ing Style bit flags.
 * setHidden returns early when the view is already in the requested state. Otherwise it builds one
 * AnimationSet holding an alpha animation, a translate animation or both, and applies the final
 * visibility in the set's end callback. When no flag asks for animation, it sets the visibility at
 * once.
 */
package com.altero.pugpig.ui;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

/**
 * Helper to handle some common view animation functions
 *
 */

public class Animation {

    /**
     * Flags combine, e.g. SlideLeft | Fade is 0x11; the low four bits are slide directions and
     * 0x10 is fade.
     */
    public static class Style {
        public static final int None				= 0;
        public static final int	SlideLeft			= 0x01;
        public static final int	SlideRight			= 0x02;
        public static final int	SlideUp				= 0x04;
        public static final int	SlideDown			= 0x08;
        public static final int	Fade				= 0x10;
    }

    // ************************************************************************************* setHidden (public)
    public static void setHidden(final View view, final boolean hidden, final int style, final float duration) {
        // If no state change needed, bail at this point
        if((view.getVisibility() == View.GONE) == hidden) return;

        // Only GONE counts as hidden in the check above, so an INVISIBLE view is treated as shown.
        // The true argument makes the child animations share the set's interpolator.
        AnimationSet animationSet = new AnimationSet(true);
        android.view.animation.Animation animation = null;

        // First set up the fade animation if the style needs it
        if((style & Style.Fade) != 0) {
            float startAlpha = hidden ? 1f : 0.0f;
            float endAlpha = hidden ? 0.0f : 1f;
            animation = new AlphaAnimation(startAlpha, endAlpha);
            // The duration is in seconds and is converted to milliseconds, e.g. 0.25 becomes 250.
            animation.setDuration((int)(duration * 1000));
            animationSet.addAnimation(animation);
        }

        // 0x0f masks the four slide flags.
        if((style & 0x0f) != 0) {
            float startX = 0.0f;
            float endX = 0.0f;
            float startY = 0.0f;
            float endY = 0.0f;

            // If both are set, SlideRight wins over SlideLeft, and below SlideDown wins over
            // SlideUp. Offsets are fractions of the view's own size, so 1 means one full width to
            // the right.
            if((style & Style.SlideRight) != 0) startX = 1f;
            else if((style & Style.SlideLeft) != 0) startX = -1f;
            endX = startX;

            if((style & Style.SlideDown) != 0) startY = 1f;
            else if((style & Style.SlideUp) != 0) startY = -1f;
            endY = startY;

            // Hiding moves from rest (0) out to the offset; showing moves from the offset back to
            // rest. E.g. showing with SlideLeft translates X from -1 to 0, sliding in from the
            // left.
            if(hidden) startX = startY = 0.0f;
            else endX = endY = 0.0f;

            animation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF, startX,
                    TranslateAnimation.RELATIVE_TO_SELF, endX,
                    TranslateAnimation.RELATIVE_TO_SELF, startY,
                    TranslateAnimation.RELATIVE_TO_SELF, endY
            );
            animation.setDuration((int)(duration * 1000));
            animationSet.addAnimation(animation);
        }

        // Non-null only when a fade or slide flag was set.
        if(animation != null) {
            animationSet.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(android.view.animation.Animation animation) {
                    // The final state is applied only when the animation ends, so a view being
                    // hidden stays drawn while it fades or slides out.
                    view.setVisibility(hidden ? View.GONE : View.VISIBLE);
                    if(!hidden) view.invalidate();
                }

                @Override
                public void onAnimationRepeat(android.view.animation.Animation animation) {
                }

                @Override
                public void onAnimationStart(android.view.animation.Animation animation) {
                    // Forces the view visible as the animation starts, so a view appearing from
                    // GONE gets laid out and drawn.
                    view.setVisibility(View.VISIBLE);
                    view.requestLayout();
                    view.invalidate();
                }
            });

            // Set before starting as well, since a GONE view would not draw the animation at all.
            view.setVisibility(View.VISIBLE);
            view.startAnimation(animationSet);

        } else {
            // A style with no fade or slide bits, e.g. None, changes visibility immediately.
            view.setVisibility(hidden ? View.GONE : View.VISIBLE);
            if(!hidden) view.invalidate();
        }
    }
}

/*
 * Gives control over a ValueAnimator held in a public field, which must be set before any method
 * runs because each call goes straight to it.
 */
package app.weltalor.animation;

import android.animation.ValueAnimator;

import motion.ServiceCallback;

public final class AnimationController extends ServiceCallback {
    public ValueAnimator animator;

    public final void cancelAnimation() {
        this.animator.cancel();
    }

    public final void setShortDuration() {
        // Sets the duration to 250 ms; it applies to the next run started through startAnimation.
        this.animator.setDuration(250L);
    }

    public final void startAnimation() {
        this.animator.start();
    }
}

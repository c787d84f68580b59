/*
 * Animator listener whose behavior depends on kind. Kind 0 forwards start, cancel and end to the
 * AnimationCallback in arg1. Any other kind keeps the default start and cancel, and on end sets
 * the AnimatorHolder in arg1 to full progress and hides the view in arg2; arg0 is not read.
 */
package app.weltalor.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class AnimatorCallbacks extends AnimatorListenerAdapter {

    public final int kind;
    public final Object arg0, arg1, arg2;

    public AnimatorCallbacks(Object a0, Object a1, Object a2, int kind) {
        this.kind = kind;
        this.arg0 = a0;
        this.arg1 = a1;
        this.arg2 = a2;
    }


    @Override
    public void onAnimationStart(Animator animation) {
        switch (kind) {
            case 0:
                ((AnimationCallback) arg1).onStart();
                break;
            default:
                super.onAnimationStart(animation);
                break;
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        switch (kind) {
            case 0:
                ((AnimationCallback) arg1).onCancel();
                break;
            default:
                super.onAnimationCancel(animation);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        Object arg1 = this.arg1;
        switch (kind) {
            case 0:
                ((AnimationCallback) arg1).onEnd();
                break;
            default:
                AnimatorHolder holder = (AnimatorHolder) arg1;
                // The position animator is jumped to its final state before the view is hidden, so
                // it ends at progress 1.0 even if the animation stopped early.
                holder.positionAnimator.setProgress(1.0f);
                ViewHelper.hide((View) arg2);
                break;
        }
    }
}

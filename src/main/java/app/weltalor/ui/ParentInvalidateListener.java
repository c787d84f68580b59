/*
 * On every animation frame, invalidates the parent of the container in the delegate's
 * ViewContainer target so it redraws; the View passed to the constructor is not stored.
 */
package app.weltalor.ui;

import android.animation.ValueAnimator;
import android.view.View;

import app.weltalor.compat.CompatDelegate;
import app.weltalor.compat.ViewContainer;

public final class ParentInvalidateListener implements ValueAnimator.AnimatorUpdateListener {
    public final CompatDelegate host;

    public ParentInvalidateListener(CompatDelegate delegate, View view) { this.host = delegate; }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        CompatDelegate delegate = this.host;
        ((View) ((ViewContainer) delegate.target).container.getParent()).invalidate();
    }
}

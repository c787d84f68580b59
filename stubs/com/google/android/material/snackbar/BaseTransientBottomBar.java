// Stand-in for Material's BaseTransientBottomBar (not served: AAR only): a bar view added at the
// bottom of the nearest CoordinatorLayout or content FrameLayout, removed on dismiss or timeout.
package com.google.android.material.snackbar;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BaseTransientBottomBar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;

    public final ViewGroup parent;
    public final View view;
    public int duration;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        public void run() {
            dispatchDismiss(2);
        }
    };

    protected BaseTransientBottomBar(ViewGroup parent, View view, int duration) {
        this.parent = parent;
        this.view = view;
        this.duration = duration;
    }

    public static ViewGroup findSuitableParent(View view) {
        ViewGroup fallback = null;
        while (view != null) {
            if (view instanceof androidx.coordinatorlayout.widget.CoordinatorLayout) {
                return (ViewGroup) view;
            }
            if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    return (ViewGroup) view;
                }
                fallback = (ViewGroup) view;
            }
            Object parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return fallback;
    }

    public void show() {
        handler.removeCallbacks(timeout);
        if (view.getParent() == null && parent != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            parent.addView(view, params);
        }
        if (duration != LENGTH_INDEFINITE) {
            handler.postDelayed(timeout, duration == LENGTH_SHORT ? 1500 : 2750);
        }
    }

    /** Removes the bar; event is the dismiss reason (1 action, 2 timeout, 3 manual). */
    public void dispatchDismiss(int event) {
        handler.removeCallbacks(timeout);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public boolean isShownOrQueued() {
        return view.getParent() != null;
    }
}

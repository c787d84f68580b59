/*
 * Wraps the platform BackEvent API in one shared instance: one method builds a BackEvent from
 * touch position, progress and swipe edge. Four accessors read those values back, and each throws
 * a NullPointerException naming backEvent when given null.
 */
package androidx.activity;

import android.window.BackEvent;

import java.util.Objects;

public final class Api34Impl {
    public static final Api34Impl INSTANCE = new Api34Impl();

    public final BackEvent createOnBackEvent(float touchX, float touchY, float progress, int swipeEdge) {
        return new BackEvent(touchX, touchY, progress, swipeEdge);
    }

    public final float progress(BackEvent backEvent) {
        Objects.requireNonNull(backEvent, "backEvent");
        return backEvent.getProgress();
    }

    public final int swipeEdge(BackEvent backEvent) {
        Objects.requireNonNull(backEvent, "backEvent");
        return backEvent.getSwipeEdge();
    }

    public final float touchX(BackEvent backEvent) {
        Objects.requireNonNull(backEvent, "backEvent");
        return backEvent.getTouchX();
    }

    public final float touchY(BackEvent backEvent) {
        Objects.requireNonNull(backEvent, "backEvent");
        return backEvent.getTouchY();
    }
}

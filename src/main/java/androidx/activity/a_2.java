package androidx.activity;

import android.window.BackEvent;

import java.util.Objects;

/**
 * Stateless singleton that forwards to the platform BackEvent API, which exists only from API 34,
 * so every direct reference to that class sits here.
 */
public final class a_2 {
    public static final a_2 a = new a_2();

    /**
     * Arguments go in the platform constructor's order: touch position, progress, then swipe edge.
     */
    public final BackEvent a(float touchX, float touchY, float progress, int swipeEdge) {
        return new BackEvent(touchX, touchY, progress, swipeEdge);
    }

    public final float b(BackEvent backEvent) {
        Objects.requireNonNull(backEvent, "backEvent");
        return backEvent.getProgress();
    }

    public final int c(BackEvent backEvent) {
        Objects.requireNonNull(backEvent, "backEvent");
        return backEvent.getSwipeEdge();
    }

    public final float d(BackEvent backEvent) {
        Objects.requireNonNull(backEvent, "backEvent");
        return backEvent.getTouchX();
    }

    public final float e(BackEvent backEvent) {
        Objects.requireNonNull(backEvent, "backEvent");
        return backEvent.getTouchY();
    }
}

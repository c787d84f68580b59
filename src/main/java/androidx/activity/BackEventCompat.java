/*
 * Copies the four values of a platform BackEvent (touch x and y, progress, swipe edge) into final
 * public fields, and toString prints all four.
 */
package androidx.activity;

import android.window.BackEvent;

import java.util.Objects;

public final class BackEventCompat {
    public final float progress;
    public final int swipeEdge;
    public final float touchX;
    public final float touchY;

    /**
     * A null event fails at requireNonNull before any field is set, and each value is read through
     * the shared Api34Impl instance.
     */
    public BackEventCompat(BackEvent backEvent) {
        Objects.requireNonNull(backEvent, "backEvent");
        Api34Impl helper = Api34Impl.INSTANCE;
        float touchX = helper.touchX(backEvent);
        float touchY = helper.touchY(backEvent);
        float progress = helper.progress(backEvent);
        int swipeEdge = helper.swipeEdge(backEvent);
        this.touchX = touchX;
        this.touchY = touchY;
        this.progress = progress;
        this.swipeEdge = swipeEdge;
    }

    @Override
    public final String toString() {
        return "BackEventCompat{touchX=" + this.touchX + ", touchY=" + this.touchY + ", progress=" + this.progress + ", swipeEdge=" + this.swipeEdge + "}";
    }
}

// Stand-in for AndroidX ViewCompat (not served).
package androidx.core.view;

import android.view.View;

import java.util.WeakHashMap;

public final class ViewCompat {
    public static WeakHashMap viewMap = null;

    private ViewCompat() {
    }

    /** setAccessibilityPaneTitle. */
    public static void setTooltipText(View view, CharSequence title) {
        view.setAccessibilityPaneTitle(title);
    }
}

// Stand-in for AndroidX ViewCompat (not served).
package androidx.core.view;

import android.view.View;

public final class ViewCompat {
    private ViewCompat() {
    }

    /** setAccessibilityPaneTitle. */
    public static void setTooltipText(View view, CharSequence title) {
        view.setAccessibilityPaneTitle(title);
    }
}

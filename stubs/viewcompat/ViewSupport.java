// Stand-in for AndroidX ViewCompat (not served).
package viewcompat;

import android.view.View;

import java.util.WeakHashMap;

public final class ViewSupport {
    public static WeakHashMap viewMap = null;

    private ViewSupport() {
    }

    /** setAccessibilityPaneTitle. */
    public static void setTooltipText(View view, CharSequence title) {
        view.setAccessibilityPaneTitle(title);
    }
}

// Stand-in for AndroidX ResourcesCompat's per-thread TypedValue cache (not served).
package ui;

import android.util.TypedValue;

public final class ThemeHolder {
    public static final ThreadLocal<TypedValue> threadLocal = new ThreadLocal<>();

    private ThemeHolder() {
    }
}

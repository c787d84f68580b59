// Stand-in for AndroidX ResourcesCompat (not served): getDrawable and the per-thread TypedValue cache.
package androidx.core.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public final class ResourcesCompat {
    public static final ThreadLocal<TypedValue> threadLocal = new ThreadLocal<>();

    private ResourcesCompat() {
    }

    public static Drawable getDrawable(Resources resources, int id, Resources.Theme theme) {
        return resources.getDrawable(id, theme);
    }
}

// Stand-in for AndroidX AppCompat's AppCompatResources (not served as a jar): getDrawable of a
// themed context.
package compat;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class ServiceCallback {
    private ServiceCallback() {
    }

    public static Drawable getDrawable(Context context, int resId) {
        return context.getDrawable(resId);
    }
}

// Stand-in for AndroidX ResourcesCompat.getDrawable (not served).
package ui;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class DrawableLoader {
    private DrawableLoader() {
    }

    public static Drawable loadDrawable(Resources resources, int id, Resources.Theme theme) {
        return resources.getDrawable(id, theme);
    }
}

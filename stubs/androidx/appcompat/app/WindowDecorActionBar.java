// Stand-in for AppCompat's WindowDecorActionBar (not served): the action bar a theme with
// windowActionBar=true gets from the window decor; the app's themes have none.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Context;

public final class WindowDecorActionBar extends ActionBar {
    public final Activity activity;

    public WindowDecorActionBar(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Context getThemedContext() {
        return this.activity;
    }
}

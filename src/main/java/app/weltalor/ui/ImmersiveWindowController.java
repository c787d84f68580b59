/*
 * Controls navigation bar appearance: enabling clears translucent navigation, makes the window
 * draw system bar backgrounds and adds the light navigation bar flag while keeping the other bits;
 * disabling clears only that flag.
 */
package app.weltalor.ui;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.weltalor.compat.CompatDelegate;

public final class ImmersiveWindowController extends BaseFullscreenController {
    public ImmersiveWindowController(Window window, CompatDelegate delegate) { super(window, delegate); }

    @Override
    public final void setImmersive(boolean enabled) {
        if (enabled) {
            Window window = this.window;
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        } else {
            setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }
}

/*
 * Controls status bar appearance: enabling clears translucent status, makes the window draw system
 * bar backgrounds and adds the light status bar flag while keeping the other visibility bits;
 * disabling clears only the light status bar flag.
 */
package app.weltalor.ui;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.weltalor.compat.CompatDelegate;

public abstract class BaseFullscreenController extends BaseWindowController {
    public BaseFullscreenController(Window window, CompatDelegate delegate) { super(window, delegate); }

    @Override
    public final void setFullscreen(boolean enabled) {
        if (enabled) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            View view = window.getDecorView();
            view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}

/*
 * Base for window controllers that keep the window and a CompatDelegate whose target is a
 * BaseController, passing 0x07 to the superclass. applySystemUiFlags walks power-of-two bits
 * against a fixed mask, and setSystemUiVisibility clears bits on the decor view without touching
 * the others.
 */
package app.weltalor.ui;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.weltalor.compat.CompatDelegate;

import controllers.BaseController;

public abstract class BaseWindowController extends BaseController {
    public final Window window;
    public final CompatDelegate host;

    public BaseWindowController(Window window, CompatDelegate delegate) {
        super(0x07);
        this.window = window;
        this.host = delegate;
    }

    @Override
    public final void applySystemUiFlags() {
        // Only the IME type bit (8) is requested here.
        for (int i = 1; i <= 256; i <<= 1) {
            if ((8 & i) != 0) {
                switch (i) {
                    case 8:
                        ((BaseController) host.target).showIme();
                        break;
                    case 2:
                        setSystemUiVisibility(0x02);
                        break;
                    case 1:
                        setSystemUiVisibility(0x04);
                        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        break;
                }
            }
        }
    }

    // Clears the given flags from the decor view's system UI visibility.
    public final void setSystemUiVisibility(int flag) {
        View view = window.getDecorView();
        // Example: flag 0x2000 on a current visibility of 0x2100 leaves 0x0100.
        view.setSystemUiVisibility(~flag & view.getSystemUiVisibility());
    }
}

/*
 * Shows the soft keyboard through a WindowInsetsController, using the stored one if set, else the
 * view's, and falls back to the superclass's showIme when neither is available.
 */
package app.weltalor.ui;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;

public final class ImeWindowInsetsController extends BaseImeController {
    public View view;
    public WindowInsetsController insetsController;

    public ImeWindowInsetsController(View view) { super(view); }

    @Override
    public final void showIme() {
        View view = this.view;
        if (view != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).isActive();
        }
        // getWindowInsetsController returns null for a view not attached to a window, which also
        // leads to the fallback.
        WindowInsetsController wic = this.insetsController != null ? this.insetsController : (view != null ? view.getWindowInsetsController() : null);
        if (wic != null) {
            wic.show(WindowInsets.Type.ime());
        } else {
            super.showIme();
        }
    }
}

// Stand-in for an R8-merged AndroidX Runnable (not served). Kind 1: ToolbarActionBar's menu
// invalidator (populateOptionsMenu). Kind 14: ClickHoldListener's repeat while the view stays pressed.
package androidx.activity;

import android.view.Menu;
import android.view.View;

import app.weltalor.compat.ToolbarActionBar;
import app.weltalor.support.ClickHoldListener;

public final class i_2 implements Runnable {
    public final int kind;
    public final Object target;

    public i_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 1: {
                // The toolbar menu is rebuilt from the window callback, and left empty when that
                // callback declines the panel.
                final ToolbarActionBar actionBar = (ToolbarActionBar) this.target;
                final Menu menu = actionBar.ensureMenu();
                menu.clear();
                if (!actionBar.windowCallback.onCreatePanelMenu(0, menu) || !actionBar.windowCallback.onPreparePanel(0, null, menu)) {
                    menu.clear();
                }
                return;
            }
            case 14: {
                // While the view stays pressed it is clicked again every touchSlop milliseconds.
                final ClickHoldListener listener = (ClickHoldListener) this.target;
                final View view = listener.pressedView;
                if (view == null) {
                    return;
                }
                if (view.isEnabled()) {
                    listener.handler.postDelayed(this, listener.touchSlop);
                    listener.clickListener.onClick(view);
                } else {
                    listener.handler.removeCallbacks(this);
                    view.setPressed(false);
                    listener.pressedView = null;
                }
                return;
            }
            default:
                throw new IllegalArgumentException("unknown kind " + this.kind);
        }
    }
}

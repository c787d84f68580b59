// Stand-in for AppCompat's Toolbar (not served: AAR only), built on android.widget.Toolbar. A menu
// item click goes to the action bar that set itself as click listener (Q), which hands it to its
// window callback as an options-panel item.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

import app.weltalor.compat.ToolbarMenuCallback;

import menu.MenuModeListener;
import menu.MenuPresenterCallback;

import widget.ExpandedActionHolder;
import widget.MenuItemClickListener;

public class Toolbar extends android.widget.Toolbar {
    public final ActionMenuView i;
    public MenuPresenterCallback V;
    public MenuModeListener W;
    public ExpandedActionHolder U;
    public MenuItemClickListener Q;

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.i = new ActionMenuView(this);
        super.setOnMenuItemClickListener(item -> this.Q instanceof ToolbarMenuCallback
                && ((ToolbarMenuCallback) this.Q).owner.windowCallback.onMenuItemSelected(0, item));
    }

    public void setOnMenuItemClickListener(MenuItemClickListener listener) {
        this.Q = listener;
    }

    public void setBackInvokedCallbackEnabled(boolean enabled) {
    }

    /** isOverflowMenuShowing. */
    public final boolean p() {
        return this.isOverflowMenuShowing();
    }

    /** showOverflowMenu. */
    public final boolean v() {
        return this.showOverflowMenu();
    }
}

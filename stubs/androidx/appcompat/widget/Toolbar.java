// Stand-in for AppCompat's Toolbar (not served: AAR only), built on android.widget.Toolbar. A menu
// item click goes to the click listener the action bar set (Q).
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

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
        super.setOnMenuItemClickListener(item -> this.Q != null && this.Q.onMenuItemSelected(null, item));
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

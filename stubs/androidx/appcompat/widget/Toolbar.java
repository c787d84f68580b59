// Stand-in for AppCompat's Toolbar (not served: AAR only), built on android.widget.Toolbar. A menu
// item click goes to the click listener the action bar set (Q).
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

import android.view.MenuItem;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.MenuPresenter;

public class Toolbar extends android.widget.Toolbar {
    public final ActionMenuView i;
    public MenuPresenter.Callback V;
    public MenuBuilder.Callback W;
    public ExpandedActionViewMenuPresenter U;
    public OnMenuItemClickListener Q;

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.i = new ActionMenuView(this);
        super.setOnMenuItemClickListener(item -> this.Q != null && this.Q.onMenuItemSelected(null, item));
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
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

    // Stand-in for AppCompat's Toolbar.ExpandedActionViewMenuPresenter (not served): the item whose action
    // view is expanded, if any.
    public static final class ExpandedActionViewMenuPresenter {
        public MenuItemImpl expandedItem;
    }

    // Stand-in for AppCompat's Toolbar.OnMenuItemClickListener as merged with MenuBuilder.Callback (not served).
    public interface OnMenuItemClickListener {
        boolean onMenuItemSelected(MenuBuilder menu, MenuItem item);
    }
}

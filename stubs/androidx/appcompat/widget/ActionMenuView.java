// Stand-in for AppCompat's ActionMenuView (not served): the toolbar's menu-view state — the overflow
// presenter (B) and the callbacks the action bar installs (C, D).
package androidx.appcompat.widget;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;

public final class ActionMenuView {
    public final ActionMenuPresenter B;
    public MenuPresenter.Callback C;
    public MenuBuilder.Callback D;

    public ActionMenuView(Toolbar toolbar) {
        this.B = new ActionMenuPresenter(toolbar);
    }
}

// Stand-in for AppCompat's ActionMenuView (not served): the toolbar's menu-view state — the overflow
// presenter (B) and the callbacks the action bar installs (C, D).
package androidx.appcompat.widget;

import menu.MenuModeListener;
import menu.MenuPresenterCallback;

import widget.OverflowMenuPresenter;

public final class ActionMenuView {
    public final OverflowMenuPresenter B;
    public MenuPresenterCallback C;
    public MenuModeListener D;

    public ActionMenuView(Toolbar toolbar) {
        this.B = new OverflowMenuPresenter(toolbar);
    }
}

// Stand-in for AppCompat's ActionMenuPresenter (not served), over the platform toolbar's overflow menu.
package androidx.appcompat.widget;

import androidx.appcompat.view.menu.MenuPopupHelper;

public final class ActionMenuPresenter {
    public final Toolbar toolbar;
    public MenuPopupHelper overflowPopup;

    public ActionMenuPresenter(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    /** True when the overflow menu was showing and is now hidden. */
    public boolean hideIfShowing() {
        return this.toolbar.isOverflowMenuShowing() && this.toolbar.hideOverflowMenu();
    }
}

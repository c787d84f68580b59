// Stand-in for AppCompat's ActionMenuPresenter (not served), over the platform toolbar's overflow menu.
package widget;

import androidx.appcompat.widget.Toolbar;

import menu.PopupHelper;

public final class OverflowMenuPresenter {
    public final Toolbar toolbar;
    public PopupHelper overflowPopup;

    public OverflowMenuPresenter(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    /** True when the overflow menu was showing and is now hidden. */
    public boolean hideIfShowing() {
        return this.toolbar.isOverflowMenuShowing() && this.toolbar.hideOverflowMenu();
    }
}

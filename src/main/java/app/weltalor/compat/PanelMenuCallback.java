/*
 * Passes the toolbar presenter's menu open and close events to the owning ToolbarActionBar's
 * window callback under feature id 108, the support action bar panel. The dispatching flag blocks
 * re-entrant closes while popups are being dismissed.
 */
package app.weltalor.compat;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.widget.ActionMenuPresenter;
import androidx.appcompat.widget.ActionMenuView;

public final class PanelMenuCallback implements MenuPresenter.Callback {
    public boolean dispatching;
    public final Object panelOwner;

    /**
     * Any object is accepted here, but both callbacks cast panelOwner to ToolbarActionBar.
     */
    public PanelMenuCallback(Object object, boolean dispatching) {
        this.panelOwner = object;
        this.dispatching = dispatching;
    }

    public PanelMenuCallback(ToolbarActionBar panelOwner) {
        this.panelOwner = panelOwner;
    }

    @Override
    public final void onCloseMenu(MenuBuilder menuBuilder, boolean bl) {
        // Dismissing popups below can lead back into this method; the flag makes that nested call
        // return without dispatching twice.
        if (this.dispatching) {
            return;
        }
        this.dispatching = true;
        ToolbarActionBar toolbarActionBar = (ToolbarActionBar) this.panelOwner;
        ActionMenuView actionMenuView = toolbarActionBar.toolbarHelper.toolbar.i;
        if (actionMenuView != null) {
            ActionMenuPresenter menuPresenter = actionMenuView.B;
            if (menuPresenter != null) {
                // Hides the presenter's menu first, then dismisses the overflow popup if it is
                // still showing.
                menuPresenter.hideIfShowing();
                MenuPopupHelper popupHelper = menuPresenter.overflowPopup;
                if (popupHelper != null && popupHelper.isShowing()) {
                    popupHelper.popup.dismiss();
                }
            }
        }
        toolbarActionBar.windowCallback.onPanelClosed(108, menuBuilder);
        this.dispatching = false;
    }

    @Override
    public final boolean onOpenMenu(MenuBuilder menuBuilder) {
        ((ToolbarActionBar) this.panelOwner).windowCallback.onMenuOpened(108, menuBuilder);
        // Returns true for every menu after telling the window callback it opened.
        return true;
    }
}

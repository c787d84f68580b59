/*
 * Passes toolbar menu events to the owning ToolbarActionBar's window callback. A menu mode change
 * becomes a panel close or a panel open, and an item click becomes an options-panel selection.
 */
package app.weltalor.compat;

import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

public final class ToolbarMenuCallback implements MenuBuilder.Callback, Toolbar.OnMenuItemClickListener {
    public final ToolbarActionBar owner;

    public ToolbarMenuCallback(ToolbarActionBar toolbarActionBar) {
        this.owner = toolbarActionBar;
    }

    @Override
    public final void onMenuModeChange(MenuBuilder menuBuilder) {
        ToolbarActionBar toolbarActionBar = this.owner;
        // When the toolbar's p() is true the panel is reported closed; otherwise it is reported
        // opened only if onPreparePanel for feature 0 accepts the menu.
        boolean bl = toolbarActionBar.toolbarHelper.toolbar.p();
        Window.Callback callback = toolbarActionBar.windowCallback;
        if (bl) {
            callback.onPanelClosed(108, menuBuilder);
            return;
        }
        if (callback.onPreparePanel(0, null, menuBuilder)) {
            callback.onMenuOpened(108, menuBuilder);
        }
    }

    /**
     * The clicked item goes to the window callback as an options-panel item (id 0).
     */
    @Override
    public final boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
        return this.owner.windowCallback.onMenuItemSelected(0, menuItem);
    }
}

/*
 * An ActionBar that drives a Toolbar through a ToolbarWidgetWrapper and sends menu events to the
 * window callback it is given. The constructor sets the title and item-click listener. Menu
 * listeners are attached lazily, the first time ensureMenu runs, which performShortcut calls
 * before dispatching. showOverflowMenu posts menuRefresher to the toolbar instead of acting at
 * once, and cancelMenuRefresh removes it. Several operations the base class offers are left empty.
 */
package app.weltalor.compat;

import android.content.Context;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.ActionMenuPresenter;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar.ExpandedActionViewMenuPresenter;
import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.widget.ToolbarWidgetWrapper;

import androidx.core.view.ViewCompat;
import java.util.ArrayList;

public final class ToolbarActionBar
extends ActionBar {
    public boolean menuCreated;
    public boolean menuFocused;
    public boolean menuInvalidated;
    public final ToolbarMenuCallback menuCallback;
    public final ArrayList pendingActions = new ArrayList<>();
    /**
     * Posted by showOverflowMenu and removed by cancelMenuRefresh; each post removes the earlier
     * one first, so at most one is queued.
     */
    public final androidx.activity.i_2 menuRefresher = new androidx.activity.i_2(1, this);
    public final Window.Callback windowCallback;
    public final ToolbarWidgetWrapper toolbarHelper;

    public ToolbarActionBar(Toolbar toolbar, CharSequence charSequence, WindowCallbackWrapper windowCallbackWrapper) {
        // This callback only serves as the toolbar's item-click listener; a separate one is kept
        // in menuCallback and ensureMenu makes another.
        ToolbarMenuCallback toolbarMenuCallback = new ToolbarMenuCallback(this);
        this.toolbarHelper = new ToolbarWidgetWrapper(toolbar, false);
        // getClass() throws NullPointerException on a null wrapper before it is stored anywhere.
        windowCallbackWrapper.getClass();
        this.windowCallback = windowCallbackWrapper;
        this.toolbarHelper.callback = windowCallbackWrapper;
        toolbar.setOnMenuItemClickListener(toolbarMenuCallback);
        // A title already set on the wrapper wins over the one passed in; bit 8 is
        // DISPLAY_SHOW_TITLE, so with that option off the title is stored but not shown.
        if (!this.toolbarHelper.titleSet) {
            this.toolbarHelper.title = charSequence;
            if ((this.toolbarHelper.displayOptions & 8) != 0) {
                Toolbar toolbar2 = this.toolbarHelper.toolbar;
                toolbar2.setTitle(charSequence);
                if (this.toolbarHelper.titleSet) {
                    ViewCompat.setTooltipText(toolbar2.getRootView(), charSequence);
                }
            }
        }
        this.menuCallback = new ToolbarMenuCallback(this);
    }

    @Override
    public final void cancelMenuRefresh() {
        this.toolbarHelper.toolbar.removeCallbacks(this.menuRefresher);
    }

    @Override
    public final void dismissPopups() {
    }

    public final Menu ensureMenu() {
        ToolbarWidgetWrapper toolbarWidget = this.toolbarHelper;
        // Runs once: the panel and menu callbacks go onto the toolbar and onto its action menu
        // view. If that view is null on the first call, it never gets them, since menuCreated is
        // already true afterwards.
        if (!this.menuCreated) {
            PanelMenuCallback panelMenuCallback = new PanelMenuCallback(this);
            ToolbarMenuCallback toolbarMenuCallback = new ToolbarMenuCallback(this);
            Toolbar toolbar = toolbarWidget.toolbar;
            toolbar.V = panelMenuCallback;
            toolbar.W = toolbarMenuCallback;
            ActionMenuView actionMenuView = toolbar.i;
            if (actionMenuView != null) {
                actionMenuView.C = panelMenuCallback;
                actionMenuView.D = toolbarMenuCallback;
            }
            this.menuCreated = true;
        }
        return toolbarWidget.toolbar.getMenu();
    }

    @Override
    public final int getDisplayOptions() {
        return this.toolbarHelper.displayOptions;
    }

    @Override
    public final Context getThemedContext() {
        return this.toolbarHelper.toolbar.getContext();
    }

    @Override
    public final boolean hasExpandedMenu() {
        ActionMenuView actionMenuView = this.toolbarHelper.toolbar.i;
        if (actionMenuView != null) {
            ActionMenuPresenter menuPresenter = actionMenuView.B;
            // Calls the presenter's hideIfShowing and reports its result, so this check also acts
            // on the presenter.
            if (menuPresenter != null && menuPresenter.hideIfShowing()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean collapseActionView() {
        ExpandedActionViewMenuPresenter expandedActionHolder = this.toolbarHelper.toolbar.U;
        if (expandedActionHolder != null) {
            // An expanded item is collapsed and true returned; with no expanded item, or no
            // holder, the result is false.
            MenuItemImpl menuItemImpl = expandedActionHolder.expandedItem;
            if (menuItemImpl != null) {
                if (expandedActionHolder == null) {
                    menuItemImpl = null;
                }
                if (menuItemImpl != null) {
                    menuItemImpl.collapseActionView();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean hideOverflowMenu() {
        return this.toolbarHelper.toolbar.v();
    }

    @Override
    public final boolean onKeyUp(KeyEvent keyEvent) {
        // The key is consumed on every action.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            // Only key-up hides the overflow menu.
            this.hideOverflowMenu();
        }
        return true;
    }

    @Override
    public final boolean performShortcut(int n, KeyEvent keyEvent) {
        // Ensures the menu callbacks are attached before the shortcut is dispatched.
        Menu menu = this.ensureMenu();
        if (menu != null) {
            // A missing event loads the map for the virtual keyboard. Qwerty mode is off only for
            // numeric keyboards.
            int deviceId = keyEvent != null ? keyEvent.getDeviceId() : KeyCharacterMap.VIRTUAL_KEYBOARD;
            KeyCharacterMap keyCharacterMap = KeyCharacterMap.load(deviceId);
            menu.setQwertyMode(keyCharacterMap.getKeyboardType() != KeyCharacterMap.NUMERIC);
            // Flags 0 passes no extra options to the shortcut lookup.
            return menu.performShortcut(n, keyEvent, 0);
        }
        return false;
    }

    @Override
    public final void setHomeButtonEnabled(boolean bl) {
    }

    @Override
    public final void setWindowFocus(boolean bl) {
        // Repeated reports of the same focus state change nothing.
        if (bl == this.menuFocused) {
            return;
        }
        this.menuFocused = bl;
        ArrayList arrayList = this.pendingActions;
        if (arrayList.size() > 0) {
            android.support.v4.media.MediaUtils.assertNullObject(arrayList.get(0));
            throw null;
        }
    }

    @Override
    public final void setWindowTitle(CharSequence charSequence) {
        ToolbarWidgetWrapper toolbarWidget = this.toolbarHelper;
        // Same rule as the constructor: a title already set blocks the window title.
        if (toolbarWidget.titleSet) {
            return;
        }
        toolbarWidget.title = charSequence;
        if ((toolbarWidget.displayOptions & 8) != 0) {
            Toolbar toolbar = toolbarWidget.toolbar;
            toolbar.setTitle(charSequence);
            if (toolbarWidget.titleSet) {
                ViewCompat.setTooltipText(toolbar.getRootView(), charSequence);
            }
        }
    }

    @Override
    public final boolean showOverflowMenu() {
        ToolbarWidgetWrapper toolbarWidget = this.toolbarHelper;
        View toolbar = toolbarWidget.toolbar;
        androidx.activity.i_2 refresher = this.menuRefresher;
        // Remove then post, so repeated calls leave a single refresh pending for the next
        // animation frame; true is returned whether or not anything is shown.
        toolbar.removeCallbacks(refresher);
        toolbar.postOnAnimation(refresher);
        return true;
    }

    @Override
    public final void setHomeAsUpEnabled(boolean bl) {
    }
}

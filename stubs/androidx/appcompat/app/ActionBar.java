// Stand-in for AppCompat's ActionBar (not served: AAR only). The method names are the ones the
// subclass ToolbarActionBar uses; the comments give the ActionBar role each one plays for the delegate.
package androidx.appcompat.app;

import android.content.Context;
import android.view.KeyEvent;

public abstract class ActionBar {
    /** onDestroy. */
    public void cancelMenuRefresh() {
    }

    /** onConfigurationChanged. */
    public void dismissPopups() {
    }

    public int getDisplayOptions() {
        return 0;
    }

    public abstract Context getThemedContext();

    /** closeOptionsMenu. */
    public boolean hasExpandedMenu() {
        return false;
    }

    /** collapseActionView (back press). */
    public boolean collapseActionView() {
        return false;
    }

    /** openOptionsMenu. */
    public boolean hideOverflowMenu() {
        return false;
    }

    /** onMenuKeyEvent. */
    public boolean onKeyUp(KeyEvent keyEvent) {
        return false;
    }

    /** onKeyShortcut. */
    public boolean performShortcut(int keyCode, KeyEvent keyEvent) {
        return false;
    }

    public void setHomeButtonEnabled(boolean enabled) {
    }

    /** dispatchMenuVisibilityChanged (the support action bar menu opened or closed). */
    public void setWindowFocus(boolean visible) {
    }

    public void setWindowTitle(CharSequence title) {
    }

    /** invalidateOptionsMenu. */
    public boolean showOverflowMenu() {
        return false;
    }

    /** setDefaultDisplayHomeAsUpEnabled. */
    public void setHomeAsUpEnabled(boolean enabled) {
    }
}
